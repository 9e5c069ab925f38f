/*
 * Handles clicks on the settings screen, one instance per control, where the fixed action number
 * decides what a click does. Actions 0 and 1 check and store the idle and session timeouts.
 * Actions 2 and 3 open option dialogs handled by DialogActionListener, 4 and 5 switch fingerprint
 * use, and 6 to 8 change the language and restart the main activity. Actions 9 to 13 swap the
 * visible settings sub-page, and any other number refreshes broker names and images over the
 * network. State is shared through static AppConfig fields and LanberelSettingView fields, and
 * network work runs on new threads that hand view updates back through post.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;
import hk.com.lanberel.pchk.token.R;
import config.AppConfig;
import appcontext.AppContextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both fields are final, so a listener's behaviour is fixed for its life, and a screen needing
 * several behaviours registers several instances.
 */
public final class SettingClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: values 0 to 13 have their own cases, and every other value
     * runs the broker refresh in the default branch.
     */
    public final int action;
    /**
     * View whose inputs are read and whose layouts, web views and message area are changed;
     * several branches cast its context to Activity, so it must be hosted by an Activity.
     */
    public final LanberelSettingView settingView;

    public SettingClickListener(LanberelSettingView view, int action){
        this.action = action;
        this.settingView = view;
    }

    /**
     * Runs on the UI thread for the click. Branches that reach the network start a worker thread
     * and return at once, so their pages or messages appear later.
     */
    @Override
    public void onClick(View view){
        switch(action){
            case 0:
            {
                // The idle timeout is typed in minutes.
                TextView idleTimeInput = settingView.idleTimeoutView;
                AppConfig.getInstance();
                // The pattern needs at least one digit and nothing else, so empty text, signs,
                // spaces and decimals get the format error in the else branch; "0" passes the
                // pattern and is stopped by the minimum check.
                if(idleTimeInput.getText().toString().matches("[0-9]+")){
                    if(Integer.parseInt(idleTimeInput.getText().toString()) < 1) {
                        settingView.showMessage(2, settingView.getResources().getString(R.string.error_setting_minimum_idle_time));
                    } else {
                        // Minutes to milliseconds: an entry of 5 gives 5*1000*60 = 300000. The
                        // static field changes the value in memory at once, and the save below
                        // persists the same number for later starts.
                        AppConfig.idleTimeout = Integer.parseInt(idleTimeInput.getText().toString())*1000*60;
                        AppConfig.getInstance();
                        Context context = settingView.getContext();
                        int idleTime = Integer.parseInt(idleTimeInput.getText().toString())*1000*60;

                        // Saves the value computed from the same text, so the stored and in-memory
                        // timeouts agree.
                        AppConfig.saveIdleTimeout(context, idleTime);

                        // Force user activity to trigger timer running
                        MotionEvent customEv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100,
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        // Sending the event to the root view, not the button, lets the whole
                        // window's touch handling see it the way it would see a real touch.
                        settingView.getRootView().dispatchTouchEvent(customEv);

                        // The success message depends on this AppConfig flag, while the error
                        // messages above are shown unconditionally.
                        if(AppConfig.showIdleTimeMessage) {
                            settingView.showMessage(2, settingView.getResources().getString(R.string.message_idle_time_update_success));
                        }
                    }
                    // Each branch of this case ends with its own break, so control never falls
                    // through into case 1.
                    break;
                } else{
                    settingView.showMessage(2, settingView.getResources().getString(R.string.error_setting_idle_time_format));
                    break;
                }
            }
            case 1:
            {
                // The session timeout is typed in seconds, unlike the idle timeout, yet it reuses
                // the idle-time error and success strings.
                TextView sessionTimeoutInput = settingView.webTimeoutView;
                AppConfig.getInstance();
                // Same check as case 0: digits only, then a minimum of 1, so "0" gets the minimum
                // error and "1a" the format error.
                if(sessionTimeoutInput.getText().toString().matches("[0-9]+")){
                    if(Integer.parseInt(sessionTimeoutInput.getText().toString()) < 1) {
                        settingView.showMessage(2, settingView.getResources().getString(R.string.error_setting_minimum_idle_time));
                    } else {
                        // Seconds to milliseconds: an entry of 30 gives 30*1000 = 30000.
                        AppConfig.sessionTimeout = Integer.parseInt(sessionTimeoutInput.getText().toString())*1000;
                        AppConfig.getInstance();
                        Context context = settingView.getContext();
                        int sessionTimeout = Integer.parseInt(sessionTimeoutInput.getText().toString())*1000;

                        AppConfig.saveSessionTimeout(context, sessionTimeout);

                        // Force user activity to trigger timer running
                        MotionEvent customEvInn = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100,
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        settingView.getRootView().dispatchTouchEvent(customEvInn);
                        // Tell other activities that the sessionTimeout has changed, so they can reset themselves
                        Intent resetIntent = new Intent();
                        // Receivers registered for this action get the new timeout in milliseconds
                        // under the extra newTimeout. The broadcast is sent after
                        // AppConfig.sessionTimeout is set, so a receiver reading that field sees
                        // the same number.
                        resetIntent.setAction("reset_timeout");
                        resetIntent.putExtra("newTimeout", AppConfig.sessionTimeout);
                        settingView.getContext().sendBroadcast(resetIntent);
                        if (AppConfig.showSessionTimeoutMessage) {
                            settingView.showMessage(2, settingView.getResources().getString(R.string.message_idle_time_update_success));
                        }
                    }
                } else{
                    settingView.showMessage(2, settingView.getResources().getString(R.string.error_setting_idle_time_format));
                }
                // Shared break for both branches of case 1.
                break;
            }
            case 2:
            {
                // The cast needs the settings view to live in an Activity; the dialog builder is
                // given that Activity.
                Activity activity = (Activity)settingView.getContext();
                // The tapped row is handled by DialogActionListener, which also receives this
                // listener. The first argument is 1 here and 2 in case 3, the only difference in
                // how the two are created.
                DialogActionListener listener = new DialogActionListener(1, SettingClickListener.this);
                int index;
                // Each time option is turned into its string form for display. Rows keep the order
                // of AppConfig.timeOptions, so the index the dialog reports maps back to the same
                // array slot.
                String items[] = new String[AppConfig.timeOptions.length];
                for(index = 0; index < AppConfig.timeOptions.length; index++){
                    items[index] = AppConfig.timeOptions[index]+"";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                builder.setItems(items, listener);
                builder.show();
                break;
            }
            case 3:
            {
                Activity activity = (Activity)settingView.getContext();
                DialogActionListener listener = new DialogActionListener(2, SettingClickListener.this);
                int index;
                // The primary options are already strings and are copied in order, so a tapped
                // index again matches AppConfig.primaryOptions.
                String items[] = new String[AppConfig.primaryOptions.length];
                for(index = 0; index < AppConfig.primaryOptions.length; index++){
                    items[index] = AppConfig.primaryOptions[index];
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                builder.setItems(items, listener);
                builder.show();
                break;
            }
            case 4:
            {
                AppConfig.getInstance();
                Context context = settingView.getContext();

                // Turns fingerprint use off in stored settings; this branch shows no message and
                // changes no view.
                AppConfig.setFingerprintEnabled(context, false);
                break;
            }
            case 5:
            {
                AppConfig.getInstance();
                Context context = settingView.getContext();

                // Turns fingerprint use on in stored settings, mirroring case 4 with no message.
                AppConfig.setFingerprintEnabled(context, true);
                break;
            }
            case 6:
            {
                // Traditional Chinese
                AppConfig.getInstance();
                Context context = settingView.getContext();
                // The stored language code is read before anything changes, so tapping the
                // language already in use does nothing.
                String languageKey = AppConfig.languageKey;

                // This case saves code 2; cases 7 and 8 repeat the same save, apply and restart
                // steps with codes 3 and 1.
                if(AppConfig.readInt(context, languageKey) != 2){
                    AppConfig.getInstance();
                    Context saveContext = settingView.getContext();

                    // The code is saved first so the restarted activity reads it, then applied to
                    // the current context.
                    AppConfig.saveLanguage(saveContext, 2);
                    AppConfig.getInstance();
                    Context applyContext = settingView.getContext();

                    AppConfig.applyLanguage(applyContext, 2);
                    // Resets the screen state and clears the PIN list's loaded flag, so the list
                    // is loaded again after the restart.
                    AppConfig.screenState = "P";
                    PinListFragment.isLoaded = false;

                    // The intent is built while the context is in hand; the current activity is
                    // then finished and a new main activity started, leaving one in place.
                    Intent restartIntent = new Intent(settingView.getContext(), LanberelFragmentMainActivity.class);
                    ((Activity)settingView.getContext()).finish();
                    settingView.getContext().startActivity(restartIntent);
                }
                break;
            }
            case 7:
            {
                // Simplified Chinese
                AppConfig.getInstance();
                Context context = settingView.getContext();
                String languageKey = AppConfig.languageKey;

                // Same flow as case 6 with code 3, skipped when 3 is already stored.
                if(AppConfig.readInt(context, languageKey) != 3){
                    AppConfig.getInstance();
                    Context saveContext = settingView.getContext();

                    AppConfig.saveLanguage(saveContext, 3);
                    AppConfig.getInstance();
                    Context applyContext = settingView.getContext();

                    AppConfig.applyLanguage(applyContext, 3);
                    AppConfig.screenState = "P";
                    PinListFragment.isLoaded = false;

                    Intent restartIntent = new Intent(settingView.getContext(), LanberelFragmentMainActivity.class);
                    ((Activity)settingView.getContext()).finish();
                    settingView.getContext().startActivity(restartIntent);
                }
                break;
            }
            case 8:
            {
                // English
                AppConfig.getInstance();
                Context context = settingView.getContext();
                String languageKey = AppConfig.languageKey;

                // Same flow as case 6 with code 1, skipped when 1 is already stored.
                if(AppConfig.readInt(context, languageKey) != 1){
                    AppConfig.getInstance();
                    Context saveContext = settingView.getContext();

                    AppConfig.saveLanguage(saveContext, 1);
                    AppConfig.getInstance();
                    Context applyContext = settingView.getContext();

                    AppConfig.applyLanguage(applyContext, 1);
                    AppConfig.screenState = "P";
                    PinListFragment.isLoaded = false;

                    Intent restartIntent = new Intent(settingView.getContext(), LanberelFragmentMainActivity.class);
                    ((Activity)settingView.getContext()).finish();
                    settingView.getContext().startActivity(restartIntent);
                }
                break;
            }
            case 9:
            {
                // settingPage records which sub-page is open: C here, and T, B and A for the
                // terms, biometrics and about pages. Each sub-page shows the back button and hides
                // help.
                AppConfig.settingPage = "C";
                LanberelFragmentMainActivity.backButton.setVisibility(View.VISIBLE);
                LanberelFragmentMainActivity.helpButton.setVisibility(View.GONE);
                LanberelSettingView settings = settingView;

                // Only the change-password layout is shown here; the password check itself runs
                // from action 13.
                settings.mainLayout.setVisibility(View.GONE);
                settings.changePasswordLayout.setVisibility(View.VISIBLE);
                settings.termsLayout.setVisibility(View.GONE);
                settings.aboutLayout.setVisibility(View.GONE);
                break;
            }
            case 10: {

                //TermAndCondition
                AppConfig.settingPage = "T";
                // Like case 9, the back button is shown and help is hidden while the terms
                // sub-page is open.
                LanberelFragmentMainActivity.backButton.setVisibility(View.VISIBLE);
                LanberelFragmentMainActivity.helpButton.setVisibility(View.GONE);
                LanberelSettingView settings = settingView;

                // Every other settings layout is hidden so only the terms layout shows.
                settings.mainLayout.setVisibility(View.GONE);
                settings.changePasswordLayout.setVisibility(View.GONE);
                settings.termsLayout.setVisibility(View.VISIBLE);
                settings.biometricsLayout.setVisibility(View.GONE);
                settings.aboutLayout.setVisibility(View.GONE);
                // The web view is looked up on each click and stored on the settings view,
                // replacing any earlier reference.
                settings.termsWebView = (WebView) settings.findViewById(R.id.SettingTandCWebView);
                settings.termsWebView.getSettings().setDomStorageEnabled(true);
                // The client gets the session timeout and 0 as its third argument; the biometrics
                // page passes 1 and the about page 2. DOM storage is enabled only for this page.
                settings.termsWebView.setWebViewClient(new SettingWebViewClient(settings, AppConfig.sessionTimeout, 0));
                settings.termsWebView.getSettings().setJavaScriptEnabled(true);
                settings.termsWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
                // The cache is cleared so the page is fetched again instead of shown from an
                // earlier load.
                settings.termsWebView.clearCache(true);
                // Check if disclaimer should display or not
                AppConfig.getInstance();
                String sessionToken = AppConfig.sessionToken;
                // With no session token the page is fetched from a URL on a worker thread. With a
                // token the stored disclaimer HTML is shown by the block after this one. The token
                // is read separately for each check, and for the same value the two checks exclude
                // each other.
                if (AppConfig.isEmpty(sessionToken)) {
                    // No disclaimer content, load the page for the app language
                    //确定应用语言
                    // The page checks reach the network: off the main thread, each page loads on it.
                    new Thread(() -> {
                        // The worker thread reads the stored language code; 2, 3 and 1 pick a page
                        // set, and any other code loads nothing.
                        AppConfig.getInstance();

                        Context context = settings.getContext();
                        String languageKey = AppConfig.languageKey;
                        if (AppConfig.readInt(context, languageKey) == 2) {
                            try {
                                // Online filename
                                AppConfig.getInstance();
                                String termsUrl = AppConfig.termsUrlBig5;
                                // Up to three tries. First the configured URL; if its check
                                // throws, a fixed online page; if that also throws, the bundled
                                // network-problem page. A check that returns false instead of
                                // throwing ends the chain and leaves the view unchanged.
                                if (AppConfig.checkUrl(termsUrl)) {
                                    // loadUrl has to run on the UI thread, so it is posted to the
                                    // web view; the lambda reads AppConfig.termsUrlBig5 again when
                                    // it runs.
                                    settings.termsWebView.post(() -> settings.termsWebView.loadUrl(AppConfig.termsUrlBig5));
                                }
                            } catch (IOException e0) {
                                try {
                                    // Try loading online version
                                    AppConfig.getInstance();
                                    // Reached only when checking the configured URL threw; this
                                    // page is also checked before it is loaded.
                                    if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/disclaimer_big5.html")) {
                                        settings.termsWebView.post(() -> settings.termsWebView.loadUrl("https://portal2.service.example/st_doc/common/disclaimer_big5.html"));
                                    }
                                } catch (IOException e1) {
                                    // IO Exception - Network error
                                    settings.termsWebView.post(() -> settings.termsWebView.loadUrl("file:///android_asset/network_problem_big5.html"));
                                }
                            }
                        } else {
                            // 确定应用语言
                            AppConfig.getInstance();

                            Context context3 = settings.getContext();
                            // The code is read again here, and 3 selects the pages for that
                            // language with the same three-step chain.
                            if (AppConfig.readInt(context3, languageKey) == 3) {
                                try {
                                    // Online filename
                                    AppConfig.getInstance();
                                    String termsUrl = AppConfig.termsUrlGb;
                                    if (AppConfig.checkUrl(termsUrl)) {
                                        settings.termsWebView.post(() -> settings.termsWebView.loadUrl(AppConfig.termsUrlGb));
                                    }
                                } catch (IOException e0) {
                                    try {
                                        // Try loading online version
                                        AppConfig.getInstance();
                                        if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/disclaimer_gb.html")) {
                                            settings.termsWebView.post(() -> settings.termsWebView.loadUrl("https://portal2.service.example/st_doc/common/disclaimer_gb.html"));
                                        }
                                    } catch (IOException e1) {
                                        // IO Exception - Network error
                                        settings.termsWebView.post(() -> settings.termsWebView.loadUrl("file:///android_asset/network_problem_gb.html"));
                                    }
                                }
                            } else {
                                // 确定应用语言
                                AppConfig.getInstance();

                                Context context1 = settings.getContext();
                                // Code 1 selects the third page set; the chain is the same as
                                // above.
                                if (AppConfig.readInt(context1, languageKey) == 1) {
                                    try {
                                        // Online filename
                                        AppConfig.getInstance();
                                        String termsUrl = AppConfig.termsUrlEn;
                                        if (AppConfig.checkUrl(termsUrl)) {
                                            settings.termsWebView.post(() -> settings.termsWebView.loadUrl(AppConfig.termsUrlEn));
                                        }
                                    } catch (IOException e0) {
                                        try {
                                            // Try loading online version
                                            AppConfig.getInstance();
                                            if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/disclaimer_en.html")) {
                                                settings.termsWebView.post(() -> settings.termsWebView.loadUrl("https://portal2.service.example/st_doc/common/disclaimer_en.html"));
                                            }
                                        } catch (IOException e1) {
                                            // Last step for this language: the page comes from the
                                            // app's bundled assets and needs no network.
                                            settings.termsWebView.post(() -> settings.termsWebView.loadUrl("file:///android_asset/network_problem_en.html"));
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }

                AppConfig.getInstance();
                sessionToken = AppConfig.sessionToken;
                // With a token the disclaimer comes from AppConfig instead of the network, so no
                // thread is started.
                if (!(AppConfig.isEmpty(sessionToken))) {
                    settings.termsWebView.clearCache(true);

                    // Insert the styling before </body>
                    String html = AppConfig.disclaimerHtml.trim();
                    String style = AppConfig.disclaimerStyle.trim();
                    // The style goes in front of every closing body tag. For "<body>Hi</body>" and
                    // style "<style>p{}</style>" the result is
                    // "<body>Hi<style>p{}</style></body>". HTML without a closing body tag gets no
                    // style.
                    String styledHtml = html.replace("</body>", style + "</body>");

                    // With a null base URL the HTML has no page origin, so relative links in it
                    // have nothing to resolve against.
                    settings.termsWebView.loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null);

                    // For one specific package name, the styled load is replaced at once by the
                    // plain trimmed HTML, so that build shows the disclaimer without the added
                    // style.
                    if (settings.getContext().getPackageName().equals("hk.com.lanberel.qmis.token")) {
                        settings.termsWebView.clearCache(true);
                        settings.termsWebView.loadDataWithBaseURL(null, AppConfig.disclaimerHtml.trim(), "text/html", "UTF-8", null);
                    }
                }
                break;
            }
            case 11:
            {
                //Biometrics Disclaimer
                AppConfig.settingPage = "B";
                // As with the other sub-pages, back is shown and help hidden while the biometrics
                // page is open.
                LanberelFragmentMainActivity.backButton.setVisibility(View.VISIBLE);
                LanberelFragmentMainActivity.helpButton.setVisibility(View.GONE);
                LanberelSettingView settings = settingView;

                settings.mainLayout.setVisibility(View.GONE);
                settings.changePasswordLayout.setVisibility(View.GONE);
                settings.termsLayout.setVisibility(View.GONE);
                settings.biometricsLayout.setVisibility(View.VISIBLE);
                settings.aboutLayout.setVisibility(View.GONE);
                // Set up like the terms web view, with 1 as the client's third argument and DOM
                // storage left at its default.
                settings.biometricsWebView = (WebView) settings.findViewById(R.id.SettingBiometricsDisclaimerpWebView);
                settings.biometricsWebView.setWebViewClient(new SettingWebViewClient(settings, AppConfig.sessionTimeout, 1));
                settings.biometricsWebView.getSettings().setJavaScriptEnabled(true);
                settings.biometricsWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
                settings.biometricsWebView.clearCache(true);

                // The page checks reach the network: off the main thread, each page loads on it.
                new Thread(() -> {
                    AppConfig.getInstance();
                    Context context = settings.getContext();
                    String languageKey = AppConfig.languageKey;
                    // Switches on the stored code: 1, 2 and 3 each try a page, and default covers
                    // unset or unknown codes and loads nothing.
                    switch (AppConfig.readInt(context, languageKey)) {
                        case 1: // English
                            try {
                                // Online filename
                                AppConfig.getInstance();
                                String pageUrl = "";
                                // A true check posts the load, and a false one leaves the view
                                // unchanged. An IOException shows the bundled network-problem page
                                // for this language; there is no second online try here.
                                if (AppConfig.checkUrl(pageUrl)) {
                                    settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl(pageUrl));
                                }
                            } catch (IOException e0) {
                                // IO Exception - Network error
                                settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                            break;
                        case 2: // Traditional Chinese
                            try {
                                // Online filename
                                AppConfig.getInstance();
                                String pageUrl = "";
                                // Same pattern for code 2, with that language's bundled
                                // network-problem page on an IOException.
                                if (AppConfig.checkUrl(pageUrl)) {
                                    settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl(pageUrl));
                                }
                            } catch (IOException e0) {
                                // IO Exception - Network error
                                settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl("file:///android_asset/network_problem_big5.html"));
                            }
                            break;
                        case 3: // Simplified Chinese
                            try {
                                // Online filename
                                AppConfig.getInstance();
                                String pageUrl = "";
                                // Same pattern for code 3, with that language's bundled
                                // network-problem page on an IOException.
                                if (AppConfig.checkUrl(pageUrl)) {
                                    settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl(pageUrl));
                                }
                            } catch (IOException e0) {
                                // IO Exception - Network error
                                settings.biometricsWebView.post(() -> settings.biometricsWebView.loadUrl("file:///android_asset/network_problem_gb.html"));
                            }
                            break;
                        default:
                            break;
                    }
                }).start();
                break;
            }
            // Actions 12 and 13 hand off to the private helpers below; the clicked view is passed
            // on, but neither helper reads it.
            case 12:

            //About
            showAbout(view);
            break;
            case 13:

            //ChangePwd
            changePassword(view);
            break;
            // Every action value outside 0 to 13 lands here and refreshes the broker data.
            default:
            {
                // Update broker images and names for all brokers
                // The requests reach the network: off the main thread, the message shows on it.
                new Thread(() -> {
                    // Each broker key in brokerInfoUrls is handled in turn. IO, JSON and
                    // malformed-URL failures set settingView.updateSuccess to false, and the loop
                    // goes on, so one failing broker does not stop the others.
                    Map<String, String> brokerUrls = AppConfig.brokerInfoUrls;
                    Set<Map.Entry<String, String>> brokerEntries = brokerUrls.entrySet();
                    for (Map.Entry<String, String> brokerEntry : brokerEntries) {
                        String brokerKey = (String) brokerEntry.getKey();
                        String brokerValue = (String) brokerEntry.getValue();
                        String url = brokerValue;
                        AppConfig.getInstance();
                        String sessionToken = AppConfig.sessionToken;
                        // The URL is built only when there is no session token; with a token the
                        // configured value is used as it is.
                        if (AppConfig.isEmpty(sessionToken)) {
                            try {
                                // Environment 0 swaps both production hosts for the test host and
                                // adds mode=UAT, 1 adds mode=PROD, and any other value keeps the
                                // URL. The suffixes start with &, so a value ending in "?b=1"
                                // becomes "?b=1&mode=PROD" for environment 1.
                                if (AppConfig.environment == 0) {
                                    String prodHost1 = "portal1.service.example";
                                    String uatHost = "uat-portal.service.example";
                                    url = brokerValue.replace(prodHost1, uatHost);
                                    String prodHost2 = "portal2.service.example";
                                    String uatHost2 = "uat-portal.service.example";
                                    url = url.replace(prodHost2, uatHost2);
                                    String uatMode = "&mode=UAT";
                                    url = url + uatMode;
                                } else if (AppConfig.environment == 1) {
                                    String prodMode = "&mode=PROD";
                                    url = brokerValue + prodMode;
                                } else {
                                    url = brokerValue;
                                }
                                // Append the details of the accounts of this broker
                                AccountDatabase accountDb = AppContextHolder.getAccountDb();

                                ArrayList<String> accounts = new ArrayList<>();
                                accountDb.loadAccounts(accounts);
                                for (String account : accounts){
                                    // Fields: 0 account id, 1 site id, 3 broker key
                                    String[] accountFields = account.split("&&");
                                    String accountId = accountFields[0];
                                    String siteId = accountFields[1];
                                    if(brokerKey.equals(accountFields[3])) {
                                        // This account is for current broker
                                        // append '&siteID='+siteID+'&accID='+accID
                                        String siteParam = "&siteID=";
                                        url = url + siteParam + siteId + "&accID=" + accountId;

                                    }
                                }
                                // Check that the URL can be reached; another answer than 200 falls back
                                // as no answer does
                                AppConfig.getInstance();
                                // A false check is turned into an IOException carrying the URL, so
                                // the same fallback runs as for a network error.
                                if (!AppConfig.checkUrl(url)) {
                                    throw new IOException(url);
                                }
                            } catch (IOException e25) {
                                // Fall back to the stored broker URLs
                                Map<String, String> localUrls = AppConfig.brokerInfoUrls2;
                                Set<Map.Entry<String, String>> localEntries = localUrls.entrySet();

                                for (Map.Entry<String, String> localEntry : localEntries) {
                                    String localKey = (String) localEntry.getKey();
                                    String localValue = (String) localEntry.getValue();
                                    String localUrl;

                                    if (localKey.equals(brokerKey)) {
                                        // Load url for this broker
                                        if (AppConfig.environment == 0) {
                                            String uatMode = "&mode=UAT";
                                            localUrl = localValue + uatMode;
                                        } else if (AppConfig.environment == 1) {
                                            String prodMode = "&mode=PROD";
                                            localUrl = localValue + prodMode;
                                        } else {
                                            localUrl = localValue;
                                        }
                                        // Append the details of the accounts of this broker
                                        AccountDatabase accountDb = AppContextHolder.getAccountDb();

                                        ArrayList<String> accounts = new ArrayList<>();
                                        accountDb.loadAccounts(accounts);
                                        for (String account : accounts) {
                                            // Fields: 0 account id, 1 site id, 3 broker key
                                            String[] accountFields = account.split("&&");
                                            String accountId = accountFields[0];
                                            String siteId = accountFields[1];

                                            if (brokerKey.equals(accountFields[3])) {
                                                // This account is for current broker
                                                // append '&siteID='+siteID+'&accID='+accID
                                                String siteParam = "&siteID=";
                                                localUrl = localUrl + siteParam + siteId + "&accID=" + accountId;
                                            }
                                        }
                                        url = localUrl;
                                    }
                                }
                            }
                        } else {
                            url = brokerValue;
                        }

                        // Make request to get updated broker images/names
                        AppConfig.getInstance();
                        // The request is skipped only when the final URL is empty; every other
                        // value is tried.
                        if (!AppConfig.isEmpty(url)) {
                            try {
                                URL requestUrl = new URL(url);
                                HttpURLConnection connection = null;

                                try {
                                    // The thread policy of this worker thread is set to permit
                                    // everything before the connection opens.
                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                    StrictMode.setThreadPolicy(policy);

                                    // Redirects are not followed, so a 3xx answer is not 200. Like
                                    // any other non-200 status, it stores nothing and leaves
                                    // updateSuccess as it was.
                                    connection = (HttpURLConnection) requestUrl.openConnection();

                                    // Timeout for reading InputStream set to 5000ms.
                                    connection.setReadTimeout(5000);
                                    // Timeout for connection.connect() set to 5000ms.
                                    connection.setConnectTimeout(5000);
                                    // Do not follow redirects
                                    connection.setInstanceFollowRedirects(false);

                                    // HttpURLConnection.HTTP_OK => 200
                                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        InputStream inputStream = connection.getInputStream();

                                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                                        String line;
                                        StringBuffer buffer = new StringBuffer();
                                        // readLine drops the line breaks, so the joined body has
                                        // none; JSON parsing does not need them.
                                        while ((line = reader.readLine()) != null) {
                                            buffer.append(line);
                                        }

                                        reader.close();
                                        inputStream.close();

                                        String response = buffer.toString();

                                        AppConfig.getInstance();
                                        AppConfig.initialize(settingView.getContext());
                                        // Both keys must be present. A missing broker_image or
                                        // broker_name throws JSONException, which marks the update
                                        // as failed and saves nothing for this broker.
                                        JSONObject json = new JSONObject(response);
                                        String brokerImage = json.getString("broker_image");
                                        String brokerName = json.getString("broker_name");

                                        HashMap<String, String> brokerImages = AppConfig.brokerImages;
                                        // The in-memory maps are updated first, then each whole
                                        // map is saved under its key, so entries from earlier
                                        // brokers are written again on each success.
                                        brokerImages.put(brokerKey, brokerImage);

                                        HashMap<String, String> brokerNames = AppConfig.brokerNames;
                                        brokerNames.put(brokerKey, brokerName);

                                        AppConfig.getInstance();
                                        Context imagesContext = settingView.getContext();
                                        String imagesKey = AppConfig.brokerImagesKey;
                                        HashMap<String, String> savedImages = AppConfig.brokerImages;
                                        AppConfig.saveMap(imagesContext, imagesKey, savedImages);

                                        AppConfig.getInstance();
                                        Context namesContext = settingView.getContext();
                                        String namesKey = AppConfig.brokerNamesKey;
                                        HashMap<String, String> savedNames = AppConfig.brokerNames;
                                        AppConfig.saveMap(namesContext, namesKey, savedNames);

                                        // Save the time of this retrieval also
                                        HashMap<String, String> updateTimeMap = new HashMap<String, String>();
                                        // The map has the single key updateTime, holding the day
                                        // with no time of day. It is saved after each successful
                                        // broker.
                                        String datePattern = "yyyy-MM-dd";
                                        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
                                        Date now = new Date();
                                        updateTimeMap.put("updateTime", dateFormat.format(now));

                                        AppConfig.getInstance();
                                        Context timeContext = settingView.getContext();
                                        String updateTimeKey = AppConfig.updateTimeKey;
                                        AppConfig.saveMap(timeContext, updateTimeKey, updateTimeMap);
                                    }
                                } catch (IOException e0) {
                                    // An IO failure in the connection or the read marks the whole
                                    // refresh as failed; the remaining brokers are still tried.
                                    settingView.updateSuccess = false;
                                    e0.printStackTrace();
                                } catch (JSONException je) {
                                    settingView.updateSuccess = false;
                                    je.printStackTrace();
                                } finally {
                                    // The connection is released after success and failure alike,
                                    // as long as it was opened.
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }
                            } catch (MalformedURLException me) {
                                // Invalid request URL
                                settingView.updateSuccess = false;
                                me.printStackTrace();
                            }
                        }
                    } // Finished requesting for all brokers
                    // Posted once after the loop, so a single message covers all brokers and is
                    // shown on the UI thread.
                    settingView.post(() -> {
                        // Display the success/failure message
                        if (settingView.updateSuccess) {
                            settingView.showMessage(0, settingView.getResources().getString(R.string.message_info_update_success));
                            // Reset the flag
                            settingView.updateSuccess = true;
                        } else {
                            settingView.showMessage(1, settingView.getResources().getString(R.string.error_http_error));
                            // Reset the flag
                            settingView.updateSuccess = true;
                        }
                    });
                }).start();

            }
            break;
        }
    }


    /**
     * Checks run in a fixed order, and the first failure shows one toast and stops. The order is:
     * all three fields filled, old password equal to the stored one, new password at least 6
     * characters, new different from old, new equal to the confirmation. Only when all pass is the
     * password saved.
     */
    private void changePassword(View view) {
        AppConfig.getInstance();
        Context context = settingView.getContext();
        String passwordKey = AppConfig.passwordKey;
        String storedPassword = AppConfig.readString(context, passwordKey);
        // Set only once all three fields are non-empty, so the empty-fields toast at the end
        // appears exactly when at least one field is empty, never together with another toast.
        boolean fieldsFilled = false;
        AppConfig.getInstance();
        String oldPassword = settingView.oldPasswordInput.getText().toString();
        if (!AppConfig.isEmpty(oldPassword)) {
            AppConfig.getInstance();
            String newPassword = settingView.newPasswordInput.getText().toString();
            if (!AppConfig.isEmpty(newPassword)) {
                AppConfig.getInstance();
                String confirmPassword = settingView.confirmPasswordInput.getText().toString();
                if (!AppConfig.isEmpty(confirmPassword)) {
                    fieldsFilled = true;
                    // The stored password is compared with the typed old one; any difference,
                    // including case, counts as wrong.
                    if (!storedPassword.equals(settingView.oldPasswordInput.getText().toString())) {
                        //Old password is wrong
                        AppConfig.getInstance();
                        AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.error_old_password_wrong));
                    } else {

                        // Length counts chars: "abc12" has 5 and is refused, while "abc123" has 6
                        // and passes.
                        if (settingView.newPasswordInput.getText().toString().length() < 6) {
                            //New password is too short
                            AppConfig.getInstance();
                            AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.error_new_password_too_short));
                        } else {
                            // At this point the typed old password equals the stored one, so this
                            // refuses reusing the current password.
                            if (settingView.oldPasswordInput.getText().toString().equals(settingView.newPasswordInput.getText().toString())) {
                                //New password is same as old password
                                AppConfig.getInstance();
                                AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.error_same_password));
                            } else {

                                if (!settingView.newPasswordInput.getText().toString().equals(settingView.confirmPasswordInput.getText().toString())) {
                                    //New password not matches confirm password
                                    AppConfig.getInstance();
                                    AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.error_input_password_not_match));
                                } else {
                                    AppConfig.getInstance();
                                    Context saveContext = settingView.getContext();
                                    String saveKey = AppConfig.passwordKey;
                                    String password = settingView.confirmPasswordInput.getText().toString();
                                    // The confirmation text is saved, which the check above makes
                                    // equal to the new password. The fields are then cleared so
                                    // the typed values do not stay on screen.
                                    AppConfig.putValue(saveContext, saveKey, password);
                                    settingView.oldPasswordInput.setText("");
                                    settingView.newPasswordInput.setText("");
                                    settingView.confirmPasswordInput.setText("");
                                    AppConfig.getInstance();
                                    AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.message_change_pwd_success));
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!fieldsFilled) {
            //Some fields are empty
            AppConfig.getInstance();
            // Shown when any of the three fields was empty; none of the other checks ran in that
            // case.
            AppConfig.showToast(settingView.getContext(), settingView.getResources().getString(R.string.error_password_fields_empty));
        }
    }

    /**
     * Shows the about sub-page and loads its page with the same chain as the terms page:
     * configured URL, then a fixed online page, then the bundled network-problem page, chosen by
     * stored language code 2, 3 or 1. Unlike the terms page it has no session-token branch, and
     * DOM storage is left at its default.
     */
    private void showAbout(View view) {
        AppConfig.settingPage = "A";
        LanberelFragmentMainActivity.backButton.setVisibility(View.VISIBLE);
        LanberelFragmentMainActivity.helpButton.setVisibility(View.GONE);
        LanberelSettingView settings = settingView;
        settings.mainLayout.setVisibility(View.GONE);
        settings.changePasswordLayout.setVisibility(View.GONE);
        settings.termsLayout.setVisibility(View.GONE);
        settings.biometricsLayout.setVisibility(View.GONE);
        settings.aboutLayout.setVisibility(View.VISIBLE);
        // The web view is looked up and stored on the settings view on each call, and its client
        // gets 2 as the third argument.
        settings.aboutWebView = (WebView) settings.findViewById(R.id.SettingAboutAppWebView);
        settings.aboutWebView.setWebViewClient(new SettingWebViewClient(settings, AppConfig.sessionTimeout, 2));
        settings.aboutWebView.getSettings().setJavaScriptEnabled(true);
        settings.aboutWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.aboutWebView.clearCache(true);


        // The page checks reach the network: off the main thread, each page loads on it.
        new Thread(() -> {
            // The worker thread reads the stored language code; any code other than 2, 3 or 1
            // loads nothing.
            AppConfig.getInstance();
            Context context = settings.getContext();
            String languageKey = AppConfig.languageKey;
            if (AppConfig.readInt(context, languageKey) == 2) {
                try {
                    // Online filename
                    AppConfig.getInstance();
                    String aboutUrl = AppConfig.aboutUrlBig5;
                    // A false check loads nothing; only an IOException moves on to the fixed
                    // online page.
                    if (AppConfig.checkUrl(aboutUrl)) {
                        // Posted so that loadUrl runs on the UI thread; the lambda reads the
                        // configured URL again when it runs.
                        settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl(AppConfig.aboutUrlBig5));
                    }
                } catch (IOException e0) {
                    try {
                        // Try loading online version
                        AppConfig.getInstance();
                        // Checked before loading; if this check throws too, the bundled page for
                        // this language is shown.
                        if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/about_us_big5.html")) {
                            settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("https://portal2.service.example/st_doc/common/about_us_big5.html"));
                        }
                    } catch (IOException e1) {
                        // Network error, load the network error page
                        settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("file:///android_asset/network_problem_big5.html"));
                    }
                }
            } else {
                // 确定应用语言
                AppConfig.getInstance();
                Context context6 = settings.getContext();
                // Code 3 takes the second page set with the same three-step chain.
                if (AppConfig.readInt(context6, languageKey) == 3) {
                    try {
                        // Online filename
                        AppConfig.getInstance();
                        String aboutUrl = AppConfig.aboutUrlGb;
                        if (AppConfig.checkUrl(aboutUrl)) {
                            settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl(AppConfig.aboutUrlGb));
                        }
                    } catch (IOException e0) {
                        try {
                            // Try loading online version
                            AppConfig.getInstance();
                            if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/about_us_gb.html")) {
                                settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("https://portal2.service.example/st_doc/common/about_us_gb.html"));
                            }
                        } catch (IOException e1) {
                            // Network error, load the network error page
                            settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("file:///android_asset/network_problem_gb.html"));
                        }
                    }
                } else {
                    // 确定应用语言
                    AppConfig.getInstance();
                    Context context9 = settings.getContext();
                    // Code 1 takes the third page set; any other code falls through and leaves the
                    // about view empty.
                    if (AppConfig.readInt(context9, languageKey) == 1) {
                        try {
                            // Online filename
                            AppConfig.getInstance();
                            String aboutUrl = AppConfig.aboutUrlEn;
                            if (AppConfig.checkUrl(aboutUrl)) {
                                settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl(AppConfig.aboutUrlEn));
                            }
                        } catch (IOException e0) {
                            try {
                                // Try loading online version
                                AppConfig.getInstance();
                                // Fixed online page for code 1, tried only after checking the
                                // configured URL threw.
                                if (AppConfig.checkUrl("https://portal2.service.example/st_doc/common/about_us_en.html")) {
                                    settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("https://portal2.service.example/st_doc/common/about_us_en.html"));
                                }
                            } catch (IOException e1) {
                                // Network error, load the network error page
                                settings.aboutWebView.post(() -> settings.aboutWebView.loadUrl("file:///android_asset/network_problem_en.html"));
                            }
                        }
                    }
                }
            }
        }).start();
    }
}
