package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

/**
 * The disclaimer's "agree" button: saves the new PIN and opens the main
 * screen with the first-start tutorial.
 */
public final class PasswordButtonListener implements View.OnClickListener {
    public final Activity activity;
    public final String pwd;

    public PasswordButtonListener(Activity activity, int kind, String pwd) {
        this.activity = activity;
        this.pwd = pwd;
    }

    @Override
    public void onClick(View view) {
        // The new PIN is saved only here.
        AppConfig.putValue(activity, AppConfig.passwordKey, pwd);
        Intent intent = new Intent(activity, LanberelFragmentMainActivity.class);
        intent.putExtra("ShowTuto", "Y");
        activity.startActivity(intent);
        // Finished so that Back does not return to the disclaimer.
        activity.finish();
    }
}
