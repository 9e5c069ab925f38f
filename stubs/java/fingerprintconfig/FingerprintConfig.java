// Stand-in for the fingerprint library (not served): the state of one fingerprint identification.
package fingerprintconfig;

import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import crypto.FingerprintCryptoHolder;
import fingerprintdevice.FingerprintDetector;
import listeners.ExceptionListener;
import listeners.IdentifyListener;

public class FingerprintConfig {
    public FingerprintDetector detector;
    public Handler handler;
    /** The authenticator's exception listener. */
    public ExceptionListener exceptionListener;
    public IdentifyListener callback;
    public FingerprintCryptoHolder cryptoObject;
    public CancellationSignal cancellationSignal;
    public boolean hardwareEnabled;
    public boolean fingerprintRegistered;
    public boolean cancelled;
    /** Wrong fingers so far, and how many end the identification. */
    public int attemptCount;
    public int attemptLimit;
    /** Seconds the app gives one identification; the platform's own sensor timeout applies here. */
    public int timeout;

    /** The platform fingerprint API exists from Android M. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isHardwareEnable() {
        return hardwareEnabled;
    }

    public boolean isRegisteredFingerprint() {
        return fingerprintRegistered;
    }

    /** Passes a finger's result to the callback; the attemptLimit-th wrong finger ends listening. */
    public void notifyResult(final boolean matched) {
        if (cancelled) {
            return;
        }
        if (!matched && ++attemptCount >= attemptLimit) {
            cancel();
        }
        final IdentifyListener listener = callback;
        handler.post(() -> listener.onIdentifyResult(matched));
    }

    public void cancel() {
        cancelled = true;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }
}
