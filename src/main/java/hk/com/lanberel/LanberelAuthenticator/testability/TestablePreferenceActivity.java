package hk.com.lanberel.LanberelAuthenticator.testability;

import android.preference.PreferenceActivity;

/**
 * Base of the preference screens, the preference counterpart of {@link TestableActivity}.
 */
public class TestablePreferenceActivity extends PreferenceActivity {
}
