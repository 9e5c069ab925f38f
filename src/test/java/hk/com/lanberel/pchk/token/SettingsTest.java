/*
 * Tests the settings tab the way a user reaches it: @Before stores a PIN, openSettings unlocks
 * through the lock screen with it and taps the settings action, and each test then drives the
 * settings view's fields and buttons. Results are checked in the dialogs and toasts shown, in
 * values stored through AppConfig, and in their effects: the idle and web timers, the web pages
 * loaded, the locale, the lock screen tips and which PIN unlocks. The tests reach the screen
 * through static fields of LanberelFragmentMainActivity and AppConfig, and call idle() after
 * clicks so posted work runs before the asserts.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

/** The settings tab of the main screen, reached as a user does: PIN, then the bottom navigation. */
public class SettingsTest extends AppTest {
    /**
     * Six digits: changePassword shows that a five-digit PIN is refused while a six-digit one is
     * accepted.
     */
    private static final String PIN = "135790";
    private Context context;

    @Before
    public void setPin() {
        context = RuntimeEnvironment.getApplication();
        AppConfig.screenState = "P";
        // "M" is the main settings page, the value that backToMain expects after going back.
        AppConfig.settingPage = "M";
        // With a PIN already stored, launch opens the lock screen to check a PIN rather than to
        // set a new one.
        AppConfig.putValue(context, AppConfig.passwordKey, PIN);
    }

    @Test
    public void idleTimeout() {
        LanberelSettingView settings = openSettings();
        assertEquals("5", settings.idleTimeoutView.getText().toString());
        // The field is a button filled from a list; bad values are set as its text.
        settings.idleTimeoutView.setText("5a");
        settings.idleTimeoutButton.performClick();
        assertEquals(text(R.string.error_setting_idle_time_format), dialogMessage());
        settings.idleTimeoutView.setText("0");
        settings.idleTimeoutButton.performClick();
        assertEquals(text(R.string.error_setting_minimum_idle_time), dialogMessage());

        settings.idleTimeoutView.performClick();
        // Item 1 of the list is 2 minutes, stored as 2 × 60 × 1000 = 120000 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "2" minutes
        idle();
        assertEquals("2", settings.idleTimeoutView.getText().toString());
        assertEquals(text(R.string.message_idle_time_update_success), dialogMessage());
        assertEquals(120000, AppConfig.getIdleTime(context));
        // Applied: the main screen times out after 2 minutes (not the default 5).
        Activity main = (Activity) settings.getContext();
        // 110 s is still below the 120 s timeout; 15 s more makes 125 s, past 120 s yet well below
        // the 300 s default, so the finish proves the new value is in force.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(main.isFinishing());
        assertTrue(AppConfig.sessionTimedOut);
    }

    @Test
    public void webTimeout() {
        LanberelSettingView settings = openSettings();
        assertEquals("30", settings.webTimeoutView.getText().toString());
        // An empty field gets the same format error as a non-numeric one.
        settings.webTimeoutView.setText("");
        settings.webTimeoutButton.performClick();
        assertEquals(text(R.string.error_setting_idle_time_format), dialogMessage());
        settings.webTimeoutView.setText("0");
        settings.webTimeoutButton.performClick();
        assertEquals(text(R.string.error_setting_minimum_idle_time), dialogMessage());

        settings.webTimeoutView.performClick();
        // Item 1 here is 60 seconds, stored as 60000 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 60 seconds
        idle();
        assertEquals("60", settings.webTimeoutView.getText().toString());
        assertEquals(text(R.string.message_idle_time_update_success), dialogMessage());
        assertEquals(60000, AppConfig.getWebTimeout(context));
        // Applied: a settings page that starts loading now gives way to the network problem page
        // after 60 s (the web view's engine, which Robolectric lacks, reports the start).
        settings.termAndConditionButton.performClick();
        idle();
        String page = shadowOf(settings.termsWebView).getLastLoadedUrl();
        // The timeout is counted from this onPageStarted call, so 59 s later the page is unchanged
        // and at 61 s the network problem page has replaced it.
        shadowOf(settings.termsWebView).getWebViewClient().onPageStarted(settings.termsWebView, page, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(page, shadowOf(settings.termsWebView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("file:///android_asset/network_problem_en.html", shadowOf(settings.termsWebView).getLastLoadedUrl());
    }

    @Test
    public void changePassword() {
        LanberelSettingView settings = openSettings();
        settings.changePasswordSettingButton.performClick();
        assertEquals(View.VISIBLE, settings.changePasswordLayout.getVisibility());
        assertEquals(View.GONE, settings.mainLayout.getVisibility());
        // Rows run in order and only the last one succeeds, so each failing row is still checked
        // against the old PIN: empty fields, wrong old PIN, five digits, new equal to old, confirm
        // not matching.
        String[][] steps = { // old, new, confirm: the toast
                {"", "246810", "246810", text(R.string.error_password_fields_empty)},
                {"000000", "246810", "246810", text(R.string.error_old_password_wrong)},
                {PIN, "24681", "24681", text(R.string.error_new_password_too_short)},
                {PIN, PIN, PIN, text(R.string.error_same_password)},
                {PIN, "246810", "246811", text(R.string.error_input_password_not_match)},
                {PIN, "246810", "246810", text(R.string.message_change_pwd_success)},
        };
        for (String[] entry : steps) {
            settings.oldPasswordInput.setText(entry[0]);
            settings.newPasswordInput.setText(entry[1]);
            settings.confirmPasswordInput.setText(entry[2]);
            settings.changePasswordButton.performClick();
            assertEquals(entry[3], ShadowToast.getTextOfLatestToast());
        }
        // The success step clears the old-PIN field.
        assertEquals("", settings.oldPasswordInput.getText().toString());
        // After the change the old PIN opens no main screen and the new one does.
        assertNull(unlockWith(PIN));
        assertNotNull(unlockWith("246810"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void language() {
        LanberelSettingView settings = openSettings();
        Activity main = (Activity) settings.getContext();
        // Each label reads whole: all its lines inside its button, the button inside the group.
        for (TextView button : new TextView[] {settings.tcLanguageButton, settings.scLanguageButton, settings.enLanguageButton}) {
            assertTrue(button.getTop() >= 0 && button.getBottom() <= settings.languageGroup.getHeight());
            // The text layout's height plus padding must fit within the button, so no line of a
            // wrapped label is cut off.
            assertTrue(button.getLayout().getHeight() + button.getPaddingTop() + button.getPaddingBottom() <= button.getHeight());
        }
        assertEquals(R.id.enSetButton, settings.languageGroup.getCheckedRadioButtonId());
        // Tapping the language already shown must not restart the screen.
        settings.enLanguageButton.performClick(); // the language shown: nothing to do
        assertFalse(main.isFinishing());

        settings.tcLanguageButton.performClick();
        idle();
        // Traditional Chinese is stored as 2; the locale changes at once, the screen finishes, and
        // the main activity is started again.
        assertEquals(2, AppConfig.readInt(context, AppConfig.languageKey));
        assertEquals(Locale.TRADITIONAL_CHINESE, main.getResources().getConfiguration().getLocales().get(0));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LanberelFragmentMainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent builds a fresh main activity, which must open on the PIN list and
        // show Traditional Chinese checked in settings.
        LanberelFragmentMainActivity again = Robolectric.buildActivity(LanberelFragmentMainActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, LanberelFragmentMainActivity.pinListView.getVisibility());
        again.findViewById(R.id.action_setting).performClick();
        idle();
        assertEquals(R.id.tcSetButton, LanberelFragmentMainActivity.settingView.languageGroup.getCheckedRadioButtonId());
    }

    @Test
    public void fingerprint() {
        LanberelSettingView settings = openSettings();
        // Fingerprint unlock starts off.
        assertEquals(R.id.closeSetButton, settings.fingerprintGroup.getCheckedRadioButtonId());
        settings.fingerprintOnButton.performClick();
        assertTrue(AppConfig.isFingerPinEnabled(context));
        // Each switch is checked on a fresh launch: the lock screen's tip follows whether
        // fingerprint unlock is enabled.
        assertEquals(text(R.string.input_pw_forcheck), lockTips());
        settings.fingerprintOffButton.performClick();
        assertFalse(AppConfig.isFingerPinEnabled(context));
        assertEquals(text(R.string.input_pw_forcheck_nofingerprint), lockTips());
    }

    @Test
    public void updateBrokerInfo() throws Exception {
        // Three registrations; the server knows two brokers, under their old names.
        server.addBroker("BIC1", "Old One");
        server.addBroker("BIC2", "Old Two");
        Map<String, String> urls = new HashMap<>(), names = new HashMap<>(), today = new HashMap<>();
        // Keys run BIC1000001, BIC2000002, BIC3000003 ("BIC" + i + "00000" + i); BIC3 has no
        // broker on the server yet.
        for (int i = 1; i <= 3; i++) {
            urls.put("BIC" + i + "00000" + i, server.baseUrl() + "/mts.web/Web2/front/st/BrokerInfo.aspx?bic=BIC" + i);
            names.put("BIC" + i + "00000" + i, "Old");
        }
        AppConfig.saveMap(context, AppConfig.brokerInfoUrlsKey, urls);
        AppConfig.saveMap(context, AppConfig.brokerNamesKey, names);
        // Updated today already: the start's own daily refresh leaves them to the button.
        today.put("updateTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        AppConfig.saveMap(context, AppConfig.updateTimeKey, today);
        LanberelSettingView settings = openSettings();
        // The new names appear only after the settings screen is open, so finding them proves the
        // button fetched them.
        server.addBroker("BIC1", "New One");
        server.addBroker("BIC2", "New Two");

        // BIC3 is unknown to the server: the update fails for it, the others are renamed.
        settings.updateInfoButton.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One failed broker turns the whole result into the failure dialog, yet the brokers that
        // answered are renamed both in memory and in storage.
        assertEquals(text(R.string.message_update_fail), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.error_http_error), shadowOf(dialog).getMessage().toString());
        assertEquals("New One", AppConfig.brokerNames.get("BIC1000001"));
        assertEquals("New Two", AppConfig.readMap(context, AppConfig.brokerNamesKey).get("BIC2000002"));
        // The logo comes as a Base64 PNG ("iVBOR" is its signature).
        assertTrue(AppConfig.brokerImages.get("BIC1000001").startsWith("iVBOR"));
        assertEquals("Old", AppConfig.brokerNames.get("BIC3000003"));

        server.addBroker("BIC3", "New Three");
        settings.updateInfoButton.performClick();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.message_update_success), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.message_info_update_success), shadowOf(dialog).getMessage().toString());
        assertEquals("New Three", AppConfig.readMap(context, AppConfig.brokerNamesKey).get("BIC3000003"));

        // A broker's server that does not answer: the screen goes on at once, the update fails.
        try (ServerSocket silent = silentServer()) {
            // Only BIC3's address changes, to a socket that never answers; it is persisted so the
            // update reads it, and assertQuick fails if the click blocks.
            AppConfig.brokerInfoUrls.put("BIC3000003", "http://127.0.0.1:" + silent.getLocalPort() + "/BrokerInfo.aspx?bic=BIC3");
            AppConfig.persistState(context);
            assertQuick(settings.updateInfoButton::performClick);
        }
        // Once the socket is closed the pending request ends and the failure dialog follows.
        idle();
        assertEquals(text(R.string.message_update_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void infoPagesAndBackToSettingsMain() {
        LanberelSettingView settings = openSettings();
        // Terms and About load from this server path with an _en suffix, while the biometrics
        // disclaimer here shows the local network problem page.
        String base = server.baseUrl() + "/mts.web/Web2/st_doc/pchk/";
        settings.termAndConditionButton.performClick();
        idle();
        assertEquals(View.VISIBLE, settings.termsLayout.getVisibility());
        assertEquals(base + "lanberel_disclaimer_en.html", shadowOf(settings.termsWebView).getLastLoadedUrl());
        backToMain(settings);

        settings.biometricsDisclaimerButton.performClick();
        idle();
        assertEquals(View.VISIBLE, settings.biometricsLayout.getVisibility());
        assertEquals("file:///android_asset/network_problem_en.html", shadowOf(settings.biometricsWebView).getLastLoadedUrl());
        backToMain(settings);

        settings.aboutAppButton.performClick();
        idle();
        assertEquals(View.VISIBLE, settings.aboutLayout.getVisibility());
        assertEquals(base + "about_us_en.html", shadowOf(settings.aboutWebView).getLastLoadedUrl());
        backToMain(settings);
        // From the main settings page, back goes to the PIN list.
        LanberelFragmentMainActivity.backButton.performClick();
        assertEquals(View.VISIBLE, LanberelFragmentMainActivity.pinListView.getVisibility());
    }

    @Test
    public void versionLabelTapShowsDeviceId() {
        LanberelSettingView settings = openSettings();
        String version = settings.versionNoText.getText().toString();
        // The tap goes through real touch events, and each tap toggles the label between the
        // version and the device id.
        tap(settings.versionNoText);
        assertEquals("robolectric-device", settings.versionNoText.getText().toString());
        tap(settings.versionNoText);
        assertEquals(version, settings.versionNoText.getText().toString());
    }

    private void backToMain(LanberelSettingView settings) {
        // Back must be offered on each sub-page; after it only the main settings layout is visible
        // and settingPage is back to "M".
        assertEquals(View.VISIBLE, LanberelFragmentMainActivity.backButton.getVisibility());
        LanberelFragmentMainActivity.backButton.performClick();
        idle();
        assertEquals(View.VISIBLE, settings.mainLayout.getVisibility());
        assertEquals(View.GONE, settings.termsLayout.getVisibility());
        assertEquals(View.GONE, settings.biometricsLayout.getVisibility());
        assertEquals(View.GONE, settings.aboutLayout.getVisibility());
        assertEquals("M", AppConfig.settingPage);
    }

    private static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one short tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static String dialogMessage() {
        // Callers call this right after a step that shows a dialog; it reads the latest one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The lock screen's tips as the app starts. */
    private String lockTips() {
        // Each call launches the app again, so the tips reflect the settings stored at that
        // moment.
        Activity lock = launch();
        return ((TextView) lock.findViewById(R.id.input_password_tips)).getText().toString();
    }

    /** Starts the app and types the PIN: the main screen it opens, or null if it opens none. */
    private LanberelFragmentMainActivity unlockWith(String pin) {
        Activity lock = launch();
        assertTrue(lock instanceof LanberelInputPasswordActivity);
        typePin(lock, pin);
        // The lock screen starts the main activity only after a correct PIN; the cast assumes that
        // whatever starts next is that activity.
        return (LanberelFragmentMainActivity) startNext(lock);
    }

    private LanberelSettingView openSettings() {
        // Opening settings needs the PIN from @Before to unlock, and fails here if it does not.
        LanberelFragmentMainActivity main = unlockWith(PIN);
        assertNotNull(main);
        main.findViewById(R.id.action_setting).performClick();
        idle();
        LanberelSettingView settings = LanberelFragmentMainActivity.settingView;
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.VISIBLE, settings.mainLayout.getVisibility());
        return settings;
    }
}
