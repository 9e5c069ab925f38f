package app.auth;

import android.content.Intent;
import android.view.View;

import hk.com.lanberel.LanberelAuthenticator.AddOtherAccountActivity;
import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.LanberelAuthenticator.howitworks.IntroEnterPasswordActivity;

/**
 * Click listener used by the {@link AuthenticatorActivity}. Depending on the mode it opens
 * the intro password screen or the screen for adding another account.
 */
public final class AuthenticatorButtonListener implements View.OnClickListener {

    /**
     * 0 opens the intro password screen; any other value opens the add-account screen.
     */
    public final int mode;
    public final AuthenticatorActivity activity;

    public AuthenticatorButtonListener(AuthenticatorActivity authenticatorActivity, int mode) {
        this.mode = mode;
        this.activity = authenticatorActivity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                // Both branches only start a new activity; the current one stays on the back
                // stack.
                Intent intent = new Intent(activity, IntroEnterPasswordActivity.class);
                activity.startActivity(intent);
                break;
            default:
                Intent intent1 = new Intent(activity, AddOtherAccountActivity.class);
                activity.startActivity(intent1);
        }
    }
}
