package app.web;

import android.webkit.WebView;

public final class UrlLoader {

    /** Loads sb + url + query into the web view. */
    public static void load(StringBuilder sb, String url, String query, WebView webView) {
        webView.loadUrl(sb.append(url).append(query).toString());
    }
}
