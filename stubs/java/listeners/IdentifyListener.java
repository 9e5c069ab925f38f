// Stand-in for the fingerprint library (not served): the app's listener for the identification
// result (FingerprintConfig.callback), called on the config's handler.
package listeners;

public interface IdentifyListener {
    /** true when an enrolled finger unlocked, false when a finger was refused. */
    void onIdentifyResult(boolean matched);
}
