/*
 * Handles a button press in a confirmation dialog, picking one of three actions by mode. Mode 0
 * deletes an account row and refreshes the AuthenticatorActivity list. Mode 1 saves an
 * AccountRecord through AuthenticatorActivity.saveAccount. Any other mode deletes a row and
 * refreshes a PinListFragment list. The target and payload are stored untyped and cast per mode,
 * so the caller must pair each mode with the matching target and a String name or AccountRecord
 * payload, or the click throws ClassCastException.
 */
package app.auth;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

import java.io.Serializable;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    /**
     * Holds an AuthenticatorActivity for modes 0 and 1, and a PinListFragment for any other mode.
     */
    public final Object target;
    public final Serializable serializable;

    public DialogClickListener(Object target, Serializable serializable, int mode) {
        this.mode = mode;
        this.target = target;
        this.serializable = serializable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Serializable serializable = this.serializable;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                AuthenticatorActivity authenticatorActivity = (AuthenticatorActivity) target;
                AccountDatabase accountDatabase = authenticatorActivity.accountDatabase;
                String str = (String) serializable;
                String whereClause = AccountDatabase.whereClause(str);
                // The row is deleted before the refresh, so the refreshed list no longer shows it.
                accountDatabase.db.delete("accounts", whereClause, null);
                authenticatorActivity.refreshAccounts(true);
                return;
            case 1:
                AccountRecord accountRecord = (AccountRecord) serializable;
                String name = accountRecord.name;
                AuthenticatorActivity activity = (AuthenticatorActivity) target;
                // The old-name argument is null, and the list is refreshed only when saveAccount
                // reports success.
                if (AuthenticatorActivity.saveAccount(activity, name, accountRecord.secret, null, accountRecord.type, accountRecord.counter)) {
                    activity.refreshAccounts(true);
                    return;
                }
                return;
            default:
                // Every mode other than 0 and 1 lands here, not just 2.
                PinListFragment pinListFragment = (PinListFragment) target;
                AccountDatabase accountDatabase2 = pinListFragment.accountDatabase;
                String str3 = (String) serializable;
                String whereClause2 = AccountDatabase.whereClause(str3);
                accountDatabase2.db.delete("accounts", whereClause2, null);
                pinListFragment.refreshList(true);
                return;
        }
    }
}
