package hk.com.lanberel.LanberelAuthenticator;

import android.content.Intent;
import android.os.Bundle;

import hk.com.lanberel.LanberelAuthenticator.testability.TestableActivity;

/**
 * Adds an account that is not registered with a broker: its key is typed in on EnterKeyActivity.
 */
public class AddOtherAccountActivity extends TestableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, EnterKeyActivity.class));
        // Finishing keeps this forwarding screen off the back stack, so Back from EnterKeyActivity
        // does not return here.
        finish();
    }
}
