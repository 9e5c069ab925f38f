/*
 * Tests the main activity's bottom-navigation tabs, back and exit handling, idle timeout, help
 * dialogs and the attaching and detaching of views that register receivers. openMain builds the
 * main activity directly, after launch() has set the app up, and then drains the started-activity
 * queue so that later checks see only what the test itself triggers. The activity exposes its
 * views as static fields, which the tests read for visibility and click. The help tests point the
 * help URLs, and an HTTPS proxy, at a local port that is closed or never answers, and expect the
 * bundled network-problem page. helpUrl reads the latest dialog's WebView URL and closes the
 * dialog.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.android.material.shape.MaterialShapeDrawable;

import brokerserver.BrokerServer;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;

/** The main screen: its tabs, back and exit, the idle timeout, and the help pages. */
public class MainScreenTest extends AppTest {

    /** The main screen as the unlocked PIN screen opens it (after the launcher has set the app up). */
    private static LanberelFragmentMainActivity openMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Any intent, with or without extras, is aimed at the main activity.
        intent.setClass(app, LanberelFragmentMainActivity.class);
        LanberelFragmentMainActivity main = Robolectric.buildActivity(LanberelFragmentMainActivity.class, intent).setup().get();
        idle();
        // The loop body is empty: each call removes one started intent until none is left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // forget what the set-up started
        }
        return main;
    }

    private static void assertShown(View shown) {
        for (View view : new View[] {LanberelFragmentMainActivity.pinListView, LanberelFragmentMainActivity.registrationView,
                LanberelFragmentMainActivity.settingView}) {
            // Exactly one view is VISIBLE, and the other two must be GONE rather than INVISIBLE.
            assertEquals(view == shown ? View.VISIBLE : View.GONE, view.getVisibility());
        }
    }

    /** The colour of a tab's shown label. */
    private static int labelColour(View nav, String label) {
        ArrayList<View> shown = new ArrayList<>();
        nav.findViewsWithText(shown, label, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches the label, compared by its current text colour.
        return ((TextView) shown.get(0)).getCurrentTextColor();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tabsBackAndExit() {
        // Both tab tests set screenState to "P" before launching.
        AppConfig.screenState = "P";
        launch();
        LanberelFragmentMainActivity main = openMain(new Intent());
        View nav = LanberelFragmentMainActivity.bottomNavigation;
        assertShown(LanberelFragmentMainActivity.pinListView);
        assertEquals(View.VISIBLE, LanberelFragmentMainActivity.editButton.getVisibility());
        // The labels read on the bar, and the selected tab's stands apart from the others.
        float bar = Color.luminance(((MaterialShapeDrawable) nav.getBackground()).getFillColor().getDefaultColor());
        int selected = labelColour(nav, "PIN");
        int other = labelColour(nav, "Settings");
        // The selected label has its own colour, and the two unselected labels share one.
        assertTrue(selected != other && other == labelColour(nav, "Register"));
        assertTrue(Math.abs(bar - Color.luminance(selected)) > 0.4 && Math.abs(bar - Color.luminance(other)) > 0.4);

        nav.findViewById(R.id.action_qrscanner).performClick();
        assertShown(LanberelFragmentMainActivity.registrationView);
        // The edit button is shown only on the PIN list.
        assertEquals(View.GONE, LanberelFragmentMainActivity.editButton.getVisibility());
        // Back from a tab other than the PIN list returns to the PIN list and does not leave.
        main.onBackPressed();
        assertShown(LanberelFragmentMainActivity.pinListView);

        nav.findViewById(R.id.action_setting).performClick();
        assertShown(LanberelFragmentMainActivity.settingView);
        main.onBackPressed();
        assertShown(LanberelFragmentMainActivity.pinListView);

        // Back on the PIN list asks before leaving; Cancel stays, OK goes to the home screen.
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_exit), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Leaving confirms by starting the home screen intent.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void idleTimeoutGoesBackToThePinScreen() {
        AppConfig.screenState = "P";
        AppConfig.putValue(RuntimeEnvironment.getApplication(), AppConfig.passwordKey, "135790");
        // A 60-second idle timeout, with a PIN to return to.
        AppConfig.saveIdleTimeout(RuntimeEnvironment.getApplication(), 60000);
        launch();
        LanberelFragmentMainActivity main = openMain(new Intent());

        // A tap restarts the countdown.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        // The tap at 50 s restarts the countdown, so by the 100 s mark only 50 s have passed since
        // the tap, which is below the 60 s timeout.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Another 15 s brings the time since the tap to 65 s, past the timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PCHKTokenApplication.class.getName(), next.getComponent().getClassName());
        // PCHKTokenApplication is built here as an activity, from the intent that the timeout
        // started.
        Activity lock = Robolectric.buildActivity(PCHKTokenApplication.class, next).setup().get();
        idle();
        // No fingerprint is set, so the prompt is the variant without fingerprint.
        assertEquals(lock.getString(R.string.input_pw_forcheck_nofingerprint),
                ((TextView) lock.findViewById(R.id.input_password_tips)).getText().toString());
        // The lock screen starts nothing on its own after the timeout.
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void helpPagesAndTheirFallbacks() throws Exception {
        // The configured pages: the PIN screen's and the main screen's help, the first-start tutorial.
        Activity lock = launch();
        lock.findViewById(R.id.input_password_qs_btn).performClick();
        // The PIN screen's help uses englishHelpUrl, while the tutorial uses helpUrlEng.
        assertEquals(AppConfig.englishHelpUrl, helpUrl());
        openMain(new Intent().putExtra("ShowTuto", "Y"));
        assertEquals(AppConfig.helpUrlEng, helpUrl());
        // Extras without the tutorial's flag: no tutorial.
        ShadowDialog.reset();
        openMain(new Intent().putExtra("srcapp", "BrokerApp"));
        assertNull(ShadowDialog.getLatestDialog());
        LanberelFragmentMainActivity.helpButton.performClick();
        assertEquals(AppConfig.englishHelpUrl, helpUrl());

        // No server answers: the bundled page. The fixed second servers are reached through a
        // proxy that is not there, as when offline.
        BrokerServer gone = new BrokerServer().start(0);
        // Starting and then stopping a server gives a port that nothing listens on.
        gone.stop();
        AppConfig.helpUrlEng = AppConfig.englishHelpUrl = gone.baseUrl() + "/help.html";
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS requests go through a proxy on the same closed port, so those requests fail too.
        System.setProperty("https.proxyPort", String.valueOf(gone.port()));
        try {
            lock.findViewById(R.id.input_password_qs_btn).performClick();
            assertEquals("file:///android_asset/network_problem_en.html", helpUrl());
            LanberelFragmentMainActivity.helpButton.performClick();
            assertEquals("file:///android_asset/network_problem_en.html", helpUrl());
            openMain(new Intent().putExtra("ShowTuto", "Y"));
            assertEquals("file:///android_asset/network_problem_en.html", helpUrl());
        } finally {
            // System properties are JVM-wide and the JVM is shared, so the proxy is always
            // cleared.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void helpDoesNotHoldTheScreenWhileItsServerIsSlow() throws Exception {
        // The help server takes the request and does not answer: each screen goes on at once, and
        // the bundled page shows once the request fails (the fixed second servers through a proxy
        // that is gone too, as when offline).
        Activity lock = launch();
        openMain(new Intent());
        try {
            for (View help : new View[] {lock.findViewById(R.id.input_password_qs_btn), LanberelFragmentMainActivity.helpButton}) {
                // Each button gets a new silent socket, so each request hangs on its own
                // connection.
                ServerSocket silent = silentServer();
                AppConfig.englishHelpUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/help.html";
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
                // The click must return in under 2 s, so the request does not block the main
                // thread.
                assertQuick(help::performClick);
                // Closing resets the pending connection, so the request fails and the fallback
                // page loads; helpUrl then waits for the request's thread.
                silent.close();
                assertEquals("file:///android_asset/network_problem_en.html", helpUrl());
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void dialLinkWithNoAppForItIsDropped() {
        Activity lock = launch();
        lock.findViewById(R.id.input_password_qs_btn).performClick();
        idle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView_dialog);
        // Makes starting an activity that nothing can handle throw, as it does on a device without
        // a dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The tel: link is consumed by the WebView client and not loaded, and no activity starts.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("tel:85212345678"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }));
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void viewsListenOnlyWhileAttached() {
        // The keypad of the PIN screen, the scanner of the registration view.
        Activity lock = launch();
        ViewGroup screen = (ViewGroup) lock.findViewById(R.id.input_password_tips).getParent();
        // The keypad is the sibling directly after the tips view.
        View keypad = screen.getChildAt(screen.indexOfChild(lock.findViewById(R.id.input_password_tips)) + 1);
        detachAndAttach(keypad, 1);
        // A second round checks that re-attaching registers again and detaching unregisters again,
        // with nothing left over.
        detachAndAttach(keypad, 1);
        openMain(new Intent());
        ViewGroup registration = (ViewGroup) LanberelFragmentMainActivity.registrationView.getChildAt(0);
        // The scanner is the last child of the registration view's first child.
        View scanner = registration.getChildAt(registration.getChildCount() - 1);
        assertTrue(scanner instanceof LanberelQRScannerView);
        detachAndAttach(scanner, 1);
    }

    /** Takes the view out of its window and puts it back: its receivers go, then come back. */
    private static void detachAndAttach(View view, int receivers) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The index is kept so that the view goes back into the same place.
        int index = parent.indexOfChild(view);
        int before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        parent.removeView(view);
        // Detaching must drop exactly the given number of receivers, and re-attaching must restore
        // the count.
        assertEquals(before - receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        parent.addView(view, index);
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    /** The page the latest help dialog loaded; its close button dismisses it. */
    private static String helpUrl() {
        // Idling first lets the app's help request thread end, so the dialog shows its final URL.
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String url = shadowOf((WebView) dialog.findViewById(R.id.webView_dialog)).getLastLoadedUrl();
        // Closing the dialog ensures that the next call reads a new dialog rather than this one.
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertFalse(dialog.isShowing());
        return url;
    }
}
