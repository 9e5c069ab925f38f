package app.auth;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import config.AppConfig;

/**
 * AES of the texts exchanged with the broker server and other apps, and the current PIN of a saved
 * account.
 */
public final class AesCipher {

    /**
     * AES/ECB/PKCS5Padding; the AES key is the first 16 bytes of SHA-256(key). Mode is
     * Cipher.ENCRYPT_MODE or DECRYPT_MODE.
     */
    public static byte[] process(byte[] data, byte[] key, int mode) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The digest is 32 bytes and its first 16 form an AES-128 key, so a key of any length is
        // accepted.
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        // ECB uses no IV, so init needs only the key.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        // PKCS5 always adds padding: 20 bytes encrypt to 32, and 16 bytes also encrypt to 32.
        // Wrong padding on decrypt throws BadPaddingException.
        return cipher.doFinal(data);
    }

    public static String decrypt(String base64, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // Text and key are both handled as UTF-8, so both sides must use that encoding.
        return new String(process(Base64.decode(base64, Base64.DEFAULT), key.getBytes("UTF-8"), Cipher.DECRYPT_MODE), "UTF-8");
    }

    /**
     * The current code (AccountDatabase.nextCode, AppConfig.otpPeriod seconds, time correction applied) of
     * the saved account named "userCode&&siteId&&...". No such account throws InvalidKeyException,
     * which the caller reports as "no user found".
     */
    public static String generateToken(Context context, String siteId, String userCode)
            throws InvalidKeyException {
        AccountDatabase accounts = AccountDatabase.getInstance();
        ArrayList<String> names = new ArrayList<>();
        // The names are read again on every call, so accounts added since the last call are found.
        accounts.fillAccountList(names);
        for (String name : names) {
            // "u1&&s9&&b&&r&&x" splits into ["u1", "s9", "b", "r", "x"]. Field 0 is the user code
            // and field 1 the site.
            String[] fields = name.split("&&");
            // The length check keeps fields[1] in range. The first matching account wins.
            if (fields.length > 1 && fields[0].equals(userCode) && fields[1].equals(siteId)) {
                try {
                    // For an HOTP account this advances and saves its counter, so each token
                    // differs.
                    return accounts.nextCode(name, new TimeStep(AppConfig.otpPeriod), new TimeCorrectionPrefs(context));
                } catch (DecodingException e) {
                    // A bad Base32 secret reaches the caller as the same exception type as a
                    // missing account.
                    throw new InvalidKeyException(e);
                }
            }
        }
        throw new InvalidKeyException("No account for site " + siteId + " and user " + userCode);
    }
}
