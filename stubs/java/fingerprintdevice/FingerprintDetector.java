// Stand-in for the fingerprint library (not served): its device access, over Android's
// FingerprintManager.
package fingerprintdevice;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import crypto.FingerprintCryptoHolder;
import listeners.AuthenticationCallback;

public class FingerprintDetector {
    public Context context;

    public FingerprintManager manager() {
        return context.getSystemService(FingerprintManager.class);
    }

    public boolean isHardwareDetected() {
        FingerprintManager manager = manager();
        return manager != null && manager.isHardwareDetected();
    }

    /** Listens for fingers until the signal is cancelled; each read is reported as matched or not. */
    public void authenticate(FingerprintCryptoHolder crypto, CancellationSignal signal, final AuthenticationCallback callback) {
        manager().authenticate(crypto == null ? null : crypto.toCryptoObject(), signal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onAuthenticationResult(true);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationResult(false);
                    }
                }, null);
    }
}
