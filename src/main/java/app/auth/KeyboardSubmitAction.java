/*
 * Runnable bound to a keyboard view, whose id decides what submitting does. Id 0 asks whether to
 * enable fingerprint use, handing itself to DisclaimerDialogListener. Other ids check the entry
 * against the stored password. A mismatch resets input, shows an error and clears the field. A
 * match opens the main fragment activity, plainly for id 1 and with the "delete_user" action for
 * other ids.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelKeyboardView;
import hk.com.lanberel.pchk.token.R;

public final class KeyboardSubmitAction implements Runnable {
    public final int id;
    public final LanberelKeyboardView keyboard;

    public KeyboardSubmitAction(LanberelKeyboardView keyboard, int id) {
        this.id = id;
        this.keyboard = keyboard;
    }

    @Override
    public void run() {
        String enteredPin;
        switch (id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(keyboard.getContext());
                builder.setTitle(keyboard.getResources().getString(R.string.message_set_finger_print_title));
                builder.setMessage(keyboard.getResources().getString(R.string.message_set_finger_print));
                // Not cancelable, so Back or an outside touch cannot close it without a choice.
                builder.setCancelable(false);
                // The enable label is on the negative button and cancel on the positive, so
                // listener id 0, which stores true, belongs to the negative one.
                builder.setNegativeButton(R.string.alert_ok_enable, new DisclaimerDialogListener(this, 0));
                builder.setPositiveButton(R.string.alert_cancel_title, new DisclaimerDialogListener(this, 1));
                builder.show();
                break;

            case 1:
                enteredPin = keyboard.getInputText();
                // A whole, exact string match against the value saved under passwordKey.
                if (!AppConfig.getInstance().readString(keyboard.getContext(), AppConfig.passwordKey).equals(enteredPin)) {
                    AppConfig.getInstance().resetInput(keyboard.getContext());
                    AppConfig.getInstance().showMessage(keyboard.getContext(), keyboard.getResources().getString(R.string.error_input_password_wrong));
                    keyboard.passwordField.setText(null);
                } else {

                    ((Activity) this.keyboard.getContext()).finish();

                    // The keyboard's activity was finished just before, so Back from the main
                    // screen does not return to it.
                    final Intent intent = new Intent(keyboard.getContext(), LanberelFragmentMainActivity.class);
                    keyboard.getContext().startActivity(intent);
                    AppConfig.getInstance().resetInput(this.keyboard.getContext());
                    keyboard.passwordField.setText(null);
                }
                break;
            default:
                enteredPin = keyboard.getInputText();
                if (!AppConfig.getInstance().readString(keyboard.getContext(), AppConfig.passwordKey).equals(enteredPin)) {
                    AppConfig.getInstance().resetInput(keyboard.getContext());
                    AppConfig.getInstance().showMessage(keyboard.getContext(), keyboard.getResources().getString(R.string.error_input_password_wrong));
                    keyboard.passwordField.setText(null);
                } else {

                    final Intent intent = new Intent(keyboard.getContext(), LanberelFragmentMainActivity.class);
                    // Here the keyboard's activity stays open, and the action string tells the
                    // main activity which request this is.
                    intent.setAction("delete_user");
                    keyboard.getContext().startActivity(intent);
                    AppConfig.getInstance().resetInput(this.keyboard.getContext());
                    keyboard.passwordField.setText(null);
                }
                break;
        }

    }
}
