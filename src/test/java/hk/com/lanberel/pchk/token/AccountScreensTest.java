/*
 * Drives the account list activity and the screens it starts through Robolectric, with accounts
 * seeded straight into the same account database the activities read. Each flow builds the next
 * activity from the intent the previous one started, as navigation would. Rows are read by
 * populating the ListView and joining a row's name and code texts. TOTP rows are matched against
 * every 30-second step from the test's start to the assertion, because the host clock keeps
 * running; HOTP and check-code values depend only on a counter, so they are compared exactly.
 */
package hk.com.lanberel.pchk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import app.auth.AccountDatabase;
import app.auth.AccountKey;
import app.auth.PasscodeGenerator;
import appcontext.AppContextHolder;
import hk.com.lanberel.LanberelAuthenticator.AddOtherAccountActivity;
import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.LanberelAuthenticator.CheckCodeActivity;
import hk.com.lanberel.LanberelAuthenticator.EnterKeyActivity;
import hk.com.lanberel.LanberelAuthenticator.SettingsActivity;

/** The older account screens: add by key, HOTP next code, check code, rename, delete, otpauth URI. */
public class AccountScreensTest extends AppTest {
    /** Base32 of the RFC 4226 / RFC 6238 test secret "12345678901234567890". */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /**
     * Set when JUnit builds the instance for each test method, so it is the earliest time step
     * that assertShowsTotp accepts.
     */
    private final long started = System.currentTimeMillis();

    @Test
    public void addAccountByKey() {
        AuthenticatorActivity list = accounts(null);
        list.findViewById(R.id.accounts_add).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddOtherAccountActivity.class.getName(), add.getComponent().getClassName());
        // AddOtherAccountActivity is set up only for the intent it starts at once; the test checks
        // nothing on its own screen.
        Intent enter = shadowOf(Robolectric.buildActivity(AddOtherAccountActivity.class, add).setup().get()).getNextStartedActivity();
        EnterKeyActivity page = Robolectric.buildActivity(EnterKeyActivity.class, enter).setup().get();
        page.accountNameEdit.setText("alice");
        // Eight characters are refused for length before any character check runs.
        page.keyValueEdit.setText("ABCDEFGH");
        page.nextButton.performClick();
        assertEquals(page.getString(R.string.enter_key_too_short), String.valueOf(page.keyValueEdit.getError()));
        // Sixteen characters pass the length check, but '8' is outside the Base32 alphabet A–Z and
        // 2–7, so the character error shows instead.
        page.keyValueEdit.setText("ABCDEFGHIJKLMNO8");
        page.nextButton.performClick();
        assertEquals(page.getString(R.string.enter_key_illegal_char), String.valueOf(page.keyValueEdit.getError()));
        // Neither refusal may move on to another screen.
        assertNull(shadowOf(page).getNextStartedActivity());

        // Lower case is accepted, so the key check ignores case.
        page.keyValueEdit.setText(SECRET.toLowerCase());
        page.nextButton.performClick();
        assertTrue(page.isFinishing());
        // The list is rebuilt from the intent that EnterKeyActivity started, and the new account
        // sits in row 0.
        assertShowsTotp("alice", accounts(shadowOf(page).getNextStartedActivity()), 0);
    }

    @Test
    public void hotpNextCodeAdvancesTheCounter() {
        // A counter-based account at counter 0 shows the empty-PIN text until its next-code button
        // is pressed.
        db().saveAccount("counter", SECRET, null, AccountKey.HOTP, 0);
        AuthenticatorActivity list = accounts(null);
        assertEquals("counter " + list.getString(R.string.empty_pin), rowText(list, 0));
        row(list, 0).findViewById(R.id.next_otp).performClick();
        // Runs the main looper 5 s ahead so that work the click posted, including the row update,
        // completes before the row is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The first press shows the code for counter 1, not counter 0, so the counter is advanced
        // before the code is made.
        assertEquals("counter 287082", rowText(list, 0));
        row(list, 0).findViewById(R.id.next_otp).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("counter 359152", rowText(list, 0));
        // The stored counter equals the number of presses.
        assertEquals(Integer.valueOf(2), db().getCounter("counter"));
    }

    @Test
    public void checkCodeShowsTheCounterZeroCode() {
        db().saveAccount("bob", SECRET, null, AccountKey.TOTP, 0);
        AuthenticatorActivity list = accounts(null);
        contextMenu(list, 0, R.string.accounts_check_code);
        Intent check = shadowOf(list).getNextStartedActivity();
        CheckCodeActivity activity = Robolectric.buildActivity(CheckCodeActivity.class, check).setup().get();
        // Even for a TOTP account, the check-code screen shows the counter-0 code of the secret.
        assertEquals("755224", activity.codeValueText.getText().toString());
        assertTrue(activity.checkCodeText.getText().toString().contains("bob"));
    }

    @Test
    public void renameRefusesAnExistingName() {
        db().saveAccount("a", SECRET, null, AccountKey.TOTP, 0);
        // A second account with a different secret gives "b" a row and a code of its own.
        db().saveAccount("b", "MFRGGZDFMZTWQ2LK", null, AccountKey.TOTP, 0);
        AuthenticatorActivity list = accounts(null);
        AlertDialog dialog = contextMenu(list, 0, R.string.accounts_rename);
        ((EditText) shadowOf(dialog).getView()).setText("b");
        ok(dialog);
        // Renaming to a name already in use is refused with a toast, and the secret under "a"
        // stays unchanged.
        assertEquals(list.getString(R.string.error_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(SECRET, db().getSecret("a"));

        dialog = contextMenu(list, 0, R.string.accounts_rename);
        ((EditText) shadowOf(dialog).getView()).setText("c");
        ok(dialog);
        // After a valid rename the old name is gone, and row 0 shows the new name with the same
        // secret's code.
        assertFalse(db().exists("a"));
        assertShowsTotp("c", list, 0);
        assertTrue(rowText(list, 1).startsWith("b "));
    }

    @Test
    public void deleteRemovesTheAccount() {
        // A name with an apostrophe checks that the delete matches names that contain quotes.
        db().saveAccount("O'Brien", SECRET, null, AccountKey.TOTP, 0);
        db().saveAccount("other", SECRET, null, AccountKey.TOTP, 0);
        AuthenticatorActivity list = accounts(null);
        ok(contextMenu(list, 0, R.string.accounts_delete));
        assertFalse(db().exists("O'Brien"));
        // The adapter shrinks at once, without the list being rebuilt.
        assertEquals(1, list.listView.getAdapter().getCount());
        assertShowsTotp("other", list, 0);
    }

    @Test
    public void otpauthUriAsksToSaveTheAccount() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/carol?secret=" + SECRET));
        // The manifest routes a VIEW of an otpauth URI to the account list.
        assertEquals(AuthenticatorActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AuthenticatorActivity list = accounts(view);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The save prompt's message is the account name taken from the URI path, with nothing
        // else.
        assertEquals("carol", shadowOf(dialog).getMessage().toString());
        ok(dialog);
        assertShowsTotp("carol", list, 0);
    }

    @Test
    public void actionBarMenuOpensTheTimeCorrectionSetting() {
        AuthenticatorActivity list = accounts(null);
        assertTrue(list.getActionBar().isShowing());
        // The menu's one item (id 0), picked as the bar's overflow picks it.
        assertTrue(list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Accounts saved here appear in any list activity built afterwards.
     */
    private static AccountDatabase db() {
        return AppContextHolder.getAccountDb();
    }

    /**
     * A null intent lets Robolectric use its default intent, which is the plain start of the list.
     */
    private static AuthenticatorActivity accounts(Intent intent) {
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private static void ok(AlertDialog dialog) {
        // After the click, idle() waits for the app's worker threads and then runs the looper, so
        // the dialog's effects are done before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The row shows the name and a TOTP code of a step since the test began (the host's clock runs on). */
    private void assertShowsTotp(String name, AuthenticatorActivity activity, int position) {
        // Every step from the start to now, inclusive: with started at 59,999 ms (step 1) and now
        // at 60,001 ms (step 2), both steps' codes are accepted.
        List<String> rows = new ArrayList<>();
        for (long step = started / 30000; step <= System.currentTimeMillis() / 30000; step++) {
            // PasscodeGenerator takes the raw secret bytes, while the accounts store the Base32
            // text of the same secret.
            rows.add(name + " " + PasscodeGenerator.generate("12345678901234567890".getBytes(), step, 6));
        }
        String row = rowText(activity, position);
        // The row text becomes the failure message, so a mismatch shows what was displayed.
        assertTrue(row, rows.contains(row));
    }

    private static View row(AuthenticatorActivity activity, int position) {
        // Lays out the adapter's items as children; without this, getChildAt can return null
        // because the ListView has never been laid out.
        shadowOf(activity.listView).populateItems();
        return activity.listView.getChildAt(position);
    }

    /** The account name and the code shown in a row. */
    private static String rowText(AuthenticatorActivity activity, int position) {
        View row = row(activity, position);
        // Each call repopulates the list, so the text reflects the adapter's current data.
        return ((TextView) row.findViewById(R.id.current_user)).getText() + " "
                + ((TextView) row.findViewById(R.id.pin_value)).getText();
    }

    /** Long-presses a row and picks the context menu item; returns the latest dialog after it. */
    private static AlertDialog contextMenu(AuthenticatorActivity activity, int position, int title) {
        // The long press must be consumed; the context menu then appears as an alert dialog with a
        // list of item titles.
        assertTrue(row(activity, position).performLongClick());
        idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their title text, compared through String.valueOf of each
            // adapter item.
            if (activity.getString(title).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                // The dialog the item opened, such as rename or delete; for an item that opens no
                // dialog, this can be the menu's own dialog, and the caller ignores it.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // No item had that title.
        throw new AssertionError("No menu item " + activity.getString(title));
    }
}
