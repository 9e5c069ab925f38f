/*
 * Button handler for the fingerprint dialog built by KeyboardSubmitAction, reaching the keyboard
 * view through that action. Whichever button is pressed, it records the fingerprint choice and
 * opens the disclaimer activity with the keyboard's text as the "pwd" extra. It then resets the
 * stored input and clears the password field.
 */
package app.auth;

import android.content.DialogInterface;
import android.content.Intent;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelDisclaimerActivity;

public final class DisclaimerDialogListener implements DialogInterface.OnClickListener {
    public final int id;
    public final KeyboardSubmitAction action;

    public DisclaimerDialogListener(KeyboardSubmitAction action, int id) {
        this.id = id;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the stored flag differs between branches: id 0, the button labelled
        // alert_ok_enable, stores true, and every other id stores false.
        switch (id) {
            case 0:
                AppConfig.getInstance().setFingerprintEnabled(this.action.keyboard.getContext(), true);

                Intent intent1 = new Intent(this.action.keyboard.getContext(), LanberelDisclaimerActivity.class);
                // The extra is read here, before the reset and clearing that follow this launch.
                intent1.putExtra("pwd", this.action.keyboard.getInputText());
                this.action.keyboard.getContext().startActivity(intent1);
                AppConfig.getInstance().resetInput(this.action.keyboard.getContext());
                this.action.keyboard.passwordField.setText(null);
                break;

            default:
                AppConfig.getInstance().setFingerprintEnabled(this.action.keyboard.getContext(), false);

                Intent intent2 = new Intent(this.action.keyboard.getContext(), LanberelDisclaimerActivity.class);
                intent2.putExtra("pwd", this.action.keyboard.getInputText());
                this.action.keyboard.getContext().startActivity(intent2);
                AppConfig.getInstance().resetInput(this.action.keyboard.getContext());
                this.action.keyboard.passwordField.setText(null);
                break;
        }

    }
}
