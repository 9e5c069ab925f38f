/*
 * Decides how links inside a help WebView are handled. tel: links open the dialer and mailto:
 * links open an app that sends to the address, both started from the activity held by the
 * listener. http and https links are loaded into the same WebView and then reported as not
 * handled. Any other scheme is simply reported as not handled. The mode only decides which
 * listener class the activity is taken from.
 */
package app.auth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.web.BaseWebViewClient;

public final class WebViewUrlHandler extends BaseWebViewClient {

    /**
     * 0 expects a MainActivityClickListener; any other value expects a HelpClickListener. A
     * mismatched listener fails with ClassCastException on the first tel: or mailto: link.
     */
    public final int mode;
    public final View.OnClickListener listener;

    public WebViewUrlHandler(View.OnClickListener onClickListener, int mode) {
        this.mode = mode;
        this.listener = onClickListener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        boolean handled;
        // A dial or mail link on a device with no app for it (no telephony, no mail app) is dropped.
        try {
            switch (mode) {
                case 0:
                    String uri = webResourceRequest.getUrl().toString();
                    // For example, "tel:12345" starts ACTION_DIAL with that URI, which opens the
                    // dialer with the number filled in but does not place the call.
                    if (uri.startsWith("tel:")) {
                        MainActivityClickListener mainActivityClickListener =
                                (MainActivityClickListener) listener;
                        mainActivityClickListener.activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                        handled = true;
                    } else if (uri.startsWith("mailto:")) {
                        MainActivityClickListener mainActivityClickListener = (MainActivityClickListener) listener;
                        // ACTION_SENDTO with a mailto: URI is matched by apps that can send to
                        // that address.
                        mainActivityClickListener.activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
                        handled = true;
                    } else {
                        if (uri.startsWith("http:") || uri.startsWith("https:")) {
                            // The link is loaded explicitly, and false is still returned, leaving
                            // the WebView free to continue its own handling. Schemes other than
                            // these four are not loaded here.
                            webView.loadUrl(uri);
                        }
                        handled = false;
                    }
                    return handled;
                default:
                    String url = webResourceRequest.getUrl().toString();
                    if (url.startsWith("tel:")) {
                        HelpClickListener helpClickListener = (HelpClickListener) listener;
                        helpClickListener.activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        HelpClickListener helpClickListener = (HelpClickListener) listener;
                        helpClickListener.activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                        return true;
                    } else {
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            webView.loadUrl(url);
                        }
                        return false;
                    }
            }
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }
}
