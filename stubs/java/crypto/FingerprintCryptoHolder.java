// Stand-in for the fingerprint library (not served): the crypto object bound to an authentication.
package crypto;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;

public class FingerprintCryptoHolder {
    public final Cipher cipher;

    public FingerprintCryptoHolder(Cipher cipher) {
        this.cipher = cipher;
    }

    /** The platform crypto object, or null when no cipher is bound. */
    public FingerprintManager.CryptoObject toCryptoObject() {
        return cipher == null ? null : new FingerprintManager.CryptoObject(cipher);
    }
}
