/*
 * Reacts to buttons in dialogs of the password screen by mode. Mode 0 rebuilds the screen through
 * initViews, and modes 1 and 2 both close the activity. Any other mode opens the activity's
 * download link in whatever app handles ACTION_VIEW for it.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

public final class PasswordDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final LanberelInputPasswordActivity activity;

    public PasswordDialogListener(LanberelInputPasswordActivity lanberelInputPasswordActivity, int mode) {
        this.mode = mode;
        this.activity = lanberelInputPasswordActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        LanberelInputPasswordActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.initViews();
                break;
            case 1:
                activity.finish();
                break;
            case 2:
                activity.finish();
                break;
            default:
                // This method catches nothing, so an exception from parsing the link or starting
                // the viewer propagates to the caller.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.downloadLink)));
                break;
        }
    }
}
