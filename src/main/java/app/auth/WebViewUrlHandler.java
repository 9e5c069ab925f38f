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
     * 0 expects a MainActivityClickListener, other values a HelpClickListener; the wrong listener
     * type fails the cast on the first tel: or mailto: link.
     */
    public final int i;
    public final View.OnClickListener listener;

    public WebViewUrlHandler(View.OnClickListener onClickListener, int i) {
        this.i = i;
        this.listener = onClickListener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        boolean z;
        // A dial or mail link on a device with no app for it (no telephony, no mail app) is dropped.
        try {
            switch (i) {
                case 0:
                    String uri = webResourceRequest.getUrl().toString();
                    // Dial and mail links are handed to other apps and true stops the web view loading
                    // them.
                    if (uri.startsWith("tel:")) {
                        MainActivityClickListener mainActivityClickListener =
                                (MainActivityClickListener) listener;
                        mainActivityClickListener.activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(uri)));
                        z = true;
                    } else if (uri.startsWith("mailto:")) {
                        MainActivityClickListener mainActivityClickListener2 = (MainActivityClickListener) listener;
                        mainActivityClickListener2.activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse(uri)));
                        z = true;
                    } else {
                        // http and https urls are loaded explicitly and false is returned as well;
                        // other schemes just fall through with false.
                        if (uri.startsWith("http:") || uri.startsWith("https:")) {
                            webView.loadUrl(uri);
                        }
                        z = false;
                    }
                    return z;
                default:
                    String uri2 = webResourceRequest.getUrl().toString();
                    if (uri2.startsWith("tel:")) {
                        HelpClickListener helpClickListener = (HelpClickListener) listener;
                        helpClickListener.activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(uri2)));
                        return true;
                    } else if (uri2.startsWith("mailto:")) {
                        HelpClickListener helpClickListener2 = (HelpClickListener) listener;
                        helpClickListener2.activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse(uri2)));
                        return true;
                    } else {
                        if (uri2.startsWith("http:") || uri2.startsWith("https:")) {
                            webView.loadUrl(uri2);
                        }
                        return false;
                    }
            }
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }
}
