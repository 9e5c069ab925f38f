package helper;

import android.content.DialogInterface;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

/**
 * "Yes" of the swap dialog: answers the calling app's request with the
 * account's current PIN, result code "0".
 */
public final class SwapConfirmListener implements DialogInterface.OnClickListener {
    public final String srcApp, returnAction, userCode, hashedPin, time;

    public SwapConfirmListener(String srcApp, String returnAction, String activity, String userCode, String hashedPin, String time, int kind) {
        this.srcApp = srcApp;
        this.returnAction = returnAction;
        this.userCode = userCode;
        this.hashedPin = hashedPin;
        this.time = time;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Result "0" carries the hashedPin given to the constructor. The PIN is not computed again
        // on Yes, so it is the one current when the dialog was built.
        LanberelInputPasswordActivity.sendResultToApp(srcApp, "0", returnAction, userCode, hashedPin, time);
    }
}
