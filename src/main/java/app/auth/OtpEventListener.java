package app.auth;

import android.content.Intent;

/**
 * The PIN list's other countdown events: the countdown starts, an intent arrives for a dialog, and
 * the countdown is stopped.
 */
public interface OtpEventListener {
    /**
     * Called when the countdown starts.
     */
    void onStart();

    void onIntentReceived(Intent intent);

    void onFinished();
}
