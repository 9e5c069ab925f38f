/*
 * Shows the token registration page in a web view. It reads a language code from the "language"
 * extra, hides the BIC layout, shows the web view layout and has AppConfig store a UUID. It then
 * passes the page address under AppConfig.devBaseUrl, AppConfig.allMarker and a lang suffix to
 * UrlLoader.load.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.web.UrlLoader;
import config.AppConfig;

import hk.com.lanberel.pchk.token.R;

public class LanberelRegistrationActivity
  extends Activity
{
  /**
   * 0 selects English, and it stays 0 when the intent has no extras.
   */
  public int language = 0;
  public final int langBig5;
  public final int langGb;
  
  public LanberelRegistrationActivity()
  {
    this.langBig5 = 1;
    this.langGb = 2;
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lanberel_registration_activity);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Bundle.getInt returns 0 for a missing key, so English is also the default here.
      this.language = extras.getInt("language");
    }
    // The BIC layout is hidden and the web view layout
    // is shown.
    findViewById(R.id.regView).findViewById(R.id.RegistrationBICLayout).setVisibility(View.GONE);
    findViewById(R.id.regView).findViewById(R.id.RegistrationWebViewLayout).setVisibility(View.VISIBLE);
    // Runs before any page is loaded.
    AppConfig.getInstance().setUUID(this);
    WebView webView = (WebView)findViewById(R.id.regView).findViewById(R.id.RegistrationWebViewView);
    int currentLanguage = this.language;
    // Codes 0, 1 and 2 pick eng, big5 and gb. Any other value loads nothing and leaves the web
    // view empty.
    if (currentLanguage == 0)
    {
      UrlLoader.load(new StringBuilder().append(AppConfig.devBaseUrl)
          .append("SoftwareTokenRegistrationWebView.aspx?site="), AppConfig.allMarker, "&lang=eng", webView);
    }
    else if (currentLanguage == this.langBig5)
    {
      UrlLoader.load(new StringBuilder().append(AppConfig.devBaseUrl)
          .append("SoftwareTokenRegistrationWebView.aspx?site="), AppConfig.allMarker, "&lang=big5", webView);
    }
    else if (currentLanguage == this.langGb)
    {
      UrlLoader.load(new StringBuilder().append(AppConfig.devBaseUrl)
          .append("SoftwareTokenRegistrationWebView.aspx?site="), AppConfig.allMarker, "&lang=gb", webView);
    }
  }
}
