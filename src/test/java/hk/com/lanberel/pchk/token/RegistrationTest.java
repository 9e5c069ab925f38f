/*
 * Covers BIC registration end to end against the shared test BrokerServer: the BIC entered on the
 * registration tab is looked up, the broker's registration page is loaded in the web view, and the
 * test fetches that page and its confirm page itself to build the URL the page would finally
 * navigate to. That URL is passed to the web view's client as if the page had loaded it; the app
 * downloads and decrypts the token, shows a success dialog, and saves the account when its OK is
 * pressed. Accounts are then found by their first name field. Static AppConfig fields and system
 * properties changed by a test are put back, since they outlive it in the JVM.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.auth.AccountDatabase;
import brokerserver.BrokerServer;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/** Registration by BIC and the broker's page, the retry of a failed download, the standalone page. */
public class RegistrationTest extends AppTest {
    /**
     * App PIN that unlock sets and every test here reuses.
     */
    private static final String PIN = "975310";

    @Test
    public void knownBicBringsUpItsPageWhoseClosingActionAddsTheServersToken() throws Exception {
        // The broker must exist on the server before its BIC is looked up.
        server.addBroker("BRK1", "Broker One");
        LanberelFragmentMainActivity main = unlock(PIN);
        LanberelRegistrationView reg = openBicInput(main);
        // The account-type chooser (shown for some brokers): the chosen type becomes its caption.
        reg.chooserButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(main.getString(R.string.registration_chooser_uob_futures), reg.chooserButton.getText().toString());

        // An unknown BIC keeps the BIC input shown; the error dialog is dismissed so the next
        // attempt reads a fresh dialog.
        enterBic(reg, "NOSUCH");
        assertEquals(main.getString(R.string.error_reg_input_valid_code), latestMessage());
        assertEquals(View.VISIBLE, reg.bicLayout.getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Spaces and lower case are accepted: " brk1 " gives site=BRK1 in the loaded page URL
        // below.
        enterBic(reg, " brk1 ");
        String page = shadowOf(reg.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/BRK1/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRK1&lang=eng", page);
        assertEquals(View.VISIBLE, reg.webViewLayout.getVisibility());
        assertEquals(View.GONE, reg.bicLayout.getVisibility());

        // Taken before the download so the PIN may come from this step or the one current after
        // listing.
        long step = System.currentTimeMillis() / 30000L;
        String name = closePage(reg, page, "A1001");
        assertEquals(server.lastSecret(), AccountDatabase.getInstance().getSecret(name));
        main.findViewById(R.id.action_pinlist).performClick();
        idle();
        ListView list = main.findViewById(R.id.user_list);
        List<String> pins = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            pins.add(((TextView) list.getChildAt(i).findViewById(R.id.pin_value2)).getText().toString());
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.current_user)).getText().toString());
        }
        assertTrue(pins.toString(), pins.contains(totp(server.lastSecret(), step))
                || pins.contains(totp(server.lastSecret(), System.currentTimeMillis() / 30000L)));
        // The row reads the account as the page confirmed it, masked.
        assertTrue(labels.toString(), labels.contains("Broker One\n\n" + main.getString(R.string.acc_id_caption) + "****1001"));
    }

    @Test
    public void failedDownloadIsOfferedAgainOnTheNextStartAndSucceeds() throws Exception {
        server.addBroker("BRK2", "Broker Two");
        LanberelFragmentMainActivity main = unlock(PIN);
        LanberelRegistrationView reg = openBicInput(main);
        enterBic(reg, "BRK2");
        String page = shadowOf(reg.webView).getLastLoadedUrl();

        // The server cannot be reached when the page closes: the download fails.
        String action = action(page, "B2002");
        // The port is kept so the restarted server answers at the same address as the URL the app
        // tried.
        int port = server.port();
        server.stop();
        // Calls the client directly, as the page would when it navigates to its final action.
        reg.webView.getWebViewClient().shouldOverrideUrlLoading(reg.webView, action);
        idle(300);
        assertEquals(main.getString(R.string.error_reg_download_token), latestMessage());
        assertTrue(accountsOf("B2002").isEmpty());

        // The next start offers the saved download again; Retry brings the token.
        server = new BrokerServer().start(port);
        server.addBroker("BRK2", "Broker Two");
        main.finish();
        LanberelFragmentMainActivity next = unlock(PIN);
        assertEquals(main.getString(R.string.error_reg_download_token), latestMessage());
        // The negative button is the Retry of the failed download offered at start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertEquals(main.getString(R.string.message_new_pin_added), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<String> names = accountsOf("B2002");
        assertEquals(names.toString(), 1, names.size());
        // The saved name begins with the account, site and the server's broker name, joined by
        // "&&".
        assertTrue(names.get(0), names.get(0).startsWith("B2002&&BRK2&&Broker Two&&"));
        assertEquals(server.lastSecret(), AccountDatabase.getInstance().getSecret(names.get(0)));

        // A registration after it downloads its own token, not the saved one again.
        reg = openBicInput(next);
        enterBic(reg, "BRK2");
        String name = closePage(reg, shadowOf(reg.webView).getLastLoadedUrl(), "B2003");
        // The secret matches the server's latest, so the new account got its own download, not the
        // earlier retried one.
        assertEquals(server.lastSecret(), AccountDatabase.getInstance().getSecret(name));
    }

    @Test
    public void standalonePageShowsTheRegistrationPageOfItsLanguageAndRegisters() throws Exception {
        server.addBroker("PCHK", "Broker Three");
        AppConfig.currentBic = ""; // static: a BIC entered in another test of this JVM
        launch();
        // Language 1 gives lang=big5 below, and this page URL has no site segment before /mts.web,
        // unlike the BIC page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanberelRegistrationActivity.class)
                .putExtra("language", 1);
        Activity activity = Robolectric.buildActivity(LanberelRegistrationActivity.class, intent).setup().get();
        LanberelRegistrationView reg = activity.findViewById(R.id.regView);
        String page = shadowOf(reg.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=PCHK&lang=big5", page);
        assertEquals(View.VISIBLE, reg.webViewLayout.getVisibility());
        assertEquals(View.GONE, reg.bicLayout.getVisibility());
        String name = closePage(reg, page, "C3003");
        assertEquals(server.lastSecret(), AccountDatabase.getInstance().getSecret(name));
    }

    @Test
    public void slowServerDoesNotHoldTheRegistrationScreen() throws Exception {
        server.addBroker("BRK4", "Broker Four");
        LanberelFragmentMainActivity main = unlock(PIN);
        LanberelRegistrationView reg = openBicInput(main);
        String mapping = AppConfig.siteMappingBase;
        // The BIC look-up gets no answer, nor does its second address (through a proxy that is gone;
        // unpinned, as TrustKit refuses the placeholder host names).
        String pinned = AppConfig.hostWhitelist[0];
        AppConfig.hostWhitelist[0] = "pinned.invalid";
        ServerSocket silent = silentServer();
        AppConfig.siteMappingBase = "http://127.0.0.1:" + silent.getLocalPort() + "/st/Web/siteMapping?action=getSiteMapping&site=";
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
        try {
            reg.bicInput.setText("BRK4");
            reg.bicConfirmButton.performClick();
            // The main looper must get through 300 ms quickly, showing the look-up is not waited
            // for on the main thread.
            assertQuick(() -> ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS));
            // The no-connection error is only expected after the silent socket is closed.
            silent.close();
            idle();
            assertEquals(main.getString(R.string.error_reg_bic_no_connection), latestMessage());
        } finally {
            AppConfig.siteMappingBase = mapping;
            AppConfig.hostWhitelist[0] = pinned;
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The token download gets no answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterBic(reg, "BRK4");
        String action = action(shadowOf(reg.webView).getLastLoadedUrl(), "D4004");
        try (ServerSocket slow = silentServer()) {
            reg.webView.getWebViewClient().shouldOverrideUrlLoading(reg.webView,
                    action.replace(server.baseUrl(), "http://127.0.0.1:" + slow.getLocalPort()));
            assertQuick(() -> ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS));
        }
        idle();
        assertEquals(main.getString(R.string.error_reg_download_token), latestMessage());
    }

    @Test
    public void tokenThatDoesNotDecryptIsNotRegistered() throws Exception {
        server.addBroker("BRK5", "Broker Five");
        LanberelFragmentMainActivity main = unlock(PIN);
        LanberelRegistrationView reg = openBicInput(main);
        enterBic(reg, "BRK5");
        String page = shadowOf(reg.webView).getLastLoadedUrl();
        // The token under another key, or its secret under another suffix.
        String[][] keys = {{"another key", null}, {null, "XX"}};
        try {
            for (int i = 0; i < keys.length; i++) {
                server.setKeys(keys[i][0], keys[i][1]);
                // Each round uses its own account, E5000 then E5001, so an account left by one
                // round cannot hide a failure in the other.
                reg.webView.getWebViewClient().shouldOverrideUrlLoading(reg.webView, action(page, "E500" + i));
                idle(300);
                // The success dialog still appears; the failure only shows once its OK is pressed,
                // and then no account is saved.
                assertEquals(main.getString(R.string.message_new_pin_added), latestMessage());
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(main.getString(R.string.error_reg_download_token), latestMessage());
                assertTrue(accountsOf("E500" + i).isEmpty());
            }
        } finally {
            server.setKeys(null, null);
        }
    }

    /** The registration tab with the BIC input (variants with the BIC component set pendingRegistration). */
    private static LanberelRegistrationView openBicInput(LanberelFragmentMainActivity main) {
        // Set before the tab click so the registration view opens with its BIC input.
        AppConfig.pendingRegistration = "Y";
        main.findViewById(R.id.action_qrscanner).performClick();
        idle();
        LanberelRegistrationView reg = main.findViewById(R.id.view_register);
        assertEquals(View.VISIBLE, reg.getVisibility());
        assertEquals(View.VISIBLE, reg.bicLayout.getVisibility());
        return reg;
    }

    private static void enterBic(LanberelRegistrationView reg, String bic) {
        reg.bicInput.setText(bic);
        reg.bicConfirmButton.performClick();
        // Waits for the look-up and page load triggered by confirming.
        idle(300);
    }

    /** The URL that the page leads to with the account typed: its form, then its confirm page's form. */
    private static String action(String page, String account) throws IOException {
        // The first form gets the account typed in; the confirm page's form gets nothing typed, so
        // its URL ends in '&'.
        return submit(submit(page, "client_acc=" + account), "");
    }

    /** The URL that a page's form submits (GET, relative to the page): its hidden fields, then the typed ones. */
    private static String submit(String page, String typed) throws IOException {
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        String base = page.substring(0, page.indexOf('?'));
        StringBuilder url = new StringBuilder(base.substring(0, base.lastIndexOf('/') + 1) + action.group(1) + "?");
        // Matches every name/value attribute pair in that order, not only hidden inputs, and
        // URL-encodes each value with a trailing '&'.
        Matcher hidden = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            url.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8)).append('&');
        }
        return url.append(typed).toString();
    }

    /** The page closes with its action; the success dialog's OK adds the account, whose name is returned. */
    private static String closePage(LanberelRegistrationView reg, String page, String account) throws IOException {
        // true means the client took over the URL itself instead of letting the web view load it.
        assertTrue(reg.webView.getWebViewClient().shouldOverrideUrlLoading(reg.webView, action(page, account)));
        idle(300);
        assertEquals(reg.getContext().getString(R.string.message_new_pin_added), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<String> names = accountsOf(account);
        // Exactly one account must carry the account number, so a duplicate save fails here.
        assertEquals(names.toString(), 1, names.size());
        return names.get(0);
    }

    private static List<String> accountsOf(String account) {
        List<String> names = new ArrayList<>();
        AccountDatabase.getInstance().loadAccounts(names);
        // Matching on account plus "&&" keeps "A1001" from also picking up a name such as
        // "A10010&&...".
        names.removeIf(name -> !name.startsWith(account + "&&"));
        return names;
    }

    private static String latestMessage() {
        // String.valueOf turns a dialog with no message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
