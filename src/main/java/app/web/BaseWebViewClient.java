package app.web;

import android.webkit.WebViewClient;

/**
 * The app's base web view client: pages and their links open inside the web view.
 */
public class BaseWebViewClient extends WebViewClient {
}
