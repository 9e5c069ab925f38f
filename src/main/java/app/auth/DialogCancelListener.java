package app.auth;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import config.AppConfig;

/**
 * Both branches clear the dialogShowing flag so another dialog can be shown after cancellation;
 * the default branch also reads a mode value that is not used.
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
                int mode = LanberelInputPasswordActivity.DEFAULT_MODE;
                AppConfig.dialogShowing = false;
                return;
        }
    }
}
