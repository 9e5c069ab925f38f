package hk.com.lanberel.LanberelAuthenticator.testability;

import android.app.Activity;

/**
 * Base of the account screens, so tests can drive them through one type.
 */
public class TestableActivity extends Activity {
}
