package helper;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

/**
 * "No" of the swap dialog: answers the calling app's request as declined, result code "1" and no
 * PIN.
 */
public final class SwapCancelListener implements DialogInterface.OnClickListener {
    public final String srcApp, returnAction, userCode, time;

    /**
     * Only srcApp, returnAction, userCode and time are kept, so the reply can never carry a PIN.
     */
    public SwapCancelListener(String srcApp, String returnAction, String activity, String userCode, String hashedPin, String time) {
        this.srcApp = srcApp;
        this.returnAction = returnAction;
        this.userCode = userCode;
        this.time = time;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Result "1" with an empty PIN means declined. userCode and time are passed back as
        // received.
        LanberelInputPasswordActivity.sendResultToApp(srcApp, "1", returnAction, userCode, "", time);
    }
}
