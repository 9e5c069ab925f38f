/*
 * Tests the PIN lock screen, reached through the launcher intent, with AppConfig's static fields
 * reset before each test so that no login state carries over inside the shared JVM. The keypad is
 * pressed key by key through press, type and erase, and each press is followed by idle() so that
 * posted work and the app's worker threads finish. Where a full PIN check must complete, the tests
 * move the system clock 300 ms after OK before idling. pinAndFingerprintSet seeds a saved PIN, the
 * fingerprint setting and one enrolled finger in Robolectric's fingerprint shadow, and both the
 * root test and the unlock test reuse it.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.auth.TwoStepPreferenceReader;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelDisclaimerActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

/** The lock screen: the root check at start, setting a new PIN, unlocking by PIN and by fingerprint. */
public class LockScreenTest extends AppTest {
    /**
     * Indexed by digit value: '7' - '0' is 7, which selects t9_key_7.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
            R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's static state as a fresh process has it (the tests of this class share one JVM). */
    @Before
    public void freshProcess() {
        // Each static field is set to the value that the tests expect a new process to start with.
        AppConfig.rootCheckEnabled = false;
        AppConfig.versionCheckEnabled = false;
        AppConfig.fingerprintAuthenticator = null;
        AppConfig.passwordMode = "";
        AppConfig.password = "";
    }

    @Test
    public void rootedDeviceIsBlocked() {
        // A PIN and an enrolled finger are set, so the test can show that the root dialog blocks a
        // path that would otherwise unlock.
        ShadowFingerprintManager fingerprints = pinAndFingerprintSet();
        // Build tags of "test-keys" make the app's check treat the device as rooted, as the dialog
        // below shows.
        ShadowBuild.setTags("test-keys");
        Activity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.root_device_encounter), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so back cannot get past it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing else: no PIN screen, and an enrolled finger does not unlock behind the dialog.
        assertNull(activity.findViewById(R.id.input_password_tips));
        // The shadow throws IllegalStateException when nothing is listening; either outcome
        // passes, provided that no screen starts afterwards.
        try {
            fingerprints.authenticationSucceeds();
        } catch (IllegalStateException notListening) {
            // the shadow says no fingerprint authentication was requested
        }
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog only finishes the activity and starts nothing.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A later start of the process checks the root first, so it registers nothing to listen:
        // it closes without error.
        Activity again = launch();
        assertNull(again.findViewById(R.id.input_password_tips));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(again);
    }

    @Test
    public void newPinIsCheckedConfirmedAndSaved() {
        // With no saved PIN, the screen asks for a new one.
        Activity activity = launch();
        TextView tips = activity.findViewById(R.id.input_password_tips);
        assertEquals(activity.getString(R.string.input_pw_new), tips.getText().toString());

        assertRefused(activity, "", R.string.error_input_password_empty);
        assertRefused(activity, "12345", R.string.error_input_password_too_short);
        // The five refused digits stay in the entry, so they are erased before the valid PIN is
        // typed.
        erase(activity, 5);
        type(activity, "135790");
        press(activity, R.id.t9_key_ok);
        // A six-digit PIN is accepted, and the prompt switches to retyping it.
        assertEquals(activity.getString(R.string.input_pw_retype), tips.getText().toString());
        assertRefused(activity, "135791", R.string.error_input_password_not_match);
        // The mismatched six digits also remain, so all six are removed.
        erase(activity, 6);
        type(activity, "135790");
        press(activity, R.id.t9_key_ok);
        // The confirmed PIN is checked only after a delay, so the clock is moved 300 ms before
        // idling.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        idle();

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_set_finger_print), shadowOf(choice).getMessage().toString());
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Enable"
        idle();
        // The fingerprint choice is saved as soon as it is made.
        assertTrue(AppConfig.isFingerPinEnabled(context));
        Intent toDisclaimer = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanberelDisclaimerActivity.class.getName(), toDisclaimer.getComponent().getClassName());
        // The PIN is not stored yet; it is stored only once the disclaimer has been agreed to.
        assertEquals("", new TwoStepPreferenceReader(context).getString(AppConfig.passwordKey, ""));

        LanberelDisclaimerActivity disclaimer = Robolectric.buildActivity(LanberelDisclaimerActivity.class, toDisclaimer).setup().get();
        disclaimer.agreeButton.performClick();
        idle();
        assertEquals("135790", new TwoStepPreferenceReader(context).getString(AppConfig.passwordKey, ""));
        String stored = context.getSharedPreferences(context.getPackageName() + "_secure", 0).getAll().toString();
        // The raw "_secure" preferences do not contain the PIN as plain text, although the reader
        // returns it.
        assertFalse(stored.contains("135790"));
        assertTrue(disclaimer.isFinishing());

        Intent toMain = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(LanberelFragmentMainActivity.class.getName(), toMain.getComponent().getClassName());
        Robolectric.buildActivity(LanberelFragmentMainActivity.class, toMain).setup();
        idle();
        // On the first start after setup, the main screen shows the tutorial dialog loaded with
        // helpUrlEng.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertEquals(AppConfig.helpUrlEng, shadowOf((WebView) tutorial.findViewById(R.id.webView_dialog)).getLastLoadedUrl());
    }

    @Test
    public void pinAndFingerprintUnlock() {
        ShadowFingerprintManager fingerprints = pinAndFingerprintSet();

        Activity activity = launch();
        TextView tips = activity.findViewById(R.id.input_password_tips);
        // With a saved PIN and fingerprint, the screen asks for a check.
        assertEquals(activity.getString(R.string.input_pw_forcheck), tips.getText().toString());

        // A wrong PIN and a wrong finger are refused; the screen stays.
        type(activity, "135791");
        press(activity, R.id.t9_key_ok);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        idle();
        assertEquals(activity.getString(R.string.error_input_password_wrong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        fingerprints.authenticationFails();
        idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An enrolled finger unlocks.
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(LanberelFragmentMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The right PIN unlocks.
        Activity second = launch();
        type(second, "135790");
        press(second, R.id.t9_key_ok);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        idle();
        assertTrue(second.isFinishing());
        assertEquals(LanberelFragmentMainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device where the PIN 135790 was set with fingerprint unlock, and a finger is enrolled. */
    private ShadowFingerprintManager pinAndFingerprintSet() {
        AppConfig.putValue(context, AppConfig.passwordKey, "135790");
        AppConfig.setFingerprintEnabled(context, true);
        // The feature flag, the detected hardware and one enrolled finger make the app offer
        // fingerprint unlock.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each key lets any delayed work that the key posted run.
        idle();
    }

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Only the digits '0'–'9' are valid, since any other character indexes outside KEYS;
            // an empty string presses nothing.
            press(activity, KEYS[c - '0']);
        }
    }

    private static void erase(Activity activity, int n) {
        for (int i = 0; i < n; i++) {
            press(activity, R.id.t9_key_backspace);
        }
    }

    private static void assertRefused(Activity activity, String digits, int message) {
        // There is no clock advance here: these refusals appear without the delay that the full
        // check needs.
        type(activity, digits);
        press(activity, R.id.t9_key_ok);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // The error dialog is dismissed with its positive button so that the next entry starts on
        // the bare screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
