/*
 * Exercises what the launcher does at start against a local test server: the version check that
 * may raise an upgrade dialog, a version check that never answers, and the daily refresh of broker
 * names and logos. Each test first sets the server's answers or AppConfig state, then calls
 * launch(), then runs idle() so queued work and dialogs settle before anything is asserted. The
 * broker test also waits for background refresh threads, found by scanning every live thread,
 * because the values it checks are written by those threads.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import app.auth.AccountDatabase;
import app.auth.AccountKey;
import app.auth.BrokerInfoUpdater;
import brokerserver.BrokerServer;
import config.AppConfig;

/** What the launcher asks the server at each start: a newer version, and the brokers' names and logos. */
public class ServerChecksTest extends AppTest {

    /**
     * The PIN screen's tip label shows which step the launch reached, so the tests read it to
     * prove the app went on past any dialog.
     */
    private static String tips(Activity activity) {
        return ((TextView) activity.findViewById(R.id.input_password_tips)).getText().toString();
    }

    @Test
    public void newerVersionBringsTheUpgradeDialog() {
        // Below the minimum: update or nothing.
        server.setLatestVersion("2.0", "1.5");
        // Resetting before each launch makes getLatestAlertDialog return only a dialog from this
        // launch, which is what lets the null check in the last case prove that no dialog
        // appeared.
        ShadowAlertDialog.reset();
        Activity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_new_version_upgrade), shadowOf(dialog).getMessage().toString());
        // The app runs at 1.0.0 (the "current" case), so a minimum of 1.5 is above it; the dialog
        // then cannot be dismissed and its negative button is hidden, leaving upgrade as the only
        // way on.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Upgrade opens a VIEW intent on the server's download path built from the latest version:
        // "2.0" gives /download/app-2.0.apk.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/download/app-2.0.apk", download.getDataString());

        // Below the latest only: Cancel goes on to the PIN screen.
        server.setLatestVersion("2.0", "1.0.0");
        // With the minimum at 1.0.0, equal to the running version, the upgrade is optional and the
        // same message comes with a usable Cancel.
        ShadowAlertDialog.reset();
        activity = launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_new_version_upgrade), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.input_pw_new), tips(activity));

        // Current: no dialog.
        server.setLatestVersion("1.0.0", "1.0.0");
        ShadowAlertDialog.reset();
        activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.input_pw_new), tips(activity));
    }

    @Test
    public void slowVersionCheckDoesNotHoldThePinScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<PCHKTokenApplication> start = Robolectric.buildActivity(PCHKTokenApplication.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        try (ServerSocket silent = silentServer()) {
            // The version check points at a local socket that does not answer; assertQuick wraps
            // the rest of the lifecycle, so the test fails if the check holds the main thread.
            AppConfig.versionCheckUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/version?versionNo=";
            assertQuick(() -> start.start().postCreate(null).resume().visible());
        }
        // No answer: no upgrade, the PIN screen.
        idle();
        assertEquals(app.getString(R.string.input_pw_new), tips(start.get()));
    }

    @Test
    public void brokerNamesAndLogosAreRefreshedOnceADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starting a server on port 0 and stopping it at once gives a base URL on which nothing
        // listens, used as BIC1's unreachable first address.
        BrokerServer gone = new BrokerServer().start(0);
        gone.stop();
        // Version "0" is below the running one, so no upgrade dialog stands in front of the start.
        server.setLatestVersion("0", "0");
        for (String bic : new String[] {"BIC1", "BIC2"}) {
            String reg = bic + "000001";
            server.addBroker(bic, bic + " Securities");
            // The account string embeds the same registration id (reg, for example "BIC1000001")
            // that keys every AppConfig map below.
            AccountDatabase.getInstance().saveAccount("10023&&" + bic + "&&Old name&&" + reg + "&&1", "GEZDGNBVGY3TQOJQ", null, AccountKey.TOTP, 0);
            AppConfig.brokerNames.put(reg, "Old name");
            // An empty logo lets the later "iVBOR" check prove that the refresh replaced it.
            AppConfig.brokerImages.put(reg, "");
            // BIC1's first address is down: its second one answers.
            AppConfig.brokerInfoUrls.put(reg, (bic.equals("BIC1") ? gone.baseUrl() : server.baseUrl()) + "/mts.web/Web2/front/st/BrokerInfo.aspx?bic=" + bic);
            AppConfig.brokerInfoUrls2.put(reg, server.baseUrl() + "/mts.web/Web2/st_doc/BrokerInfo.aspx?bic=" + bic);
        }
        // Persisting writes the in-memory maps to storage, which is where the launched app and the
        // assertions below read them.
        AppConfig.persistState(app);

        launch();
        awaitUpdaters();
        for (String bic : new String[] {"BIC1", "BIC2"}) {
            assertEquals(bic + " Securities", AppConfig.readMap(app, AppConfig.brokerNamesKey).get(bic + "000001"));
            // The logo comes as a Base64 PNG ("iVBOR" is its signature).
            assertTrue(AppConfig.readMap(app, AppConfig.brokerImagesKey).get(bic + "000001").startsWith("iVBOR"));
        }
        // The date is kept as yyyy-MM-dd under updateTime; a stored value equal to today is what
        // should stop a second refresh on the same day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, AppConfig.readMap(app, AppConfig.updateTimeKey).get("updateTime"));

        // Later the same day the server is not asked again.
        server.addBroker("BIC2", "BIC2 Renamed");
        launch();
        awaitUpdaters();
        assertEquals("BIC2 Securities", AppConfig.readMap(app, AppConfig.brokerNamesKey).get("BIC2000001"));
    }

    /** Waits for the refresh threads that the launcher started. */
    private static void awaitUpdaters() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String stack = Arrays.toString(thread.getValue());
            // A thread counts when it is a BrokerInfoUpdater or its stack mentions
            // BrokerInfoUpdater or ConfigLoadTask.run; each gets up to 20 s to end and the test
            // fails if one is still alive.
            if (thread.getKey() instanceof BrokerInfoUpdater || stack.contains("BrokerInfoUpdater") || stack.contains("ConfigLoadTask.run")) {
                thread.getKey().join(20000);
                assertFalse(thread.getKey().isAlive());
            }
        }
    }
}
