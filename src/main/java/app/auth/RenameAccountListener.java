/*
 * Renames an account using the text typed into a dialog. Both paths do nothing when the name is
 * unchanged, and show an error toast when the new name already exists. Otherwise they read the old
 * account's secret, type and counter and write them under the new name, passing the old name
 * along. Mode 0 saves through AuthenticatorActivity.saveAccount and refreshes that list only on
 * success. Other modes hand the same values to PinListFragment.addAccount.
 */
package app.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.pchk.token.R;

public final class RenameAccountListener implements DialogInterface.OnClickListener {

    /**
     * 0 renames through AuthenticatorActivity, other values through PinListFragment; target must
     * match.
     */
    public final int mode;

    /**
     * Cast to AuthenticatorActivity or PinListFragment according to mode.
     */
    public final Object target;

    public final EditText editText;
    public final String oldName;
    public final Context context;

    public RenameAccountListener(Object target, EditText editText, String oldName, Context context, int mode) {
        this.mode = mode;
        this.target = target;
        this.editText = editText;
        this.oldName = oldName;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (this.mode) {
            case 0: {
                String newName = this.editText.getText().toString();
                String oldName = this.oldName;
                // The comparison is exact and case-sensitive: "Bank" to "bank" counts as a change
                // and goes on to the exists check. Empty text is not rejected here.
                if (!newName.equals(oldName)) {
                    AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) this.target;
                    // The clash check runs before any old data is read, so a taken name leaves
                    // both accounts untouched.
                    if (authenticatorActivity.accountDatabase.exists(newName)) {
                        Toast.makeText(this.context, R.string.error_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The secret, type and counter are read from the old name before the save, so
                    // they carry over to the new one.
                    String secret = authenticatorActivity.accountDatabase.getSecret(oldName);
                    AccountDatabase accountDatabase = authenticatorActivity.accountDatabase;
                    // The old name is passed along with its secret, type and counter so the record
                    // moves to the new name.
                    if (AuthenticatorActivity.saveAccount(authenticatorActivity, newName, secret, oldName, accountDatabase.getType(oldName), authenticatorActivity.accountDatabase.getCounter(oldName))) {
                        authenticatorActivity.refreshAccounts(true);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                String newName = this.editText.getText().toString();
                String oldName = this.oldName;
                if (!newName.equals(oldName)) {
                    PinListFragment pinListFragment = (PinListFragment) this.target;
                    if (pinListFragment.accountDatabase.exists(newName)) {
                        Toast.makeText(this.context, R.string.error_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String secret = pinListFragment.accountDatabase.getSecret(oldName);
                    AccountDatabase accountDatabase = pinListFragment.accountDatabase;
                    // Unlike mode 0, no refresh is made here, and addAccount's result is not
                    // checked.
                    pinListFragment.addAccount(newName, secret, oldName, accountDatabase.getType(oldName), pinListFragment.accountDatabase.getCounter(oldName));
                    return;
                }
                return;
            }
        }
    }
}
