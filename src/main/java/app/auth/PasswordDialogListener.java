package app.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

public final class PasswordDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 re-inits the views, 1 and 2 close the activity, other values open the download link.
     */
    public final int i;
    public final LanberelInputPasswordActivity activity;

    public PasswordDialogListener(LanberelInputPasswordActivity lanberelInputPasswordActivity, int i) {
        this.i = i;
        this.activity = lanberelInputPasswordActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        LanberelInputPasswordActivity activity = this.activity;
        switch (i) {
            case 0:
                int i = LanberelInputPasswordActivity.DEFAULT_MODE;
                activity.initViews();
                break;
            case 1:
                activity.finish();
                break;
            case 2:
                activity.finish();
                break;
            default:
                // downloadLink must be set before this mode is used; it is parsed as the url to
                // view.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(activity.downloadLink)));
                break;
        }
    }
}
