package app.auth;

import app.web.BaseWebViewClient;

/**
 * The disclaimer page's client: the page and its links stay inside the disclaimer's web view.
 */
public final class DisclaimerWebViewClient extends BaseWebViewClient {
}
