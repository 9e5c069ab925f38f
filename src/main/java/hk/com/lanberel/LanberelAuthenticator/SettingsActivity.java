/*
 * A preference screen whose entries come from the R.xml.preferences resource, added once the base
 * activity's onCreate has run.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.os.Bundle;

import hk.com.lanberel.LanberelAuthenticator.testability.TestablePreferenceActivity;
import hk.com.lanberel.pchk.token.R;

public class SettingsActivity
  extends TestablePreferenceActivity
{
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
