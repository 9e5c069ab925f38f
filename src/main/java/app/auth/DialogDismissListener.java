/*
 * When a dialog is dismissed, removes it from the activity by its ID and clears the activity's
 * dialogShowing flag.
 */
package app.auth;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	public final AuthenticatorActivity activity;
	public final int dialogId;

	public DialogDismissListener(AuthenticatorActivity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// removeDialog drops the managed dialog for this ID, so a later show builds it anew.
		activity.removeDialog(dialogId);
		activity.dialogShowing = false;// 对话框已关闭
	}
}
