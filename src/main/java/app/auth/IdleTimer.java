package app.auth;

import android.os.CountDownTimer;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

/**
 * The main screen's idle countdown. When it runs out the session is timed out and the app goes back
 * to its PIN screen (whose onResume shows message_session_timeout on its branch without the version
 * check); an app in the background goes there when it comes back (onRestart).
 */
public final class IdleTimer extends CountDownTimer {
    public final LanberelFragmentMainActivity activity;

    public IdleTimer(LanberelFragmentMainActivity activity, long millis) {
        // Ticks every second, but only onFinish acts.
        super(millis, 1000L);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Only the end of the countdown counts.
    }

    @Override
    public void onFinish() {
        // Both flags are set before restartApp, so the PIN screen sees them when it resumes.
        AppConfig.timerExpired = true;
        AppConfig.sessionTimedOut = true;
        // The PIN screen shows the message only when it has not been paused since.
        AppConfig.wasPaused = false;
        activity.restartApp();
    }
}
