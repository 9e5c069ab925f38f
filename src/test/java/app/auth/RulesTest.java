/*
 * Rules that need an Android context, run under Robolectric. generateToken must pick the account
 * by both its site and user fields and apply the stored time correction. Exchanged texts must open
 * only under their own AES key, and QR keys only under the Blowfish app key. Values saved through
 * AppConfig must not appear in plain text in the secure preferences. A stored retry URL must come
 * back only through PreferenceReader.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import config.AppConfig;
import hk.com.lanberel.pchk.token.AppTest;

/** Rules that need Android: saved accounts' PINs, ciphers of texts, encrypted settings. */
public class RulesTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void generateTokenGivesTheCurrentPinOfTheRequestedAccount() throws Exception {
        // Account names are "&&"-joined fields. This account shares site1 with user1, so the
        // lookup has to match the user as well as the site.
        AccountDatabase.getInstance().saveAccount("other&&site1&&Broker&&7&&x", "MFRGGZDFMZTWQ2LK", null, AccountKey.TOTP, 0);
        // The expected PIN below is computed from the raw 20-byte key, so this stored Base32
        // secret has to be that key's encoding.
        AccountDatabase.getInstance().saveAccount("user1&&site1&&Broker&&8&&x", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", null, AccountKey.TOTP, 0);
        // A 2-minute correction, which is the 120 s added to the clock at 548 and 550.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("timeCorrectionMinutes", 2).commit();
        // The time is sampled on both sides of the call, so the check still passes if a 30 s step
        // boundary falls in between. For example, 1000000015 s gives step 33333333.
        long before = System.currentTimeMillis() / 1000 + 120;
        String pin = AesCipher.generateToken(context, "site1", "user1");
        long after = System.currentTimeMillis() / 1000 + 120;
        byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        assertTrue(pin, pin.equals(PasscodeGenerator.generate(key, before / 30, 6))
                || pin.equals(PasscodeGenerator.generate(key, after / 30, 6)));
        // The site and the user are not interchangeable, and an unknown one is refused
        assertThrows(InvalidKeyException.class, () -> AesCipher.generateToken(context, "user1", "site1"));
        assertThrows(InvalidKeyException.class, () -> AesCipher.generateToken(context, "site2", "user1"));
    }

    @Test
    public void exchangedTextsDecryptOnlyWithTheirKey() throws Exception {
        // Base64.DEFAULT may insert line breaks, so decrypt has to accept them.
        String sealed = Base64.encodeToString(AesCipher.process("secret=ABC".getBytes(StandardCharsets.UTF_8),
                AppConfig.decryptionKey.getBytes(StandardCharsets.UTF_8), 1), Base64.DEFAULT);
        assertEquals("secret=ABC", AesCipher.decrypt(sealed, AppConfig.decryptionKey));
        assertEquals("secret=ABC", AppConfig.decodeSecret(sealed));
        assertThrows(BadPaddingException.class, () -> AesCipher.decrypt(sealed, "another_key"));

        // The QR code's key: Blowfish under the app key
        AppConfig.appKey = "APP_KEY_PLACEHOLDER";
        String key = "otp=123456&site=S1&cacc=1234&expiry_date=20991231235959000";
        assertEquals(key, AppConfig.decryptBlowfish(blowfish(key, AppConfig.appKey)));
        // A wrong key, or input that is not Base64, gives "" instead of throwing.
        assertEquals("", AppConfig.decryptBlowfish(blowfish(key, "another key")));
        assertEquals("", AppConfig.decryptBlowfish("not base64 !"));
    }

    @Test
    public void savedSettingsAreEncryptedAtRest() {
        AppConfig.putValue(context, AppConfig.passwordKey, "135790");
        // The raw secure store is named after the package plus "_secure". Neither the preference
        // name nor the value may appear in its dump.
        Map<String, ?> raw = context.getSharedPreferences(context.getPackageName() + "_secure", 0).getAll();
        assertFalse(raw.toString(), raw.toString().contains(AppConfig.passwordKey) || raw.toString().contains("135790"));
        assertEquals("135790", AppConfig.readString(context, AppConfig.passwordKey));
        // A key that was never set reads back as "".
        assertEquals("", AppConfig.readString(context, AppConfig.secondaryTokenKey));

        // The retry URL of an unfinished download: stored encoded in the plain settings, "" when none
        PreferenceReader reader = new PreferenceReader(context);
        String url = "http://127.0.0.1/st/download?token=1&retry=true";
        // The URL is encoded before it is stored, so the plain store under package plus prefSuffix
        // must not reveal the host.
        AppConfig.putString(context, AppConfig.tokenStorageKey, reader.encode(url));
        SharedPreferences plain = context.getSharedPreferences(context.getPackageName() + AppConfig.prefSuffix, 0);
        assertFalse(plain.getAll().values().toString().contains("127.0.0.1"));
        assertEquals(url, reader.read(plain.getString(AppConfig.tokenStorageKey, "")));
        assertEquals("", reader.read(""));
        // Base64 of sixteen zero bytes was not produced by encode, and it also reads as "".
        assertEquals("", reader.read(Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
    }

    /**
     * Produces Blowfish/ECB/PKCS5 output in Base64, which is the form decryptBlowfish accepts
     * according to the first assertion at 570.
     */
    private static String blowfish(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
