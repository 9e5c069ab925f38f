package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.auth.AccountDatabase;
import app.auth.AccountKey;
import app.auth.AesCipher;
import app.auth.Base32Codec;

/**
 * Another app asks for the PIN of an account: it starts the launcher with bic, srcapp and para,
 * para being its request encrypted with the key both sides derive (AccountDatabase.lookupKey).
 */
public class OtherAppRequestTest extends AppTest {
    private static final byte[] SECRET = "request-test-secret!".getBytes(StandardCharsets.UTF_8);
    private static final String RETURN = "com.example.broker.PIN_RESULT";

    /** A device where the app is set up, with a saved account of user 10023 at BIC1. */
    private static void savedAccount() {
        launch();
        // The first two fields of the name, user code and BIC, are what a request's UserCode and
        // bic select. The secret is saved Base32-encoded, which is also what totp() is given
        // below.
        AccountDatabase.getInstance().saveAccount("10023&&BIC1&&Broker One&&BIC1000001&&1",
                Base32Codec.encode(SECRET), null, AccountKey.TOTP, 0);
    }

    private static String key(String srcApp) throws Exception {
        // The key depends on the calling app: the refusal test encrypts a BrokerApp request under
        // OtherApp's key and expects it to be refused.
        return AccountDatabase.getInstance().lookupKey("BIC1", srcApp, "PROD", 1);
    }

    /** The launcher started by the broker's app with its request. */
    private static Activity request(String siteId, String userCode, String key) throws Exception {
        String plain = "SiteID=" + siteId + "&SrcApp=BrokerApp&ReturnAction=" + URLEncoder.encode(RETURN, "UTF-8")
                + "&UserCode=" + userCode + "&Time=20240101120000&Activity=Login";
        // Encrypt, Base64 without line breaks, then URL-encode, because Base64 can hold '+', '/'
        // and '='. answer() undoes these steps in reverse order.
        String para = URLEncoder.encode(Base64.encodeToString(AesCipher.process(plain.getBytes(StandardCharsets.UTF_8),
                key.getBytes(StandardCharsets.UTF_8), 1), Base64.NO_WRAP), "UTF-8");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("bic", "BIC1").putExtra("srcapp", "BrokerApp").putExtra("para", para);
        // setup() takes the launcher to resumed; idle() then runs the posted work that shows the
        // dialog.
        Activity activity = Robolectric.buildActivity(PCHKTokenApplication.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The answer the app started: its action and decrypted result. */
    private static String answer(Activity activity, String key) throws Exception {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RETURN, sent.getAction());
        return AesCipher.decrypt(URLDecoder.decode(sent.getStringExtra("para"), "UTF-8"), key);
    }

    @Test
    public void swapDialogAnswersWithTheAccountsCurrentPin() throws Exception {
        savedAccount();
        String key = key("BrokerApp");
        // Taken before the request, so a PIN from either 30-second step passes if the clock
        // crosses a step boundary meanwhile. For example, 1,700,000,000,000 ms is step 56,666,666.
        long before = System.currentTimeMillis();
        Activity activity = request("BIC1", "10023", key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.swap_copy_caption), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String result = answer(activity, key);
        String prefix = "srcApp=BrokerApp&resultCode=0&UserCode=10023&token=";
        assertTrue(result, result.startsWith(prefix) && result.endsWith("&time=20240101120000"));
        // The PIN is the six characters right after "token=".
        String pin = result.substring(prefix.length(), prefix.length() + 6);
        assertTrue(pin, pin.equals(totp(Base32Codec.encode(SECRET), before / 30000))
                || pin.equals(totp(Base32Codec.encode(SECRET), System.currentTimeMillis() / 30000)));

        // "No" answers that the user declined, without a PIN.
        activity = request("BIC1", "10023", key);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining answers with resultCode 1 and an empty token, and still echoes the request's
        // Time.
        assertEquals("srcApp=BrokerApp&resultCode=1&UserCode=10023&token=&time=20240101120000", answer(activity, key));
    }

    @Test
    public void refusedWhenTheRequestDoesNotDecryptOrHasNoAccount() throws Exception {
        savedAccount();
        // Encrypted with the key of another calling app, or asking for a user with no account here
        // (or none at all).
        for (String[] userAndApp : new String[][] {{"10023", "OtherApp"}, {"99999", "BrokerApp"}, {"", "BrokerApp"}}) {
            Activity activity = request("BIC1", userAndApp[0], key(userAndApp[1]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.error_no_user_found), shadowOf(dialog).getMessage().toString());
            // The refusal is shown to the user, and no answer is started towards the caller.
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
