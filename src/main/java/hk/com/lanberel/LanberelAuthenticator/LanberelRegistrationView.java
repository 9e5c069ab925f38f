/*
 * Runs the registration screen for a software token. The user types a BIC code, and
 * fetchSiteMapping asks a mapping service for that code's registration page. It tries a second
 * mapping address if the first fails, then the static table in AppConfig through loadSiteUrl. The
 * page then opens in the WebView with a language parameter. downloadToken builds a request from
 * this view's public fields, stores the token details from the JSON reply on the view and shows a
 * result dialog; on failure it saves an encoded retry URL. Both network methods block, so they run
 * off the main thread and hand UI work to post(), sharing static AppConfig fields such as
 * currentBic, the base URLs and overrideDownloadUrl.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ReceiverRegistrar;
import app.auth.AppBroadcastReceiver;
import app.auth.ScreenEventListener;

import config.AppConfig;

import hk.com.lanberel.pchk.token.R;
import hk.com.lanberel.uiview.SmsReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.datatheorem.android.trustkit.TrustKit;

import app.auth.DialogActionListener;
import app.auth.PreferenceReader;
import app.auth.RegistrationChooserClickListener;
import app.auth.RegistrationDialogClickListener;
import app.auth.SettingWebViewClient;

/**
 * A FrameLayout that holds three panels from its layout: BIC entry, chooser and WebView. Only one
 * of the BIC and WebView panels is visible at a time.
 */
public class LanberelRegistrationView extends FrameLayout {

    /**
     * Static, so every instance shares these four slots and the most recently constructed view
     * sets them. Each stays empty when no package marker in initViews matches.
     */
    public static String primaryRegUrl = "";
    public static String secondaryRegUrl = "";
    public static String tertiaryRegUrl = "";
    public static String quaternaryRegUrl = "";

    /**
     * View references, assigned once by initViews from the inflated layout; every method that
     * touches them needs initViews to have run.
     */
    public EditText bicInput = null;
    public Button bicConfirmButton = null;
    public LinearLayout webViewLayout = null;
    public LinearLayout bicLayout = null;
    public LinearLayout chooserLayout = null;
    public Button chooserButton = null;
    public Button chooserConfirmButton = null;
    public WebView webView = null;
    public boolean initialized = false;
    public String host = "";
    public String path = "";
    public String scheme = "";
    public String gtsLiteUser = "";
    public String clientId = "";
    public String siteId = "";
    public String clientAccount = "";
    public String expiryDate = "";
    public String clientVersion = "";
    /**
     * Filled only by a successful downloadToken reply (result_code "0").
     */
    public String bioAccount = "";
    public String softwareToken = "";
    public String brokerName = "";
    public String brokerImage = "";
    public String brokerInfoUrl = "";
    public String brokerInfoUrl2 = "";
    public String registrationId = "";
    public String decryptedBioAccountBase32 = "";
    /**
     * Null between onDetachedFromWindow and the next attach; onAttachedToWindow uses this null to
     * decide whether to register again.
     */
    public AppBroadcastReceiver receiver;
    public IntentFilter receiverFilter;

    /**
     * Both inflation constructors run initViews, so the children and listeners are wired whichever
     * one the layout system uses.
     */
    public LanberelRegistrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LanberelRegistrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Registration page URLs for each build flavour; initViews copies one group of four into the
     * static slots.
     */
    public final String brokerAIpRegUrl = "http://203.0.113.77/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKA";
    public final String brokerAHostRegUrl = "https://hk.broker-a.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKA";
    public final String brokerAOptionsIpRegUrl = "http://203.0.113.94/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKAO";
    public final String brokerAOptionsRegUrl = "https://stockoptions.broker-a.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKAO";
    public final String brokerBUatRegUrl = "https://sectokenuat.broker-b.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKB";
    public final String brokerBAltUatRegUrl = "https://uat-brkbf.vendor.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKBF";
    public final String brokerBProdRegUrl = "https://sectokenprod.broker-b.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKB";
    public final String brokerBAltProdRegUrl = "https://brkbf.vendor.example/mts.web/Web2/front/ST/SoftwareTokenRegistrationWebView.aspx?site=BRKBF";
    public final String brokerCUatRegUrl = "http://iproxyuat.broker-c.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?sitecode=BRKC";
    public final String brokerCProdRegUrl = "https://iproxy.broker-c.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?sitecode=BRKC";
    public final String brokerCAltUatRegUrl = "http://iproxyuat.broker-c.example/mts.web/Web2/front/st/clients/BRKCF/SoftwareTokenRegistrationWebView.aspx?sitecode=BRKCF";
    public final String brokerCAltProdRegUrl = "https://iproxy.broker-c.example/mts.web/Web2/front/st/clients/BRKCF/SoftwareTokenRegistrationWebView.aspx?sitecode=BRKCF";
    public final String brokerDUatRegUrl = "http://itrd-uat.broker-d.example:27480/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=BRKD";
    public final String brokerDProdRegUrl = "https://itrade.broker-d.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=BRKD";
    public final String brokerDProdCnRegUrl = "https://itrade.broker-d-cn.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=BRKD";
    public final String brokerDProdCnAltRegUrl = "https://itrade.broker-d-cn.example/mts.web/Web2/front/st/SoftwareTokenRegistrationWebView.aspx?site=BRKD";

    /**
     * Inflates the layout into this view and wires it. Every other method relies on the fields set
     * here.
     */
    public final void initViews() {
        inflate(getContext(), R.layout.lanberel_view_registration, this);
        bicInput = (EditText) this.findViewById(R.id.RegistrationBICEditText);
        bicConfirmButton = (Button) this.findViewById(R.id.RegistrationBICconfirmBtn);
        webViewLayout = (LinearLayout) this.findViewById(R.id.RegistrationWebViewLayout);
        bicLayout = (LinearLayout) this.findViewById(R.id.RegistrationBICLayout);
        chooserLayout = (LinearLayout) this.findViewById(R.id.RegistrationChooserLayout);
        chooserButton = (Button) this.findViewById(R.id.RegistrationChooserBtn);
        chooserConfirmButton = (Button) this.findViewById(R.id.RegistrationChooserconfirmBtn);
        webView = (WebView) this.findViewById(R.id.RegistrationWebViewView);

        // The AllCaps filter upper-cases the typed BIC, so a lower-case entry becomes the same map
        // key and URL value as an upper-case one.
        bicInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // Show the BIC input layout.
        chooserLayout.setVisibility(GONE);
        bicLayout.setVisibility(VISIBLE);
        // The first package-name marker that matches picks the URL group. With no match the static
        // slots keep whatever value they already had.
        if (getContext().getPackageName().contains("uob")) {
            primaryRegUrl = brokerAIpRegUrl;
            secondaryRegUrl = brokerAHostRegUrl;
            tertiaryRegUrl = brokerAOptionsIpRegUrl;
            quaternaryRegUrl = brokerAOptionsRegUrl;
        } else if (getContext().getPackageName().contains("css")) {
            primaryRegUrl = brokerBUatRegUrl;
            secondaryRegUrl = brokerBProdRegUrl;
            tertiaryRegUrl = brokerBAltUatRegUrl;
            quaternaryRegUrl = brokerBAltProdRegUrl;
        } else if (getContext().getPackageName().contains("kimeng")) {
            primaryRegUrl = brokerCUatRegUrl;
            secondaryRegUrl = brokerCProdRegUrl;
            tertiaryRegUrl = brokerCAltUatRegUrl;
            quaternaryRegUrl = brokerCAltProdRegUrl;
        } else if (getContext().getPackageName().contains("yins")) {
            primaryRegUrl = brokerDUatRegUrl;
            secondaryRegUrl = brokerDProdRegUrl;
            tertiaryRegUrl = brokerDProdCnRegUrl;
            quaternaryRegUrl = brokerDProdCnAltRegUrl;
        }

        // tips
        TextView tipsView = (TextView) findViewById(R.id.RegistrationChooserView_tips);
        // The tips text is parsed as HTML; it is shown for one flavour only, and INVISIBLE still
        // keeps its space in the layout, unlike GONE.
        String tipsHtml = getResources().getString(
                R.string.registration_chooser_uob_registration_tips);
        tipsView.setText(Html.fromHtml(tipsHtml));
        if (getContext().getPackageName().contains("uob")) {
            tipsView.setVisibility(VISIBLE);
        } else {
            tipsView.setVisibility(INVISIBLE);
        }

        // Listen for timeout resets.
        IntentFilter filter = new IntentFilter();
        // Broadcasts with this action reach the receiver, which is built with code 6 and this
        // view.
        filter.addAction("reset_timeout");
        // From API 26 the helper registers the receiver; older releases register it directly on
        // the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverRegistrar.register(getContext(),
                    receiver = new AppBroadcastReceiver(6, this), filter);
        } else {
            getContext().registerReceiver(
                    receiver = new AppBroadcastReceiver(6, this), filter);
        }
        // Kept so that onAttachedToWindow can register a new receiver with the same filter after a
        // detach.
        receiverFilter = filter;

        // The WebView client must be set before any button can load a page into it.
        setupWebView();

        // All three buttons share one listener class; the number (0 chooser, 1 chooser confirm, 2
        // BIC confirm) selects what a click does.
        chooserButton.setOnClickListener(new RegistrationChooserClickListener(this, 0));

        chooserConfirmButton.setOnClickListener(new RegistrationChooserClickListener(this, 1));

        bicConfirmButton.setOnClickListener(new RegistrationChooserClickListener(this, 2));

        // Installs a static listener on SmsReceiver built with code 25 and this view; any
        // exception is dropped so construction still completes.
        try {
            SmsReceiver.messageListener = new ScreenEventListener(25, this);
        } catch (Exception e) {
        }
    }

    // The receiver listens while the view is attached: a detach unregisters it, and an attach after
    // that registers it again.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After construction the receiver is already non-null, so the first attach does not
        // register it a second time.
        if (receiver == null) {
            receiver = new AppBroadcastReceiver(6, this);
            ReceiverRegistrar.register(getContext(), receiver, receiverFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters first and then clears the field; the null is what tells the next attach to
        // register again.
        getContext().unregisterReceiver(receiver);
        receiver = null;
        super.onDetachedFromWindow();
    }

    /**
     * Scripts may run and open windows by themselves. The client gets the configured session
     * timeout and the same code 6 that the receiver uses.
     */
    public final void setupWebView() {
        // Get the web view settings instance
        WebSettings settings = webView.getSettings();

        // Enable java script in web view
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new SettingWebViewClient(this, AppConfig.sessionTimeout, 6));
    }

    /**
     * Returns the first run of digits whose length reaches minDigits, or "" if there is none. A
     * digit is appended when the next character is a digit, a space or the end of the text; a
     * non-digit before such a character clears the run. Example: "Code 123456 is", minDigits 6:
     * the space at 4 clears, digits 1 to 5 are added at positions 6 to 10, the space at 11 adds 6
     * and the loop breaks, returning "123456". A longer run returns its first minDigits digits. A
     * null message throws.
     */
    public static String extractDigits(int minDigits, String message) {
        String code = "";
        // The end of the message closes a code as a space does, so a code that ends it counts.
        for (int x = 0; x <= message.length(); x++) {
            if (x == message.length() || Character.toString(message.charAt(x)).matches("[0-9]+")
                    || Character.toString(message.charAt(x)).equals(" ")) {
                // Position 0 has no earlier character, so nothing is added or cleared there.
                if (x - 1 >= 0) {
                    if (Character.toString(message.charAt(x - 1)).matches("[0-9]+")) {
                        // Keep adding digits until the required length is reached.
                        code += Character.toString(message.charAt(x - 1));
                        if (code.length() == minDigits) {
                            break;
                        }
                    } else {
                        code = "";
                    }
                }
            }
        }
        if (code.length() == minDigits) {
            return code;
        } else {
            return "";
        }
    }

    /**
     * Maps a BIC to its base URL in AppConfig's static table and returns "" when the key is
     * absent; callers test for "" rather than null.
     */
    public static String lookupSiteUrl(String bic) {
        String result = "";

        if ((String) AppConfig.getInstance().siteUrlMap.get(bic) != null) {
            result = (String) AppConfig.getInstance().siteUrlMap.get(bic);
        }

        return result;
    }

    /**
     * attempt 1 queries AppConfig.siteMappingBase. Any other value queries the fixed fallback
     * address. A failure on attempt 1 (an IOException or a status other than 200) calls this
     * method again with 2 on the same thread. A failure on attempt 2 posts loadSiteUrl. The BIC
     * goes into AppConfig.currentBic first, because downloadToken later sends it as the bic
     * parameter.
     */
    public final void fetchSiteMapping(int attempt, String enteredBic) {
        URL url;
        String urlInput;
        HttpURLConnection connection = null;
        // Set the BIC to the one we've chosen.
        AppConfig.currentBic = enteredBic;

        // Choose which one we want to use.
        if (attempt == 1) {
            urlInput = AppConfig.siteMappingBase + enteredBic;
        } else {
            urlInput = "https://bic2.vendor.example/st/Web/siteMapping?action=getSiteMapping&site="
                    + enteredBic;
        }
        // Callers run this off the main thread; what it shows goes to the main thread.
        post(() -> bicInput.setText(""));
        try {
            // Lets this worker thread make network calls without StrictMode flagging them.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);
            url = new URL(urlInput.trim());
            // Hosts in the whitelist use the pinned SSL socket factory.
            if (url.getHost().contains(AppConfig.hostWhitelist[0])) {
                HttpsURLConnection secureConnection = (HttpsURLConnection) url.openConnection();
                secureConnection
                        .setSSLSocketFactory(TrustKit.getInstance()
                                .getSSLSocketFactory(url.getHost())
                        );
                connection = secureConnection;
            }
            if (connection == null) {
                connection = (HttpURLConnection) url.openConnection();
            }
            // Connect and read each time out after 2.5 s; a timeout is an IOException and so moves
            // on to the next fallback.
            connection.setReadTimeout(2500);
            connection.setConnectTimeout(2500);
            // Redirects are not followed, so a 3xx status counts as a failure and starts the
            // fallback chain.
            connection.setInstanceFollowRedirects(false);

            // normally, 3xx is redirect
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so the body is joined into one line before JSON
                // parsing; JSON does not need them.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                is.close();

                String json = response.toString();
                try {
                    // Create a JSON object hierarchy from the results
                    JSONObject jsonObj = new JSONObject(json);
                    // A missing result_code, or a missing prod_url or uat_url, throws
                    // JSONException and leads to the error dialog below.
                    String resultCode = jsonObj.getString("result_code");

                    // State is saved for any parsed result code. Codes other than "0" and "1" end
                    // here, with no dialog and no page load.
                    AppConfig.getInstance().persistState(getContext());

                    if ("0".equals(resultCode)) {
                        // Now we know where to look.
                        String urlProd = jsonObj.getString("prod_url");
                        String urlUat = jsonObj.getString("uat_url");

                        // Normalize the Prod and UAT base URLs.
                        AppConfig.getInstance().prodBaseUrl =
                                AppConfig.normalizeUrl(urlProd);
                        AppConfig.getInstance().uatBaseUrl =
                                AppConfig.normalizeUrl(urlUat);

                        // Add language selector.
                        if (AppConfig.getInstance().readInt(getContext(),
                                AppConfig.languageKey) == 2) {
                            AppConfig.prodBaseUrl =
                                    AppConfig.prodBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=big5";
                            AppConfig.uatBaseUrl =
                                    AppConfig.uatBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=big5";
                        } else if (AppConfig.getInstance().readInt(getContext(),
                                AppConfig.languageKey) == 3) {
                            AppConfig.prodBaseUrl =
                                    AppConfig.prodBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=gb";
                            AppConfig.uatBaseUrl =
                                    AppConfig.uatBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=gb";
                        } else if (AppConfig.getInstance().readInt(getContext(),
                                AppConfig.languageKey) == 1) {
                            AppConfig.prodBaseUrl =
                                    AppConfig.prodBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=eng";
                            AppConfig.uatBaseUrl =
                                    AppConfig.uatBaseUrl.trim()
                                            + "SoftwareTokenRegistrationWebView.aspx?site="
                                            + enteredBic + "&lang=eng";
                        }

                        // Environment 0 loads the UAT URL and 1 the production one. Any other
                        // value loads nothing but still swaps to the WebView panel.
                        post(() -> {
                            int urlMode = AppConfig.environment;
                            if (urlMode == 0) {
                                webView.loadUrl(AppConfig.uatBaseUrl);
                            } else if (urlMode == 1) {
                                webView.loadUrl(AppConfig.prodBaseUrl);
                            }
                            hideKeyboard();

                            webViewLayout.setVisibility(VISIBLE);
                            bicLayout.setVisibility(GONE);
                        });

                    } else if ("1".equals(resultCode)) {
                        // Invalid input.
                        post(() -> showDialog(2, getContext(),
                                getResources().getString(R.string.error_reg_input_valid_code)));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The response is not valid JSON.
                    post(() -> showDialog(1, getContext(),
                            getResources().getString(R.string.error_http_error)));
                }
            } else {
                if (attempt == 1) {
                    fetchSiteMapping(2, enteredBic);
                } else {
                    post(() -> loadSiteUrl(enteredBic));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

            // Connection failed: try the fallback mapping URL, then the static site table.
            if (attempt == 1) {
                fetchSiteMapping(2, enteredBic);
            } else {
                post(() -> loadSiteUrl(enteredBic));
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread as the last fallback. It looks the BIC up in the static table and
     * adds the same language suffix as fetchSiteMapping. An unknown language value loads nothing
     * but still swaps panels. A BIC with no entry shows a dialog and saves state instead.
     */
    public final void loadSiteUrl(String bic) {
        if (!lookupSiteUrl(bic).equals("")) {
            String languageKey = AppConfig.languageKey;
            if (AppConfig.getInstance().readInt(getContext(),
                    languageKey) == 2) {
                webView.loadUrl(lookupSiteUrl(bic)
                        + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=big5");
            } else if (AppConfig.getInstance().readInt(getContext(),
                    languageKey) == 3) {
                webView.loadUrl(lookupSiteUrl(bic)
                        + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=gb");
            } else if (AppConfig.getInstance().readInt(getContext(),
                    languageKey) == 1) {
                webView.loadUrl(lookupSiteUrl(bic)
                        + "SoftwareTokenRegistrationWebView.aspx?site=" + bic + "&lang=eng");
            }

            hideKeyboard();

            webViewLayout.setVisibility(VISIBLE);
            bicLayout.setVisibility(GONE);
        } else {
            showDialog(2, getContext(),
                    getResources().getString(R.string.error_reg_bic_no_connection));
            AppConfig.getInstance().persistState(getContext());
        }
    }

    /**
     * Assumes the context is an Activity, since it casts to one; it does nothing when no view has
     * focus.
     */
    public final void hideKeyboard() {
        View currentFocusView = ((Activity) getContext()).getCurrentFocus();
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) getContext()).getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Kind 0 gets the success title and kinds 1 and 3 the failure title; kind 2 has no title. The
     * dialog cannot be dismissed by Back, so the user must press a button. The builder uses this
     * view's context, and the context argument only reaches the button listener.
     */
    public final void showDialog(int kind, Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Set up the message
        builder.setMessage(message);

        builder.setCancelable(false);

        if (kind == 0) {
            builder.setTitle(getResources().getString(R.string.message_register_success));
        } else if (kind == 1) {
            builder.setTitle(getResources().getString(R.string.message_register_fail));
        } else if (kind == 3) {
            builder.setTitle(getResources().getString(R.string.message_register_fail));
        }
        // Kind 3 labels the positive button as cancel and adds a retry button; every other kind
        // shows a single OK.
        builder.setPositiveButton((kind == 3) ? R.string.alert_cancel_title
                : R.string.alert_ok_title, new RegistrationDialogClickListener(this, kind,
                context));
        if (kind == 3) {
            // Failed to receive a token: offer a retry.
            builder.setNegativeButton(R.string.alert_ok_retry, new DialogActionListener(0, this));
        }

        // Display the dialog
        builder.show();
    }

    // Callers run this off the main thread; its dialogs go to the main thread.
    public final void downloadToken(Context context, boolean forceReDeclare) {
        StringBuilder sb = new StringBuilder();

        sb.append(scheme);
        sb.append("://");
        sb.append(host);
        sb.append(path);
        sb.append("?");

        sb.append("site_id=");
        sb.append(siteId);
        sb.append("&");

        sb.append("app_site_id=");
        sb.append(AppConfig.appSiteId);
        sb.append("&");

        sb.append("client_acc=");
        sb.append(clientAccount);
        sb.append("&");

        sb.append("expiry_date=");
        sb.append(expiryDate);
        sb.append("&");

        sb.append("uuid=");
        sb.append(AppConfig.getInstance().getDeviceId(getContext(),
                AppConfig.deviceIdKey));
        sb.append("&");

        sb.append("device_id=");
        // device_id carries the device model name; the stored device id goes in uuid above.
        sb.append(Build.MODEL);
        sb.append("&");

        sb.append("isGtsLiteUser=");
        sb.append(gtsLiteUser);
        sb.append("&");

        sb.append("bic=");
        sb.append(AppConfig.currentBic);

        String urlInput = sb.toString();

        // The retry flag is added to the built URL only; an override URL below replaces it
        // entirely.
        if (forceReDeclare) {
            urlInput += "&retry=true";
        }

        // A non-empty override replaces the whole request. siteId and clientAccount are read back
        // from its query, and a parameter missing from that query leaves the field null.
        if (!AppConfig.overrideDownloadUrl.equals("")) {
            urlInput = AppConfig.overrideDownloadUrl;
            // After a new start the page's values are gone; the saved URL carries the registration's.
            android.net.Uri saved = android.net.Uri.parse(urlInput);
            siteId = saved.getQueryParameter("site_id");
            clientAccount = saved.getQueryParameter("client_acc");
        }

        HttpURLConnection connection = null;
        try {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);

            String requestUrl = urlInput.replace(" ", "%20");

            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Timeouts of 5 s each. As in fetchSiteMapping, a redirect is not followed and counts
            // as a failure.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setInstanceFollowRedirects(false);

            // normally, 3xx is redirect
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                is.close();

                String json = response.toString();
                try {
                    // Create a JSON object hierarchy from the results
                    JSONObject jsonObj = new JSONObject(json);
                    String resultCode = jsonObj.getString("result_code");

                    // Saves state for any parsed result code. Codes other than "0" and "1" show no
                    // dialog.
                    AppConfig.getInstance().persistState(getContext());

                    if ("0".equals(resultCode)) {
                        // We have a new token; keep its details.
                        String bioAccount = "";
                        // Only bio_account is optional. Every other key below,
                        // registration_datetime included, must be present or JSONException sends
                        // the method to the retry path.
                        if (jsonObj.has("bio_account")) {
                            bioAccount = jsonObj.getString("bio_account");
                        }
                        String softwareToken = jsonObj.getString("sw_token");
                        String brokerName = jsonObj.getString("broker_name");
                        String brokerImage = jsonObj.getString("broker_image");
                        String brokerInfoUrl = jsonObj.getString("broker_info_url");
                        String brokerInfoUrl2 = jsonObj.getString("broker_info_url2");
                        String registrationId = jsonObj.getString("registration_id");
                        String registrationDateTime = jsonObj.getString("registration_datetime");

                        // The fields are assigned only after every key has been read, so a reply
                        // with a missing key leaves the earlier values unchanged.
                        this.bioAccount = bioAccount;
                        this.softwareToken = softwareToken;
                        this.brokerName = brokerName;
                        this.brokerImage = brokerImage;
                        this.brokerInfoUrl = brokerInfoUrl;
                        this.brokerInfoUrl2 = brokerInfoUrl2;
                        this.registrationId = registrationId;

                        // The success dialog passes the caller's context on to its button
                        // listener.
                        post(() -> showDialog(0, context,
                                getResources().getString(R.string.message_new_pin_added)));

                    } else if ("1".equals(resultCode)) {
                        // Invalid input
                        String resultMsg = jsonObj.getString("result_msg");
                        post(() -> showDialog(1, getContext(), resultMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Failed to download the token.
                    if (AppConfig.overrideDownloadUrl.equals("")) {
                        // Save the retry URL.
                        PreferenceReader pr = new PreferenceReader(getContext());
                        String result = pr.encode(urlInput + "&retry=true");
                        AppConfig.getInstance()
                                .putString(getContext(), AppConfig.tokenStorageKey, result);
                    }

                    post(() -> showDialog(3, getContext(),
                            getResources().getString(R.string.error_reg_download_token)));
                }

            } else {
                // A status other than 200 saves the retry URL and shows the retry dialog the same
                // way a parse failure does.
                if (AppConfig.overrideDownloadUrl.equals("")) {
                    // Save the retry URL.
                    PreferenceReader pr = new PreferenceReader(getContext());
                    String result = pr.encode(urlInput + "&retry=true");
                    AppConfig.getInstance()
                            .putString(getContext(), AppConfig.tokenStorageKey,
                                    result);
                }

                post(() -> showDialog(3, getContext(),
                        getResources().getString(R.string.error_reg_download_token)));
            }
        } catch (IOException e) {
            // A connection failure or timeout saves the same retry URL and shows the same retry
            // dialog.
            e.printStackTrace();
            // Failed to download the token.
            if (AppConfig.overrideDownloadUrl.equals("")) {
                // Save the retry URL.
                PreferenceReader pr = new PreferenceReader(getContext());
                String result = pr.encode(urlInput + "&retry=true");
                AppConfig.getInstance()
                        .putString(getContext(), AppConfig.tokenStorageKey,
                                result);
            }

            post(() -> showDialog(3, getContext(), getResources().getString(R.string.error_reg_download_token)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Plain accessor pair for a value that this view only stores; it does not compute it.
     */
    public String getDecryptedBioAccountBase32() {
        return decryptedBioAccountBase32;
    }

    public void setDecryptedBioAccountBase32(String decryptedBioAccountBase32) {
        this.decryptedBioAccountBase32 = decryptedBioAccountBase32;
    }
}
