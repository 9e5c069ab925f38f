/*
 * Handles three registration screen controls by action code. Action 0 opens a list of two choices
 * and writes the picked one onto the chooser button. Action 1 hides the chooser and loads a
 * registration page into the web view, picked from the button text, the server environment and the
 * stored language. Any other action reads the trimmed bicInput text, shows progress and posts a
 * lookup task 200 ms later.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import app.web.UrlLoader;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.pchk.token.R;
import config.AppConfig;

public final class RegistrationChooserClickListener implements View.OnClickListener {
    public final int action;
    public final LanberelRegistrationView registrationView;

    public RegistrationChooserClickListener(LanberelRegistrationView registrationView, int action) {
        this.action = action;
        this.registrationView = registrationView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                // The chooser's list: the chosen caption becomes the button's text, which action 1
                // reads.
                Activity activity = (Activity) this.registrationView.getContext();
                // Items come from the same string resources that action 1 compares the button text
                // against, so the two must stay in step.
                final String[] items = {activity.getString(R.string.registration_chooser_uob_securities),
                        activity.getString(R.string.registration_chooser_uob_futures)};
                // The click lambda writes items[which], where which is the tapped row's position.
                new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog)
                        .setItems(items, (dialog, which) -> this.registrationView.chooserButton.setText(items[which])).show();
                return;
            }
            case 1:
                // 8 equals View.GONE, so the chooser layout is removed from the layout.
                this.registrationView.chooserLayout.setVisibility(8);
                String selected = this.registrationView.chooserButton.getText().toString();
                // The button text is compared with the localized caption strings; text that
                // matches neither loads nothing, though the chooser is already hidden.
                if (selected.equals(this.registrationView.getContext().getResources().getString(R.string.registration_chooser_uob_securities))) {
                    // Environment 0 uses primaryRegUrl and 1 uses secondaryRegUrl; any other value
                    // loads nothing.
                    int serverMode = AppConfig.environment;
                    if (serverMode == 0) {
                        // Stored language 2 appends "&lang=big5", 3 appends "&lang=gb" and 1
                        // appends "&lang=eng"; any other value loads nothing, and the setting is
                        // read again for each test.
                        if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 2) {
                            // A fresh builder, the base URL, the language suffix and the target
                            // web view are passed to UrlLoader.
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.primaryRegUrl, "&lang=big5", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 3) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.primaryRegUrl, "&lang=gb", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 1) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.primaryRegUrl, "&lang=eng", this.registrationView.webView);
                        }
                    } else if (serverMode == 1) {
                        if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 2) {
                            // Example: environment 1 with language 2 lands here, passing
                            // secondaryRegUrl and "&lang=big5".
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.secondaryRegUrl, "&lang=big5", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 3) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.secondaryRegUrl, "&lang=gb", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 1) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.secondaryRegUrl, "&lang=eng", this.registrationView.webView);
                        }
                    }
                } else if (selected.equals(this.registrationView.getContext().getResources().getString(R.string.registration_chooser_uob_futures))) {
                    // The futures choice follows the same scheme, using tertiaryRegUrl for
                    // environment 0 and quaternaryRegUrl for environment 1.
                    int serverMode = AppConfig.environment;
                    if (serverMode == 0) {
                        if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 2) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.tertiaryRegUrl, "&lang=big5", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 3) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.tertiaryRegUrl, "&lang=gb", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 1) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.tertiaryRegUrl, "&lang=eng", this.registrationView.webView);
                        }
                    } else if (serverMode == 1) {
                        if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 2) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.quaternaryRegUrl, "&lang=big5", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 3) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.quaternaryRegUrl, "&lang=gb", this.registrationView.webView);
                        } else if (AppConfig.getInstance().readInt((Context) this.registrationView.getContext(), AppConfig.languageKey) == 1) {
                            UrlLoader.load(new StringBuilder(), LanberelRegistrationView.quaternaryRegUrl, "&lang=eng", this.registrationView.webView);
                        }
                    }
                }
                return;
            default: {
                // Trimming drops any spaces around the typed value before the lookup.
                String input = this.registrationView.bicInput.getText().toString().trim();
                AppConfig.getInstance().showProgress(this.registrationView.getContext());
                AppConfig.getInstance();
                // The task gets this listener, the input, 6 and false, and runs 200 ms after
                // progress is shown.
                AppConfig.postDelayed(new BicLookupTask(this, input, 6, false), 200L);
                return;
            }
        }
    }
}
