package app.auth;

import android.os.CountDownTimer;
import android.widget.ProgressBar;
import android.widget.TextView;

import config.AppConfig;

/**
 * Counts down a revealed PIN: the seconds left go to the text, the progress bar and
 * tokenCountdowns (so a redrawn row carries on); at the end the PIN is hidden again.
 */
public final class PinCountdownTimer extends CountDownTimer {
    /** How long a revealed PIN stays shown, in seconds. */
    public static final int SHOW_SECONDS = 30;

    public final String[] fields;
    public final TextView countdownText;
    public final ProgressBar progressBar;

    public PinCountdownTimer(long millis, String[] fields, TextView countdownText, ProgressBar progressBar) {
        super(millis, 1000L);
        this.fields = fields;
        this.countdownText = countdownText;
        this.progressBar = progressBar;
        // The bar's maximum is set in seconds, so onTick can pass seconds straight to it.
        progressBar.setMax(SHOW_SECONDS);
    }

    @Override
    public void onTick(long millisLeft) {
        // Rounds up, so 29,001 ms shows 30 and 1 ms shows 1; the text never reads 0 before
        // onFinish.
        int seconds = (int) ((millisLeft + 999L) / 1000L);
        // Keyed by field 3 of the account name, as are the other maps cleared in onFinish.
        AppConfig.tokenCountdowns.put(fields[3], seconds);
        countdownText.setText(seconds + "s");
        progressBar.setProgress(seconds);
    }

    @Override
    public void onFinish() {
        // All three entries go, so a redrawn row shows neither the PIN nor the countdown.
        AppConfig.shownTokens.remove(fields[3]);
        AppConfig.shownPins.remove(fields[3]);
        AppConfig.tokenCountdowns.remove(fields[3]);
        // Drawn again without the entry, the row hides the PIN, the text and the bar.
        PinListFragment.getInstance().adapter.notifyDataSetChanged();
    }
}
