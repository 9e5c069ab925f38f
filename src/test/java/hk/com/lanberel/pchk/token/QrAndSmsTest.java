/*
 * Tests two registration paths on the main screen's registration tab against the shared test
 * BrokerServer. A QR code is built as a server URL whose key parameter is the Blowfish-encrypted,
 * Base64 query string holding the OTP, site, account, expiry and masked account; it is handed
 * straight to the scanner view, then the OTP dialog is answered and the outcome is read from the
 * next dialog and the PIN list. For SMS, a hand-built GSM PDU is broadcast as SMS_RECEIVED and the
 * test checks that the registration web view was given JavaScript carrying the six-digit code.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.auth.AccountDatabase;
import app.auth.Base32Codec;
import app.auth.PasscodeGenerator;
import app.auth.PinListFragment;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;

/** Registration by a broker's QR code (with its OTP) and by the OTP of an SMS. */
public class QrAndSmsTest extends AppTest {

    /**
     * The broker must be known to the server before the scan, since the app fetches the token from
     * that server once the OTP matches.
     */
    @Test
    public void scannedCodeWithRightOtpAddsTheServersToken() throws Exception {
        LanberelFragmentMainActivity main = registrationScreen();
        server.addBroker("QRB", "QR Broker");
        long before = System.currentTimeMillis() / 30000;
        // 3600_000 ms puts the expiry one hour ahead, and the OTP typed below equals the one in
        // the code.
        scan(code("654321", "QRB", "C1001", "****1001", 3600_000L));
        AlertDialog done = enterOtp("654321");
        assertEquals(main.getString(R.string.message_new_pin_added), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.action_pinlist).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // getView with no recycled view builds the row directly, so the check does not depend on
        // how much of the list is laid out.
        ListView list = PinListFragment.pinListView;
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String pin = ((TextView) row.findViewById(R.id.pin_value)).getText().toString();
        long after = System.currentTimeMillis() / 30000;
        byte[] secret = Base32Codec.decode(server.lastSecret());
        // The secret is the one the server handed out last, Base32-decoded; either 30-second step
        // around the registration is accepted.
        assertTrue(pin.equals(PasscodeGenerator.generate(secret, before, 6))
                || pin.equals(PasscodeGenerator.generate(secret, after, 6)));
        // The label joins the server's broker name with the masked account taken from the code.
        assertEquals("QR Broker\n\n" + main.getString(R.string.acc_id_caption) + "****1001",
                ((TextView) row.findViewById(R.id.current_user)).getText().toString());
    }

    @Test
    public void expiredCodeAndWrongOtpAreRefused() throws Exception {
        LanberelFragmentMainActivity main = registrationScreen();
        server.addBroker("QRB", "QR Broker");
        // -60_000 sets the expiry a minute in the past, so the scan is rejected before any OTP is
        // asked for.
        scan(code("654321", "QRB", "C1002", "****1002", -60_000L));
        assertEquals(main.getString(R.string.error_qrcode_expire),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        scan(code("654321", "QRB", "C1002", "****1002", 3600_000L));
        // "111111" differs from the code's "654321"; the error dialog follows and nothing is
        // saved.
        AlertDialog error = enterOtp("111111");
        assertEquals(main.getString(R.string.error_input_password_wrong), shadowOf(error).getMessage().toString());
        List<String> accounts = new ArrayList<>();
        AccountDatabase.getInstance().loadAccounts(accounts);
        assertTrue(accounts.isEmpty());
    }

    @Test
    public void smsOtpGoesIntoTheRegistrationPage() throws Exception {
        LanberelFragmentMainActivity main = registrationScreen();
        // The code within the text, at its end, at its start.
        for (String text : new String[] {"Your registration OTP is 482913 (valid for 5 minutes)",
                "Your registration OTP is 482914", "482915 is your registration OTP"}) {
            // The "pdus" and "format" extras are the standard ones from which Android rebuilds
            // received messages.
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
            sms.putExtra("pdus", new Object[] {smsPdu("85290000000", text)});
            sms.putExtra("format", "3gpp");
            RuntimeEnvironment.getApplication().sendBroadcast(sms);
            idle();
            String js = shadowOf(LanberelFragmentMainActivity.registrationView.webView).getLastEvaluatedJavascript();
            // Digits are stripped from the text and the first six kept, e.g. "...482913 (valid for
            // 5 minutes)" gives "4829135" and then "482913", the code the page should receive.
            assertTrue(js, js.contains("'" + text.replaceAll("\\D", "").substring(0, 6) + "'") && js.contains("otp"));
        }
    }

    /** The main screen (after the launcher has set the app up) on its registration tab. */
    private static LanberelFragmentMainActivity registrationScreen() {
        // Clicking the scanner action switches the main screen to its registration tab, which
        // hosts both the scanner and the registration web view.
        launch();
        LanberelFragmentMainActivity main = Robolectric.buildActivity(LanberelFragmentMainActivity.class).setup().get();
        main.findViewById(R.id.action_qrscanner).performClick();
        idle();
        return main;
    }

    /** The text of a broker's QR code: its token action URL with the Blowfish-encrypted key. */
    private static String code(String otp, String site, String acc, String masked, long expiresIn) throws Exception {
        // The expiry is local time to the millisecond; a negative expiresIn yields a time already
        // past.
        String expiry = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() + expiresIn));
        String plain = "otp=" + otp + "&site=" + site + "&cacc=" + acc + "&expiry_date=" + expiry + "&masked_cacc=" + masked;
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AppConfig.appKey.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        // The standard Java encoder can emit '+', '/' and '=', which is why the key is URL-encoded
        // in the returned URL.
        String key = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        return server.baseUrl() + "/mts.web/Web2/front/ST/SoftwareTokenAction.aspx?key=" + URLEncoder.encode(key, "UTF-8");
    }

    /** The camera decodes the code: the scanner panel of the registration screen handles it. */
    private static void scan(String text) {
        // The registration screen keeps the camera view in AppConfig; its parent is the scanner
        // panel whose handleResult takes a decoded code.
        LanberelQRScannerView scanner = (LanberelQRScannerView) AppConfig.scannerView.getParent();
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        idle();
    }

    /** Types the OTP into the OTP dialog and presses OK; returns the dialog shown after it. */
    private static AlertDialog enterOtp(String otp) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_input_otp),
                shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog must have replaced the OTP dialog, so the returned one is the
        // outcome, not the input.
        assertFalse(next == dialog);
        return next;
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text (ASCII letters, digits, space). */
    private static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No SMSC address (length 0), then the first octet marking an SMS-DELIVER.
        pdu.write(0);
        pdu.write(0x04);
        // The sender length counts digits, not bytes, followed by the international type of
        // address.
        pdu.write(from.length());
        pdu.write(0x91);
        for (int i = 0; i < from.length(); i += 2) {
            // Digits are packed two per byte with the second digit in the high nibble; an odd
            // count pads with F, so "85290000000" ends in 0xF0.
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        // Protocol identifier 0 and data coding 0, the GSM 7-bit default alphabet, which matches
        // ASCII for letters, digits and space.
        pdu.write(0);
        pdu.write(0);
        // Fills the seven-byte service-centre timestamp field the format requires at this point.
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // User data length counts septets, that is characters, not the packed bytes.
        pdu.write(text.length());
        int bits = 0, buffer = 0;
        // Septets are packed little-end first; for "ab", 0x61 waits in the buffer, 0x62<<7 makes
        // 0x3161, 0x61 is written, and the leftover 0x31 is flushed after the loop.
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>>= 8) {
                pdu.write(buffer & 0xFF);
            }
        }
        if (bits > 0) {
            pdu.write(buffer);
        }
        return pdu.toByteArray();
    }
}
