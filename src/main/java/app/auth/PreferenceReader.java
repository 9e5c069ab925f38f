package app.auth;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * The value cipher of saved preferences: AesCipher keyed with the app's package name, as Base64 text.
 */
public final class PreferenceReader {
    public final String key;

    public PreferenceReader(Context context) {
        this.key = context.getPackageName();
    }

    public String encode(String value) {
        try {
            return Base64.encodeToString(AesCipher.process(value.getBytes("UTF-8"), key.getBytes("UTF-8"), Cipher.ENCRYPT_MODE), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // AES and UTF-8 are always present on Android.
            throw new IllegalStateException(e);
        }
    }

    // Text that is empty or does not decrypt (nothing saved, or saved by another key) reads as "".
    public String read(String encoded) {
        try {
            return AesCipher.decrypt(encoded, key);
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            return "";
        }
    }
}
