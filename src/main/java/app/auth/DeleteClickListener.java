package app.auth;

import android.content.Intent;
import android.view.View;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

/**
 * The delete control of a PIN list row: the account waits in userToBeDelete while the PIN screen
 * asks for the app PIN (mode "D"); the main screen it then opens with "delete_user" deletes it.
 */
public final class DeleteClickListener implements View.OnClickListener {
    public final UserListAdapter adapter;
    public final int kind;
    public final AccountRow row;

    public DeleteClickListener(UserListAdapter adapter, int kind, AccountRow row) {
        this.adapter = adapter;
        this.kind = kind;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        // Saved before the PIN screen opens, so the main screen's onResume can find the account
        // after the PIN is given.
        AppConfig.getInstance().setUserToBeDelete(row.userInfo);
        // The adapter's context is the activity (rows are inflated from the application context).
        adapter.getContext().startActivity(new Intent(adapter.getContext(), LanberelInputPasswordActivity.class));
    }
}
