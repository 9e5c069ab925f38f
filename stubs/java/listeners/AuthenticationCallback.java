// Stand-in for the fingerprint library (not served): what FingerprintDetector.authenticate reports
// for each finger read by Android's FingerprintManager.
package listeners;

public interface AuthenticationCallback {
    /** true for an enrolled finger, false for a finger that did not match. */
    void onAuthenticationResult(boolean matched);
}
