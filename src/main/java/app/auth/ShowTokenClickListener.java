package app.auth;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import config.AppConfig;

/**
 * Reveals a row's PIN (the pin of this moment, kept in shownPins by registration id) with its
 * countdown text and progress bar; PinCountdownTimer hides it again.
 */
public final class ShowTokenClickListener implements View.OnClickListener {
    public final UserListAdapter adapter;
    public final TextView pinView;
    public final TextView showButton;
    public final TextView countdownText;
    public final ProgressBar progressBar;
    public final String[] fields;
    public final AccountRow row;

    public ShowTokenClickListener(UserListAdapter adapter, TextView pinView, TextView showButton, TextView countdownText,
                                  ProgressBar progressBar, String[] fields, AccountRow row) {
        this.adapter = adapter;
        this.pinView = pinView;
        this.showButton = showButton;
        this.countdownText = countdownText;
        this.progressBar = progressBar;
        this.fields = fields;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        String registrationId = fields[3];
        AppConfig.shownTokens.add(registrationId);
        AppConfig.shownPins.put(registrationId, row.pin);
        AppConfig.tokenCountdowns.put(registrationId, PinCountdownTimer.SHOW_SECONDS);
        pinView.setText(row.pin);
        pinView.setVisibility(View.VISIBLE);
        showButton.setVisibility(View.INVISIBLE);
        countdownText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        countdownText.setTag(new PinCountdownTimer(PinCountdownTimer.SHOW_SECONDS * 1000L, fields, countdownText, progressBar).start());
        // The row is drawn again, so the revealed state (next_otp_layer and the like) shows at once.
        adapter.notifyDataSetChanged();
    }
}
