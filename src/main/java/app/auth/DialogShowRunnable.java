/*
 * Builds and shows an alert dialog from a stored builder when run, so showing can be posted for
 * later. Actions 0 and 1 show it as built; any other action makes it non-cancellable first.
 */
package app.auth;

import android.app.AlertDialog;

public final class DialogShowRunnable implements Runnable {
    public final int action;
    public final AlertDialog.Builder builder;

    public DialogShowRunnable(AlertDialog.Builder builder, int action) {
        this.action = action;
        this.builder = builder;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
            case 1:
                this.builder.create().show();
                return;
            default:
                AlertDialog dialog = this.builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return;
        }
    }
}
