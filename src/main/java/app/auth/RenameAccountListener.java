package app.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.pchk.token.R;

public final class RenameAccountListener implements DialogInterface.OnClickListener {

    /**
     * 0 renames through AuthenticatorActivity, other values through PinListFragment; field must
     * match.
     */
    public final int i;

    public final Object field;

    public final EditText editText;
    public final String string;
    public final Context context;

    public RenameAccountListener(Object obj, EditText editText, String string, Context aContext, int i) {
        this.i = i;
        this.field = obj;
        this.editText = editText;
        this.string = string;
        this.context = aContext;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        switch (this.i) {
            case 0:
                // The entered text is not trimmed, so names differing only in spaces count as new.
                String trim = this.editText.getText().toString();
                String str = this.string;
                // An unchanged name does nothing; a name already in the database shows an error
                // and stops.
                if (!trim.equals(str)) {
                    AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) this.field;
                    if (authenticatorActivity.accountDatabase.exists(trim)) {
                        Toast.makeText(this.context, R.string.error_exists, 1).show();
                        return;
                    }
                    String token = authenticatorActivity.accountDatabase.getSecret(str);
                    AccountDatabase accountDatabase = authenticatorActivity.accountDatabase;
                    String str2 = this.string;
                    // The old name is passed along with its token, bic and device id so the record
                    // moves to the new name.
                    if (AuthenticatorActivity.saveAccount(authenticatorActivity, trim, token, str2, accountDatabase.getType(str2), authenticatorActivity.accountDatabase.getCounter(str))) {
                        authenticatorActivity.refreshAccounts(true);
                        return;
                    }
                    return;
                }
                return;
            default:
                String trim2 = this.editText.getText().toString();
                String str3 = this.string;
                if (!trim2.equals(str3)) {
                    PinListFragment pinListFragment = (PinListFragment) this.field;
                    if (pinListFragment.accountDatabase.exists(trim2)) {
                        Toast.makeText(this.context, R.string.error_exists, 1).show();
                        return;
                    }
                    PinListFragment pinListFragment2 = (PinListFragment) this.field;
                    String token2 = pinListFragment2.accountDatabase.getSecret(str3);
                    AccountDatabase accountDatabase2 = pinListFragment.accountDatabase;
                    String str4 = this.string;
                    // The fragment's addAccount gets the same values as the activity path, with
                    // the old name as third argument.
                    pinListFragment2.addAccount(trim2, token2, str4, accountDatabase2.getType(str4), pinListFragment.accountDatabase.getCounter(str3));
                    return;
                }
                return;
        }
    }
}
