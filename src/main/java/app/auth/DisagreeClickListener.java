package app.auth;

import android.app.Activity;
import android.view.View;

/**
 * The disclaimer's "disagree" button: leaves the app with the new PIN
 * unsaved.
 */
public final class DisagreeClickListener implements View.OnClickListener {
    public final Activity activity;

    public DisagreeClickListener(int kind, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Closes this activity and those below it in its task. The new PIN is written only by the
        // agree button.
        activity.finishAffinity();
    }
}
