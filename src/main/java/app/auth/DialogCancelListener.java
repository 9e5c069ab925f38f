package app.auth;

import android.content.DialogInterface;

import config.AppConfig;

/**
 * Both branches clear the dialogShowing flag so another dialog can be shown after cancellation;
 * the action makes no difference.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int action;

    public DialogCancelListener(int action) {
        this.action = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                AppConfig.dialogShowing = false;
                return;
            default:
                AppConfig.dialogShowing = false;
                return;
        }
    }
}
