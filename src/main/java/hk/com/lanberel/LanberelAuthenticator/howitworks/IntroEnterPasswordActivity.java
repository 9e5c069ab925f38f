/*
 * Shows the how-it-works text in a single padded TextView built in code, without a layout file.
 */
package hk.com.lanberel.LanberelAuthenticator.howitworks;

import android.os.Bundle;
import android.widget.TextView;

import hk.com.lanberel.LanberelAuthenticator.testability.TestableActivity;
import hk.com.lanberel.pchk.token.R;

/**
 * Explains in a few lines how the one-time codes work.
 */
public class IntroEnterPasswordActivity extends TestableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // setPadding takes pixels, so this margin does not scale with screen density.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.accounts_howitworks_text);
        setContentView(text);
    }
}
