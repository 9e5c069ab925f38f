/*
 * Shows a disclaimer page that the user must agree to or decline, with back navigation blocked.
 * The "pwd" extra from the intent is passed unchanged to the agree button's listener. When
 * AppConfig.password is empty, the page is loaded from the network in the stored language, falling
 * back to a fixed address and then a bundled offline page. Otherwise it is built from HTML held in
 * AppConfig with a footer added.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import app.auth.DisagreeClickListener;

import app.auth.DisclaimerWebViewClient;
import app.auth.PasswordButtonListener;

import hk.com.lanberel.pchk.token.R;

import config.AppConfig;

import androidx.core.content.ContextCompat;

import appcontext.AppContextHolder;

import java.io.IOException;

public class LanberelDisclaimerActivity extends Activity {
  public WebView webView;
  public Button agreeButton;
  public Button disagreeButton;

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lanberel_disclaimer);
    getActionBar().hide();
    final String pwd = getIntent().getExtras().getString("pwd");

    webView = (WebView)findViewById(R.id.disclaimer_webview);
    agreeButton = (Button)findViewById(R.id.agreeButton);
    disagreeButton = (Button)findViewById(R.id.disagreeButton);
    ImageView logo = (ImageView)findViewById(R.id.disclaimer_logo);
    // Only when environment is 0 is the layout's logo replaced with the lanberel_apps_logo_uat
    // drawable.
    if (AppConfig.environment == 0) {
      logo.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.getContext(), R.drawable.lanberel_apps_logo_uat));
    }

    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new DisclaimerWebViewClient());

    if(AppConfig.password.equals("")) {
      // 2: Big5 (traditional Chinese) disclaimer
      // The page checks reach the network: off the main thread, each page loads on it.
      new Thread(() -> {
        // The language is read from settings again in each branch test, so a value other than 1, 2
        // or 3 matches no branch and the thread ends without loading a page.
        if(AppConfig.getInstance().readInt(this, AppConfig.languageKey) == 2) {
          try {
            // Each language follows the same chain: the configured URL, then on IOException a
            // fixed address, then on a second IOException the bundled network_problem asset.
            if (AppConfig.getInstance().checkUrl(AppConfig.disclaimerUrlBig5))
              webView.post(() -> webView.loadUrl(AppConfig.disclaimerUrlBig5));
          } catch (IOException e) {
            try {
              String url = "https://docs.example/st_doc/common/disclaimer_big5.html";
              if (AppConfig.getInstance().checkUrl(url))
                webView.post(() -> webView.loadUrl(url));
            } catch (IOException ex) {
              // Every loadUrl goes through webView.post because WebView methods must be called on
              // the UI thread, not on this worker thread.
              webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
            }
          }
        // 3: GB (simplified Chinese) disclaimer
        } else if(AppConfig.getInstance().readInt(this, AppConfig.languageKey) == 3) {
          try {
            if (AppConfig.getInstance().checkUrl(AppConfig.disclaimerUrlGb))
              webView.post(() -> webView.loadUrl(AppConfig.disclaimerUrlGb));
          } catch (IOException e) {
            try {
              String url = "https://docs.example/st_doc/common/disclaimer_gb.html";
              if (AppConfig.getInstance().checkUrl(url))
                webView.post(() -> webView.loadUrl(url));
            } catch (IOException ex) {
              webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
            }
          }
        // 1: English disclaimer
        } else if(AppConfig.getInstance().readInt(this, AppConfig.languageKey) == 1) {
          try {
            if (AppConfig.getInstance().checkUrl(AppConfig.disclaimerUrlEn))
              webView.post(() -> webView.loadUrl(AppConfig.disclaimerUrlEn));
          } catch (IOException e) {
            try {
              String url = "https://docs.example/st_doc/common/disclaimer_en.html";
              if (AppConfig.getInstance().checkUrl(url))
                webView.post(() -> webView.loadUrl(url));
            } catch (IOException ex) {
              webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
            }
          }
        }
      }).start();
    } else {
      webView.clearCache(true);
      // The trimmed footer is inserted just before the closing body tag; HTML without a literal
      // "</body>" is shown with no footer.
      String data = AppConfig.disclaimerHtml.trim().replace("</body>", AppConfig.disclaimerFooter.trim() + "</body>");
      // A null base URL loads the string as about:blank, so relative links and resources in the
      // stored HTML have no origin to resolve against.
      webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    agreeButton.setOnClickListener(new PasswordButtonListener(this, 1, pwd));
    disagreeButton.setOnClickListener(new DisagreeClickListener(6, this));

  }

  /**
   * Not calling super keeps the activity from finishing on back, so the user leaves only through
   * the agree or disagree buttons.
   */
  @Override
  public final void onBackPressed() {
    // back navigation is disabled on this screen
  }

}
