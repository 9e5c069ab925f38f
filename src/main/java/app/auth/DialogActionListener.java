/*
 * Handles a dialog click by the action code given at construction. Action 0 shows progress and
 * posts a download retry task. Actions 1 and 2 copy the chosen option from AppConfig's option
 * arrays into a settings text view and, unless the matching skip flag is set, click that setting's
 * button. Action 3 puts a caption on the info fragment's choice button. Any other action finishes
 * the activity, brings the home screen forward with a MAIN home intent, cancels the idle timer and
 * sets AppConfig.exitRequested.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import config.AppConfig;

/**
 * The target's type depends on the action: a registration view, an SettingClickListener, a
 * UobsInfoFragment, or a Context for the default case.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Cast in onClick to the type the action needs; a mismatched type throws ClassCastException at
     * that cast.
     */
    public final Object target;
    public final int action;

    public DialogActionListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                LanberelRegistrationView lanberelRegistrationView = (LanberelRegistrationView) this.target;
                AppConfig.getInstance().showProgress(lanberelRegistrationView.getContext());
                AppConfig.getInstance();
                // The retry task gets this listener and runs 200 ms after the progress indicator
                // is shown.
                AppConfig.postDelayed(new DownloadRetryTask(13, this), 200L);
                return;
            case 1:
                SettingClickListener webTimeoutListener = (SettingClickListener) this.target;
                // which is the tapped item's index; only 0 to 2 change the text, and any other
                // index leaves it as is but still reaches the confirm step.
                if (which == 0) {
                    webTimeoutListener.settingView.webTimeoutView.setText("" + AppConfig.timeOptions[0]);
                } else if (which == 1) {
                    webTimeoutListener.settingView.webTimeoutView.setText("" + AppConfig.timeOptions[1]);
                } else if (which == 2) {
                    webTimeoutListener.settingView.webTimeoutView.setText("" + AppConfig.timeOptions[2]);
                }
                // Unless secondary confirmation is skipped, the web timeout button's own click
                // handler runs as if it were tapped.
                if (!AppConfig.skipSecondaryConfirm) {
                    webTimeoutListener.settingView.webTimeoutButton.performClick();
                    return;
                }
                return;
            case 2:
                SettingClickListener idleTimeoutListener = (SettingClickListener) this.target;
                // Indexes 0 to 7 map to the same position in primaryOptions; any other index
                // leaves the text unchanged.
                switch (which) {
                    case 0:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[0]);
                        break;
                    case 1:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[1]);
                        break;
                    case 2:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[2]);
                        break;
                    case 3:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[3]);
                        break;
                    case 4:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[4]);
                        break;
                    case 5:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[5]);
                        break;
                    case 6:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[6]);
                        break;
                    case 7:
                        idleTimeoutListener.settingView.idleTimeoutView.setText("" + AppConfig.primaryOptions[7]);
                        break;
                }
                if (!AppConfig.skipPrimaryConfirm) {
                    idleTimeoutListener.settingView.idleTimeoutButton.performClick();
                    return;
                }
                return;
            case 3:
                UobsInfoFragment uobsInfoFragment = (UobsInfoFragment) this.target;
                // Index 1 shows the second caption; 0 and every other index fall back to the
                // first.
                if (which == 0) {
                    uobsInfoFragment.uobsChoiceList.setText(uobsInfoFragment.captions[0]);
                } else if (which == 1) {
                    uobsInfoFragment.uobsChoiceList.setText(uobsInfoFragment.captions[1]);
                } else {
                    uobsInfoFragment.uobsChoiceList.setText(uobsInfoFragment.captions[0]);
                }
                return;
            default:
                // The target must be an Activity here, since it is cast to one to finish it.
                Context context = (Context) this.target;
                ((Activity) context).finish();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The static idle timer is checked for null before it is cancelled, so it no
                // longer fires after the exit.
                CountDownTimer countDownTimer = LanberelFragmentMainActivity.idleTimer;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                AppConfig.exitRequested = true;
                return;
        }
    }
}
