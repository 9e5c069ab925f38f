package app.auth;

import android.app.Dialog;
import android.view.View;

/**
 * The close button of the help and tutorial dialogs: it dismisses the dialog.
 */
public final class DialogCloseListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogCloseListener(Dialog dialog, int kind) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Only dismissed; the dialog is not recreated, so a new dialog must be built to show it
        // again.
        dialog.dismiss();
    }
}
