package app.auth;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

import java.io.Serializable;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the action: 0 deletes an account from AuthenticatorActivity, 1 re-saves an
     * AccountRecord, other values delete from PinListFragment.
     */
    public final int i;

    /**
     * Its type must match the mode: AuthenticatorActivity for 0 and 1, PinListFragment otherwise,
     * else the cast throws ClassCastException.
     */
    public final Object field;
    public final Serializable serializable;

    public DialogClickListener(Object obj, Serializable serializable, int i) {
        this.i = i;
        this.field = obj;
        this.serializable = serializable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Serializable serializable = this.serializable;
        Object obj = this.field;
        switch (this.i) {
            case 0:
                AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) obj;
                AccountDatabase accountDatabase = authenticatorActivity.accountDatabase;
                String str = (String) serializable;
                if (accountDatabase == null) {
                    throw null;
                } else {
                    // The account name in serializable selects the row to remove from the accounts
                    // table.
                    String whereClause = AccountDatabase.whereClause(str);
                    accountDatabase.db.delete("accounts", whereClause, null);
                    authenticatorActivity.refreshAccounts(true);
                    return;
                }
            case 1:
                AccountRecord accountRecord = (AccountRecord) serializable;
                String name = accountRecord.name;
                String str2 = AuthenticatorActivity.TAG;
                AuthenticatorActivity authenticatorActivity2 = (AuthenticatorActivity) obj;
                authenticatorActivity2.getClass();
                // The list is refreshed only when the save reports success.
                if (AuthenticatorActivity.saveAccount(authenticatorActivity2, name, accountRecord.secret, null, accountRecord.type, accountRecord.counter)) {
                    authenticatorActivity2.refreshAccounts(true);
                    return;
                }
                return;
            default:
                PinListFragment pinListFragment = (PinListFragment) obj;
                AccountDatabase accountDatabase2 = pinListFragment.accountDatabase;
                String str3 = (String) serializable;
                if (accountDatabase2 == null) {
                    throw null;
                } else {
                    String whereClause2 = AccountDatabase.whereClause(str3);
                    accountDatabase2.db.delete("accounts", whereClause2, null);
                    // Refreshing after the delete keeps the fragment's list in step with the
                    // database.
                    pinListFragment.refreshList(true);
                    return;
                }
        }
    }
}
