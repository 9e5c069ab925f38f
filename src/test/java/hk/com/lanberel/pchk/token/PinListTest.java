/*
 * Drives the main screen's PIN list end to end: two TOTP accounts and their broker names and logos
 * are stored, the app is unlocked with the app PIN, and the rows are then read, revealed, rebound
 * and deleted. Broker names and logos sit in static AppConfig maps keyed by the registration id
 * (field 3 of an account name), so the test fills and persists them before unlocking. Deleting
 * goes through the PIN screen, which must be answered before the main screen comes back without
 * the account.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.auth.AccountDatabase;
import app.auth.AccountKey;
import app.auth.PinListFragment;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

/** The PIN list of the main screen: PINs of the saved accounts, revealing a PIN, deleting an account. */
public class PinListTest extends AppTest {
    /**
     * App PIN that unlock sets up and that the delete confirmation later expects; any other six
     * digits count as wrong.
     */
    private static final String PIN = "246810";

    /**
     * The screen qualifiers give the list room to lay out both rows as children, and native
     * graphics lets the logo bitmap really be compressed to PNG bytes.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsPinsRevealsOneForAWhileAndDeletesThroughThePinScreen() throws Exception {
        // Fields are split on "&&": field 3 keys the broker maps and field 4 is the account text a
        // row shows; field 2's name is not what the row shows.
        String[] names = {"C001&&SITE1&&Broker One&&REG1&&***001", "C002&&SITE2&&Broker Two&&REG2&&***002"};
        String[] secrets = {"JBFHX9CSUMMI2IFV", "GEZDGNBVGY3TQOJQ"};
        AccountDatabase db = AccountDatabase.getInstance();
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // An 8x8 PNG, stored Base64 as each broker's logo, is enough for the row's ImageView to
        // end up with a drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, logo);
        for (int i = 0; i < 2; i++) {
            db.saveAccount(names[i], secrets[i], null, AccountKey.TOTP, 0);
            AppConfig.brokerNames.put("REG" + (i + 1), "Broker " + (i + 1));
            AppConfig.brokerImages.put("REG" + (i + 1), Base64.encodeToString(logo.toByteArray(), Base64.NO_WRAP));
        }
        AppConfig.persistState(RuntimeEnvironment.getApplication());
        // The steps before and after unlocking bracket the PIN's 30-second window, so a PIN from
        // either step passes if a boundary falls in between.
        long before = System.currentTimeMillis() / 30000L;
        LanberelFragmentMainActivity main = unlock(PIN);
        long after = System.currentTimeMillis() / 30000L;

        ListView list = main.findViewById(R.id.user_list);
        // getChildCount counts only laid-out rows, so this depends on both rows fitting the
        // configured screen.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            String pin = ((TextView) row.findViewById(R.id.pin_value2)).getText().toString();
            // The expected text shows the row takes its title from brokerNames ("Broker 1"), not
            // from the "Broker One" inside the account name.
            assertTrue(pin, Arrays.asList(totp(secrets[i], before), totp(secrets[i], after)).contains(pin));
            // A row shows the broker's name over the account (field 4), and the registration id.
            assertEquals(Arrays.asList("Broker " + (i + 1) + "\n\nAccount: ***00" + (i + 1),
                    "Registration ID: REG" + (i + 1), "Show PIN"), texts);
            assertNotNull(((ImageView) row.findViewById(R.id.broker_logo)).getDrawable());
        }

        // The show-token button reveals the PIN; its countdown hides it again.
        View row = list.getChildAt(0);
        TextView shown = row.findViewById(R.id.pin_value2);
        // The row holds its PIN text from the start but keeps it hidden until the button is
        // pressed.
        assertEquals(View.INVISIBLE, shown.getVisibility());
        row.findViewById(R.id.showTokenBtn).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pin_value2).getVisibility());
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.pin_value2)).getLineCount());
        // Still shown after 10 seconds; with the 2 and 21 seconds idled below, the reveal ends
        // somewhere between 10 and 33 seconds after the click.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pin_value2).getVisibility());
        // The revealed row's view, recycled for an account with no logo: it shows no logo, and
        // the countdown it ran stops writing into it.
        View recycled = PinListFragment.getInstance().adapter.getView(0, null, list);
        // Removing REG2's logo before rebinding checks that a reused view drops the earlier row's
        // logo instead of keeping it.
        AppConfig.brokerImages.remove("REG2");
        PinListFragment.getInstance().adapter.getView(1, recycled, list);
        assertNull(((ImageView) recycled.findViewById(R.id.broker_logo)).getDrawable());
        String countdown = ((TextView) recycled.findViewById(R.id.tokenCountdown)).getText().toString();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An unchanged countdown two seconds later shows the timer started for position 0 no
        // longer updates a view rebound to position 1.
        assertEquals(countdown, ((TextView) recycled.findViewById(R.id.tokenCountdown)).getText().toString());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.pin_value2).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.showTokenBtn).getVisibility());

        // Edit mode shows the delete controls; delete asks for the app PIN (mode "D").
        main.findViewById(R.id.main_edit_btn).performClick();
        idle();
        // Row 1 is the second account, so names[1] is the one expected to go.
        View delete = list.getChildAt(1).findViewById(R.id.delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Activity lock = startNext(main);
        assertTrue(lock instanceof LanberelInputPasswordActivity);
        assertEquals(main.getString(R.string.input_pw_fordelete_nofingerprint),
                ((TextView) lock.findViewById(R.id.input_password_tips)).getText().toString());
        // A wrong PIN deletes nothing.
        typePin(lock, "135799");
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_input_password_wrong),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the wrong PIN both the error dialog and the saved account remain.
        assertTrue(db.exists(names[1]));
        // The right PIN: the main screen comes back without the account.
        typePin(lock, PIN);
        LanberelFragmentMainActivity back = (LanberelFragmentMainActivity) startNext(lock);
        assertFalse(db.exists(names[1]));
        assertTrue(db.exists(names[0]));
        assertEquals(1, ((ListView) back.findViewById(R.id.user_list)).getChildCount());
    }
}
