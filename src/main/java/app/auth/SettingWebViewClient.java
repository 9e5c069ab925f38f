package app.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.web.BaseWebViewClient;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * The client of the settings pages (kinds 0-5, view a LanberelSettingView) and of the registration
 * page (kind 6, view a LanberelRegistrationView). A page still loading after the web timeout (ms)
 * gives way to the network problem page of the app's language. The registration page ends by
 * going to its "SoftwareTokenAction" URL: its query (site_id, client_acc, expiry_date,
 * isGtsLiteUser, client_id, client_version) fills the registration view, which then downloads the
 * token from that URL's scheme, host and path.
 */
public final class SettingWebViewClient extends BaseWebViewClient {
    public final FrameLayout view;
    public final int timeout;
    public final int kind;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SettingWebViewClient(FrameLayout view, int timeout, int kind) {
        this.view = view;
        this.timeout = timeout;
        this.kind = kind;
    }

    @Override
    public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
        handler.removeCallbacksAndMessages(null);
        int language = AppConfig.readInt(view.getContext(), AppConfig.languageKey);
        final String problemPage = "file:///android_asset/network_problem_"
                + (language == 2 ? "big5" : language == 3 ? "gb" : "en") + ".html";
        handler.postDelayed(() -> {
            webView.stopLoading();
            webView.loadUrl(problemPage);
        }, timeout);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (kind != 6 || !url.contains("SoftwareTokenAction")) {
            return false;
        }
        final LanberelRegistrationView registration = (LanberelRegistrationView) view;
        Uri uri = Uri.parse(url);
        registration.scheme = uri.getScheme();
        registration.host = uri.getAuthority();
        registration.path = uri.getPath();
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            switch (name) {
                case "site_id":
                    registration.siteId = value;
                    break;
                case "client_acc":
                    registration.clientAccount = value;
                    break;
                case "expiry_date":
                    registration.expiryDate = value;
                    break;
                case "isGtsLiteUser":
                    registration.gtsLiteUser = value;
                    break;
                case "client_id":
                    registration.clientId = value;
                    break;
                case "client_version":
                    registration.clientVersion = value;
                    break;
            }
        }
        AppConfig.showProgress(registration.getContext());
        AppConfig.postDelayed(() -> new Thread(() -> registration.downloadToken(registration.getContext(), false)).start(), 200L);
        return true;
    }
}
