package android.support.v4.media;

import android.webkit.WebView;

public final class a_2 {

    /** Loads sb + a + b into the web view. */
    public static void i(StringBuilder sb, String a, String b, WebView webView) {
        webView.loadUrl(sb.append(a).append(b).toString());
    }
}
