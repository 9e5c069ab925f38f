// Stand-in for the fingerprint library (not served): the app's fingerprint authenticator, over
// Android's FingerprintManager.
package fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;

import fingerprintconfig.FingerprintConfig;
import listeners.ExceptionListener;
import worker.BackgroundWorker;

public class FingerprintAuthenticator {
    public final Context context;
    public ExceptionListener exceptionListener;
    public boolean supportAndroidL;
    /** Set by the probe when the hardware is present. */
    public FingerprintConfig availableFingerprint;
    /** Set by the probe when the hardware is present and a finger is enrolled. */
    public FingerprintConfig config;
    public BackgroundWorker worker;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    /** Android L has no platform fingerprint API, so the flag is only kept. */
    public void setSupportAndroidL(boolean supportAndroidL) {
        this.supportAndroidL = supportAndroidL;
    }

    public void setExceptionListener(ExceptionListener listener) {
        this.exceptionListener = listener;
    }

    public boolean isFingerprintEnable() {
        return config != null && config.isHardwareEnable() && config.isRegisteredFingerprint();
    }

    /**
     * Compares the enrolled fingers with those saved at the last call (the first call saves them):
     * true once after a finger was added or removed.
     */
    public boolean isFingerprintChanged() {
        StringBuilder enrolled = new StringBuilder();
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        if (manager != null && manager.isHardwareDetected()) {
            for (Fingerprint fingerprint : manager.getEnrolledFingerprints()) {
                enrolled.append(fingerprint.getBiometricId()).append(',');
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("fingerprint_enrolment", Context.MODE_PRIVATE);
        String saved = prefs.getString("enrolled", null);
        prefs.edit().putString("enrolled", enrolled.toString()).apply();
        return saved != null && !saved.equals(enrolled.toString());
    }
}
