/*
 * Shows the saved accounts and their codes. onCreate loads the names from the shared account
 * database and builds the list; if the screen was opened by an otpauth URI, it also shows the
 * save-key dialog once. Between onStart and onStop a CountdownTicker reports the time left in the
 * step through onTick, which moves the row indicators, and through onFinish, which computes the
 * codes again. The accounts array is shared by refreshAccounts, generateOtp, the adapter and the
 * context menu. A menu position is therefore the index of the account in that array.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.auth.AccountDatabase;
import app.auth.AccountEntry;
import app.auth.AccountKey;
import app.auth.AccountRecord;
import app.auth.AuthenticatorButtonListener;
import app.auth.CountdownListener;
import app.auth.CountdownTicker;
import app.auth.DialogClickListener;
import app.auth.DialogDismissListener;
import app.auth.OtpGenerationException;
import app.auth.RenameAccountListener;
import app.auth.TimeCorrectionPrefs;
import app.auth.TimeStep;
import app.auth.UserListAdapter;
import appcontext.AppContextHolder;
import hk.com.lanberel.LanberelAuthenticator.testability.TestableActivity;
import hk.com.lanberel.pchk.token.R;

import java.util.ArrayList;

/**
 * The saved accounts with their current codes: TOTP codes follow the 30 s step (with the countdown),
 * HOTP codes advance on request. A long press offers check code, rename and delete; an otpauth URI
 * that opens the screen asks whether to save its account.
 */
public class AuthenticatorActivity extends TestableActivity implements CountdownListener {
    public static final String TAG = "AuthenticatorActivity";
    /**
     * Passed to showDialog. onCreateDialog builds the save-key dialog whatever id it gets, and
     * hands the id to the dismiss listener.
     */
    public static final int SAVE_KEY_DIALOG = 1;

    /**
     * Starts empty, so the first refresh sees a size change. After that it holds one entry per
     * saved name, in loadAccounts order, and it is the same array the adapter draws.
     */
    public AccountEntry[] accounts = new AccountEntry[0];
    public UserListAdapter accountAdapter;
    public AccountDatabase accountDatabase;
    /** Fraction of the TOTP step left, drawn by the countdown indicators. */
    public double phase = 1.0;
    /**
     * Set just before the save-key dialog is shown from onCreate.
     */
    public boolean dialogShowing;
    public ListView listView;
    /**
     * Used for two things: computing TOTP codes in nextCode, and turning the ticker's milliseconds
     * into phase.
     */
    public final TimeStep timeStep = new TimeStep(30);
    public TimeCorrectionPrefs timeCorrection;
    public CountdownTicker ticker;

    /** Saves (or, with oldName, renames) an account; false when there is no secret. */
    public static boolean saveAccount(Context context, String name, String secret, String oldName, AccountKey type, Integer counter) {
        // Only null is refused here, so an empty string is still saved.
        if (secret == null) {
            Toast.makeText(context, R.string.accounts_empty_secret, Toast.LENGTH_LONG).show();
            return false;
        }
        AppContextHolder.getAccountDb().saveAccount(name, secret, oldName, type, counter);
        Toast.makeText(context, R.string.accounts_saved, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Same behaviour as saveAccount, including both toasts and the result.
     */
    public static boolean saveSecret(Context context, String name, String secret, String oldName, AccountKey type, Integer counter) {
        return saveAccount(context, name, secret, oldName, type, counter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticator);
        accountDatabase = AppContextHolder.getAccountDb();
        timeCorrection = new TimeCorrectionPrefs(this);
        listView = (ListView) findViewById(R.id.accounts_list);
        // A long press on a row opens onCreateContextMenu for that row.
        registerForContextMenu(listView);
        findViewById(R.id.accounts_how_it_works).setOnClickListener(new AuthenticatorButtonListener(this, 0));
        findViewById(R.id.accounts_add).setOnClickListener(new AuthenticatorButtonListener(this, 1));
        // true forces the adapter to be built, even though the list size alone might not have
        // changed.
        refreshAccounts(true);
        Uri uri = getIntent().getData();
        // The framework restores managed dialogs when the activity is recreated. Checking
        // savedInstanceState keeps the dialog from being opened a second time.
        if (savedInstanceState == null && uri != null && "otpauth".equals(uri.getScheme())) {
            dialogShowing = true;
            showDialog(SAVE_KEY_DIALOG);
        }
    }

    /** The save-key dialog for the otpauth URI that opened the screen. */
    @Override
    public Dialog onCreateDialog(int id) {
        Uri uri = getIntent().getData();
        String counter = uri.getQueryParameter("counter");
        AccountRecord record = new AccountRecord(uri.getPath().substring(1), uri.getQueryParameter("secret"),
                "hotp".equals(uri.getAuthority()) ? AccountKey.HOTP : AccountKey.TOTP,
                counter == null ? 0 : Integer.valueOf(counter));
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.accounts_save_key)
                .setMessage(record.name)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, record, 1))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogDismissListener(this, id));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new ticker is made on each start. The one from the last start was only flagged as
        // stopped, so it is never reused.
        ticker = new CountdownTicker(timeStep, timeCorrection);
        ticker.mListener = this;
        // post queues the ticker on its own handler, so the first tick does not run inside
        // onStart.
        ticker.mHandler.post(ticker);
    }

    @Override
    public void onStop() {
        ticker.mStopped = true;
        super.onStop();
    }

    @Override
    public void onTick(long millis) {
        // Example: 12000 ms left of a 30 s step gives 12000 / 30000.0 = 0.4.
        phase = millis / (timeStep.getTimeStep() * 1000.0);
        // Only row views that are currently children of the list are updated. Rows without a
        // countdown_icon view are skipped.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View indicator = listView.getChildAt(i).findViewById(R.id.countdown_icon);
            if (indicator != null) {
                ((CountdownIndicator) indicator).setPhase(phase);
            }
        }
    }

    /** A new TOTP step has begun: the codes are computed again. */
    @Override
    public void onFinish() {
        // false keeps the current adapter and entries unless the number of accounts has changed.
        refreshAccounts(false);
    }

    /** Reloads the account names; the rows are rebuilt when accounts were added, renamed or deleted. */
    public void refreshAccounts(boolean modified) {
        ArrayList<String> names = new ArrayList<>();
        accountDatabase.loadAccounts(names);
        // When the count is unchanged and modified is false, the old entries are reused, so HOTP
        // codes that are already shown stay on screen. A rename keeps the count the same, which is
        // why a caller has to pass true. A fresh array holds only nulls, and generateOtp fills it.
        if (modified || names.size() != accounts.length) {
            accounts = new AccountEntry[names.size()];
            accountAdapter = new UserListAdapter(this, this, accounts);
            listView.setAdapter(accountAdapter);
        }
        // If one account fails, the error is logged and the others are still computed. That row
        // keeps its previous code, or the placeholder.
        for (int i = 0; i < accounts.length; i++) {
            try {
                generateOtp(names.get(i), i, false);
            } catch (OtpGenerationException e) {
                Log.e(TAG, "No code for " + names.get(i), e);
            }
        }
        // The adapter is told only once, after every entry has been updated.
        accountAdapter.notifyDataSetChanged();
    }

    /**
     * Fills row position for the account. TOTP codes are always computed; an HOTP code only when
     * computeHotp is set, and then its counter is advanced first.
     */
    public void generateOtp(String name, int position, boolean computeHotp) throws OtpGenerationException {
        AccountEntry entry = accounts[position];
        // The first time a position is filled, the row gets the empty-PIN text. An HOTP row shows
        // that text until a code is requested for it.
        if (entry == null) {
            entry = new AccountEntry();
            entry.code = getString(R.string.empty_pin);
            entry.otpShown = true;
            accounts[position] = entry;
        }
        entry.name = name;
        // The type is read again on every call, because a reused position may now hold a different
        // account.
        entry.hotp = accountDatabase.getType(name) == AccountKey.HOTP;
        // Periodic refreshes pass false. This keeps nextCode from being called, so the HOTP
        // counter does not move every 30 s.
        if (entry.hotp && !computeHotp) {
            return;
        }
        try {
            // Any failure is wrapped in one exception type. On failure entry.code is left
            // unchanged and otpShown is not set again.
            entry.code = accountDatabase.nextCode(name, timeStep, timeCorrection);
        } catch (Exception e) {
            throw new OtpGenerationException(e);
        }
        entry.otpShown = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The position indexes the accounts array, which is the array the adapter was built on.
        menu.setHeaderTitle(accounts[((AdapterView.AdapterContextMenuInfo) menuInfo).position].name);
        // Item ids 1, 2 and 3 must match the cases in onContextItemSelected.
        menu.add(0, 1, 0, R.string.accounts_check_code);
        menu.add(0, 2, 0, R.string.accounts_rename);
        menu.add(0, 3, 0, R.string.accounts_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String name = accounts[((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position].name;
        switch (item.getItemId()) {
            case 1:
                // The account is passed by name under the extra "user".
                startActivity(new Intent(this, CheckCodeActivity.class).putExtra("user", name));
                return true;
            case 2:
                EditText edit = new EditText(this);
                edit.setText(name);
                // The field starts with the current name, and the listener is also given the old
                // name for the rename.
                new AlertDialog.Builder(this).setTitle(R.string.accounts_rename).setView(edit)
                        .setPositiveButton(android.R.string.ok, new RenameAccountListener(this, edit, name, this, 0))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            case 3:
                new AlertDialog.Builder(this).setTitle(R.string.accounts_delete).setMessage(name)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this, name, 0))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            default:
                // Ids not added in onCreateContextMenu go to the default handling.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item carries its own intent, so selecting it starts SettingsActivity without an
        // onOptionsItemSelected override.
        menu.add(R.string.accounts_settings)
                .setIntent(new Intent(this, SettingsActivity.class));
        return true;
    }
}
