/*
 * Hosts the app's three main panels (a PIN list frame, a settings view and a registration view) in
 * one activity, and each show method makes one of them visible and hides the other two. Each show
 * method first records its panel in the shared AppConfig.screenState ("P", "S" or "Q") and ends
 * with updateButtons, which reads that state to set the top-bar buttons, so the state must be
 * written before the call. The views are kept in static fields assigned in onCreate, so the static
 * helpers work only after onCreate has run. Every touch release and back press restarts an idle
 * countdown. Lifecycle callbacks set AppConfig flags that onRestart combines to relaunch the app
 * when the countdown expired while paused.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.auth.ScreenEventListener;
import app.auth.ConfigLoadTask;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fingerprint.FingerprintAuthenticator;

import worker.BackgroundWorker;

import app.auth.IdleTimer;
import app.auth.PinListFragment;
import app.auth.DialogCloseListener;
import app.auth.MainActivityClickListener;
import app.auth.PreferenceReader;
import app.auth.UobsRegisterFragment;

import hk.com.lanberel.pchk.token.R;

import config.AppConfig;

import appcontext.AppContextHolder;

import java.io.IOException;

/**
 * 主 Activity（最外層容器）。
 * 
 * 管理整個 App 的主要畫面切換，包括：
 *   PIN Code 清單（pinListView）、設定頁（settingView）、註冊頁（registrationView）
 * 透過 bottomNavigation 的三個 Tab 在這三個 View 之間切換。
 */
public class LanberelFragmentMainActivity extends AppCompatActivity {

    /**
     * Static so the static helpers showPinList, resetSettingView and updateButtons can reach it;
     * it is null until onCreate assigns it, and each new activity overwrites it.
     */
    public static LanberelSettingView settingView;  // 設定頁控制器
    public ImageView logoImage;                  // App Logo ImageView

    public static FrameLayout pinListView;             // PIN Code 清單容器
    public static LanberelRegistrationView registrationView;  // Token 註冊容器
    public static BottomNavigationView bottomNavigation;   // 底部導航列

    public static ImageView backButton;   // 返回鍵（頂部 Action Bar）
    public static ImageView editButton;   // 編輯鍵（頂部 Action Bar）
    public static ImageView helpButton;   // 教學按鈕

    public final static LanberelFragmentMainActivity instance = new LanberelFragmentMainActivity();

    public LanberelFragmentMainActivity() {
        super();
    }

    public static LanberelFragmentMainActivity getInstance() {
        return instance;
    }

    /**
     * Shared by every instance; resetIdleTimer cancels whatever timer is stored here before
     * storing the new one, so only the latest countdown stays referenced.
     */
    public static CountDownTimer idleTimer = null; // 閒置計時器（CountDownTimer 實例）

    // 有登入使用者時在背景執行緒啟動的工作
    public final ConfigLoadTask firstWorker = new ConfigLoadTask(2);
    /**
     * Both tasks are started on new threads in onCreate, and only when AppConfig.activeUser is not
     * empty; each onCreate starts the same Runnable objects again.
     */
    public final ConfigLoadTask secondWorker = new ConfigLoadTask(3);

    /**
     * 切換到 PIN Code 清單頁面。
     * - 隱藏 settingView 和 registrationView，顯示 pinListView
     * - 關閉 QR 掃描器、更新頂部按鈕狀態
     */
    public static void showPinList() {
        // Written before updateButtons runs at the end, because updateButtons reads it to decide
        // whether to show the edit button.
        AppConfig.screenState = "P";
        settingView.setVisibility(View.GONE);
        pinListView.setVisibility(View.VISIBLE);
        registrationView.setVisibility(View.GONE);
        // Leaving registration stops the scanner camera; updateButtons repeats the same
        // null-guarded stop for state "P".
        if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();
        updateButtons();
    }

    /**
     * 清空設定頁所有輸入欄，並將閒置逾時時間顯示回 IdleSettingEditView。
     * 每次「進入設定」和「從子頁面返回主設定」時都呼叫。
     *
     * getIdleTime(context) 取得當前閒置逾時設定（毫秒），
     *   /60000 轉換為分鐘數後顯示
     */
    public static void resetSettingView() {
        ((EditText) settingView.findViewById(R.id.oldPasswordEditText)).setText("");
        ((EditText) settingView.findViewById(R.id.newPasswordEditText)).setText("");
        ((EditText) settingView.findViewById(R.id.comfirmNewPasswordEditText)).setText("");

        // Unlike the three password fields above, this lookup is null-checked, so a layout without
        // this id simply skips the idle display.
        Button idleTimeButton = (Button) settingView.findViewById(R.id.IdleSettingEditView);
        if (idleTimeButton != null) {
            // The idle time is read in milliseconds and shown in whole minutes by integer
            // division: 300000 / 60000 shows 5, and 90000 shows 1. The empty-string prefix turns
            // the number into text.
            idleTimeButton.setText("" + AppConfig.getInstance().getIdleTime(AppContextHolder.getContext()) / 60000);
        }

    }

    /**
     * 根據當前 screenState 更新頂部 Action Bar 按鈕的顯示/隱藏狀態。
     *
     * 一開始隱藏返回鍵和編輯鍵，顯示教學按鈕，然後依狀態（AppConfig.screenState）：
     *   "S" = 設定頁：關閉 QR 掃描器
     *   "P" = PIN Code 清單：關閉 QR 掃描器，顯示編輯鍵
     *   "Q" = 註冊頁：不再變更
     *   "Z" = 關閉 QR 掃描器，顯示編輯鍵
     */
    public static void updateButtons() {
        // Each call first sets a baseline (back and edit hidden, help shown) so the branches only
        // turn things on; no branch here ever shows the back button.
        backButton.setVisibility(View.GONE); //default: hidden
        editButton.setVisibility(View.GONE); //default: hidden
        helpButton.setVisibility(View.VISIBLE);

        // equals is called on screenState, so a null state would throw NullPointerException; a
        // state matching no branch keeps just the baseline.
        if (AppConfig.screenState.equals("S")) { //setting window
            if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();
        } else if (AppConfig.screenState.equals("P")) {
            if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();
            editButton.setVisibility(View.VISIBLE);
        } else if (AppConfig.screenState.equals("Q")) { //registration window => no change

        } else if (AppConfig.screenState.equals("Z")) {
            // "Z" is handled exactly like "P": the camera is stopped and the edit button is shown.
            if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();
            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 每次螢幕接觸（ACTION_UP）時重置閒置計時器，
     * 確保所有互動都會重置超時倒數。
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP restarts the countdown, so a tap or drag resets it once rather than on
        // every move event; the event is still passed to super so views receive it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            resetIdleTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 系統返回鍵（實體鍵 / 手勢）的處理。
     */
    @Override
    public final void onBackPressed() {


        // In the settings screen the back key goes to the settings main page when on a settings
        // sub-page, and to the PIN list when settingPage is "M".
        if (AppConfig.screenState.equals("S")) {
            if (!AppConfig.settingPage.equals("M")) {
                // The back and help buttons are set directly here rather than through
                // updateButtons, and the settings fields are cleared before the
                // goBackToSettingMain action is broadcast.
                backButton.setVisibility(View.GONE);
                helpButton.setVisibility(View.VISIBLE);
                resetSettingView();

                Intent intent = new Intent();
                intent.setAction("goBackToSettingMain");
                intent.putExtra("goBackToSettingMain", "goBackToSettingMain");
                sendBroadcast(intent);

            } else {
                showPinList();
                // Clicking the nav item programmatically also selects the PIN tab in the bottom
                // bar and fires the item-selected listener set in onCreate.
                bottomNavigation.findViewById(R.id.action_pinlist).performClick();

            }
        } else if (AppConfig.screenState.equals("P")) {
            // On the PIN list the back key does not leave the activity; it only shows an exit
            // confirmation with the message_exit text.
            AppConfig.getInstance().showExitConfirm(this, getResources().getString(R.string.message_exit));
        } else if (AppConfig.screenState.equals("Q")) {
            // Registration goes back to the PIN list the same way as the settings main page does.
            showPinList();
            bottomNavigation.findViewById(R.id.action_pinlist).performClick();
        }

        // Runs for every state, including one that matches no branch, so any back press counts as
        // activity.
        resetIdleTimer();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Views can only be looked up after setContentView; the static fields below are replaced
        // each time an activity is created.
        setContentView(R.layout.lanberel_fragment_main);

        // get resource
        settingView = (LanberelSettingView) findViewById(R.id.view_setting);
        pinListView = (FrameLayout) findViewById(R.id.view_pinlist);
        registrationView = (LanberelRegistrationView) findViewById(R.id.view_register);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        logoImage = (ImageView) findViewById(R.id.fragment_main_logo);
        backButton = (ImageView) findViewById(R.id.main_back_btn);
        editButton = (ImageView) findViewById(R.id.main_edit_btn);
        helpButton = (ImageView) findViewById(R.id.main_help_btn);

        editButton.setTag(R.drawable.edit);

        // set default view: pinlist
        bottomNavigation.findViewById(R.id.action_pinlist).performClick();

        // 偵測環境, 更改 LOGO
        if (AppConfig.environment == 0) {
            // Environment 0 swaps in the alternate logo; any other value keeps the layout's
            // default image.
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.lanberel_apps_logo_uat));
        }

        // Show tutorial dialog with help page.
        Bundle extras = getIntent().getExtras();
        // Extras without the ShowTuto key show no tutorial.
        if (extras != null && "Y".equals(extras.getString("ShowTuto"))) {

            // setCancelable(false) stops back presses and outside touches from closing the dialog,
            // leaving the button listener set below as the way to close it.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//for no action bar or no title
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.help_dialog);
            // The params are copied from the window and widened to full screen, but they are
            // applied only after dialog.show() at the end of this block.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            WebView webView = (WebView) dialog.findViewById(R.id.webView_dialog);
            webView.getSettings().setJavaScriptEnabled(true);
            Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);


            // Each language first tries its configured help URL, then a fixed URL, then the bundled
            // page; a check that throws IOException or returns false goes on to the next.
            // The page checks reach the network: off the main thread, each page loads on it.
            new Thread(() -> {
                // readInt is called again in each else-if, so the preference may be read three
                // times; a language value other than 1, 2 or 3 loads nothing and the help WebView
                // stays blank.
                if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 2) { //big5
                    try {
                        // checkUrl may return false or throw IOException; the false case is turned
                        // into a throw so that both failures reach the same fallback in the catch.
                        if (AppConfig.getInstance().checkUrl(AppConfig.helpUrlBig5))
                            webView.post(() -> webView.loadUrl(AppConfig.helpUrlBig5));
                        else
                            throw new IOException(AppConfig.helpUrlBig5);

                    } catch (IOException e) {
                        try {
                            if (AppConfig.getInstance().checkUrl("https://docs.example/st_doc/common/help.html?lang=big5&webViewMode=Y&firstInstallMode=Y")) {
                                webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=big5&webViewMode=Y&firstInstallMode=Y"));
                            } else {
                                throw new IOException("https://docs.example/st_doc/common/help.html?lang=big5&webViewMode=Y&firstInstallMode=Y");
                            }
                        } catch (IOException e1) { //fail
                            // The switch has only a default branch, so every environment gets the
                            // same bundled offline page for this language.
                            switch (AppConfig.environment) {
                                default:
                                    webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_big5.html"));
                                    break;
                            }
                        }
                    }
                } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 3) { //gb
                    try {
                        if (AppConfig.getInstance().checkUrl(AppConfig.helpUrlGb)) {
                            webView.post(() -> webView.loadUrl(AppConfig.helpUrlGb));

                        } else {
                            throw new IOException(AppConfig.helpUrlGb);
                        }
                    } catch (IOException e) {
                        try {
                            if (AppConfig.getInstance().checkUrl("https://docs.example/st_doc/common/help.html?lang=gb&webViewMode=Y&firstInstallMode=Y")) {
                                webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=gb&webViewMode=Y&firstInstallMode=Y"));
                            } else {
                                throw new IOException("https://docs.example/st_doc/common/help.html?lang=gb&webViewMode=Y&firstInstallMode=Y");
                            }
                        } catch (IOException e1) { //not found
                            switch (AppConfig.environment) {
                                default:
                                    webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_gb.html"));
                                    break;
                            }
                        }
                    }
                } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 1) { //en
                    try {
                        if (AppConfig.getInstance().checkUrl(AppConfig.helpUrlEng))
                            webView.post(() -> webView.loadUrl(AppConfig.helpUrlEng));
                        else
                            throw new IOException(AppConfig.helpUrlEng);

                    } catch (IOException e) {

                        try {
                            if (AppConfig.getInstance().checkUrl("https://docs.example/st_doc/common/help.html?lang=eng&webViewMode=Y&firstInstallMode=Y")) {

                                webView.post(() -> webView.loadUrl("https://docs.example/st_doc/common/help.html?lang=eng&webViewMode=Y&firstInstallMode=Y"));

                            } else {
                                throw new IOException("https://docs.example/st_doc/common/help.html?lang=eng&webViewMode=Y&firstInstallMode=Y");
                            }
                        } catch (IOException e1) { //not found
                            switch (AppConfig.environment) {
                                default:
                                    webView.post(() -> webView.loadUrl("file:///android_asset/network_problem_en.html"));
                                    break;
                            }
                        }
                    }
                }
            }).start();

            dialogButton.setOnClickListener(new DialogCloseListener(dialog, 0));
            dialog.show();
            // Attributes are set after show(); the background thread may still be checking URLs
            // while the dialog is already on screen.
            dialog.getWindow().setAttributes(lp);
        }
        //end dialog

        updateButtons();
        // set bottom navigation listener
        bottomNavigation.setOnNavigationItemSelectedListener(new ScreenEventListener(24, this));
        // set back button listener
        backButton.setOnClickListener(new MainActivityClickListener(this, 0));
        // set edit button listener
        editButton.setOnClickListener(new MainActivityClickListener(this, 1));
        // set help button listener
        helpButton.setOnClickListener(new MainActivityClickListener(this, 2));

        // Starts the first idle countdown for this activity; touches and back presses restart it
        // later.
        resetIdleTimer();

        // Background config loading runs only when a user is recorded; an empty activeUser skips
        // both threads.
        if (!AppConfig.getInstance().isEmpty(AppConfig.activeUser)) {
            new Thread(firstWorker).start();
            new Thread(secondWorker).start();

        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // screenState lives in static AppConfig, so a recreated activity reopens the panel that
        // was last shown, and any state other than "Q" or "S" falls back to the PIN list. These
        // clicks come after the navigation listener is set, unlike the default click earlier.
        if (AppConfig.screenState.equals("Q")) {

            showRegistration();
            bottomNavigation.findViewById(R.id.action_qrscanner).performClick();

            // When a registration URL is already stored, the WebView layout replaces the BIC
            // layout that showRegistration may have shown, that URL is loaded, and the progress
            // indicator is hidden.
            if (!AppConfig.getInstance().isEmpty(AppConfig.registrationUrl)) {
                ((View) registrationView.findViewById(R.id.RegistrationWebViewLayout)).setVisibility(View.VISIBLE);
                ((View) registrationView.findViewById(R.id.RegistrationBICLayout)).setVisibility(View.GONE);
                ((WebView) registrationView.findViewById(R.id.RegistrationWebViewView)).loadUrl(AppConfig.registrationUrl);
                AppConfig.getInstance().hideProgress(AppContextHolder.getContext());
            }
        } else if (AppConfig.screenState.equals("S")) {
            showSettings();
            bottomNavigation.findViewById(R.id.action_setting).performClick();
        } else {
            showPinList();
        }

        // Cleared after setup so that a newly created activity is not treated as paused, destroyed
        // or restoring.
        AppConfig.paused = false;
        AppConfig.destroyed = false;
        AppConfig.restoring = false;

        // 指紋認證功能啟動，同步開始
        FingerprintAuthenticator fingerprintAuthenticator = AppConfig.fingerprintAuthenticator;
        // 指紋認證器起動
        if (fingerprintAuthenticator != null) {
            // The fingerprint worker starts only when both the authenticator and its worker exist.
            BackgroundWorker worker = fingerprintAuthenticator.worker;
            if (worker != null) {
                worker.start();
            }
        }
    }


    @Override
    public final void onPause() {
        super.onPause();
        // paused stays true until onCreate or onResume clears it; onRestart checks it together
        // with timerExpired.
        AppConfig.paused = true;
        if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();
        // Each view is looked up and null-checked before use, so pausing before the list has
        // created them changes nothing; otherwise the list is hidden and the placeholder shows the
        // refreshing text.
        if (pinListView.findViewById(R.id.null_user_list) != null)
            pinListView.findViewById(R.id.null_user_list).setVisibility(View.VISIBLE);
        if (pinListView.findViewById(R.id.user_list) != null)
            pinListView.findViewById(R.id.user_list).setVisibility(View.GONE);
        if (pinListView.findViewById(R.id.blank_list_textview) != null)
            ((TextView) pinListView.findViewById(R.id.blank_list_textview)).setText(getResources().getString(R.string.refreshing));


        // Resets the keyboard's password mode to "C" on every pause, so a new-password or confirm
        // step in progress does not carry over.
        AppConfig.passwordMode = "C";
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        AppConfig.restarted = true;
        // The app relaunches only if the countdown ran out while paused; paused is cleared first
        // because restartApp skips the relaunch while paused is true.
        if (AppConfig.paused && AppConfig.timerExpired) {
            AppConfig.paused = false;
            restartApp();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This will be trigger during onCreate().
        AppConfig.paused = false;
        // Clearing paused here also lets a later restartApp call go ahead with its relaunch.
        AppConfig.destroyed = false;

        PreferenceReader reader = new PreferenceReader(AppContextHolder.getContext());
        // The preferences file is named after the package plus AppConfig.prefSuffix; a missing key
        // yields "", which is passed to reader.read like any stored value.
        android.content.SharedPreferences preferences = getSharedPreferences(getPackageName() + AppConfig.prefSuffix, MODE_PRIVATE);

        String storageKey = AppConfig.getInstance().tokenStorageKey;
        String encryptedRetryUrl = preferences.getString(storageKey, ""); //read
        // A non-empty result shows the download-token error dialog (mode 3) on every resume until
        // the stored value reads back empty; equals is called on the result, so it must not be
        // null.
        AppConfig.overrideDownloadUrl = reader.read(encryptedRetryUrl);

        if (!AppConfig.overrideDownloadUrl.equals("")) {
            registrationView.showDialog(3, AppContextHolder.getContext(), getResources().getString(R.string.error_reg_download_token));
        }

        if (AppConfig.showPinListOnResume) {
            bottomNavigation.findViewById(R.id.action_pinlist).performClick();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppConfig.destroyed = true;
    }

    public final void restartApp() {
        // The edit button is shown whatever the screenState, and edit mode and any pending user
        // deletion are cleared even when no relaunch follows.
        backButton.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        PinListFragment.editMode = false;
        AppConfig.getInstance().setUserToBeDelete("");

        switch (AppConfig.environment) {
            case 0:
                break;
            default:
                break;
        }

        // IF does not pause program, restart it.
        if (!AppConfig.paused) {
            // The activity finishes and then starts the package's launch intent with CLEAR_TOP, so
            // the app starts again from its launcher activity.
            finish();
            Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }
    }

    //show PIN Code Registration
    /**
     * 切換到 Token 註冊頁面。
     *
     * 版面顯示邏輯：
     *   - pendingRegistration 為空：隱藏 RegistrationBICLayout，
     *     顯示 RegistrationWebView 並依環境與語言載入註冊網址
     *   - 否則顯示 RegistrationBICLayout
     *
     *   套件名稱為 "hk.com.lanberel.uo_bs.token" 時：
     *     - 隱藏上述兩個版面
     *     - 顯示 uobSgTokenView，用 FragmentTransaction 注入 UobsRegisterFragment
     */
    public final void showRegistration() {
        // The state is set first, then the panels are switched and the dedicated-fragment
        // container is hidden before the registration layout is chosen.
        AppConfig.screenState = "Q";
        settingView.setVisibility(View.GONE);
        pinListView.setVisibility(View.GONE);
        registrationView.setVisibility(View.VISIBLE);

        ((View) registrationView.findViewById(R.id.uobSgTokenView)).setVisibility(View.GONE);

        // An empty pendingRegistration means the WebView form; otherwise only the BIC layout is
        // made visible, and the WebView layout keeps whatever visibility it already had.
        if (AppConfig.getInstance().isEmpty(AppConfig.pendingRegistration)) { //no bic component

            ((View) registrationView.findViewById(R.id.RegistrationBICLayout)).setVisibility(View.GONE);

            ((View) registrationView.findViewById(R.id.RegistrationWebViewLayout)).setVisibility(View.VISIBLE);
            final WebView regWebView = (WebView) registrationView.findViewById(R.id.RegistrationWebViewView);
            // Environment 0 uses prodBaseUrl and 1 uses devBaseUrl; any other environment, or a
            // language outside 1 to 3, loads nothing. For example, environment 1 with language 3
            // loads devBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + allMarker +
            // "&lang=gb".
            switch (AppConfig.environment) {
                case 0:
                    if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 2) { //chinese
                        regWebView.loadUrl(AppConfig.prodBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=big5");
                    } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 3) { //chinese
                        regWebView.loadUrl(AppConfig.prodBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=gb");
                    } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 1) { //english
                        regWebView.loadUrl(AppConfig.prodBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=eng");
                    }
                    break;
                case 1:
                    if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 2) { //chinese
                        regWebView.loadUrl(AppConfig.devBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=big5");
                    } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 3) { //chinese
                        regWebView.loadUrl(AppConfig.devBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=gb");
                    } else if (AppConfig.getInstance().readInt(AppContextHolder.getContext(), AppConfig.languageKey) == 1) { //english
                        regWebView.loadUrl(AppConfig.devBaseUrl + "SoftwareTokenRegistrationWebView.aspx?site=" + AppConfig.allMarker + "&lang=eng");
                    }
                    break;
            }
        } else { //BIC pending
            ((View) registrationView.findViewById(R.id.RegistrationBICLayout)).setVisibility(View.VISIBLE);
        }

        // 此套件名稱使用獨立的註冊 Fragment
        if (AppConfig.appContext.getPackageName().equals("hk.com.lanberel.uo_bs.token")) {

            ((View) registrationView.findViewById(R.id.RegistrationBICLayout)).setVisibility(View.GONE);
            ((View) registrationView.findViewById(R.id.RegistrationWebViewLayout)).setVisibility(View.GONE);
            ((View) registrationView.findViewById(R.id.uobSgTokenView)).setVisibility(View.VISIBLE);

            // For this package both layouts chosen above are hidden again, and each call replaces
            // the container's contents with a new fragment and adds the transaction to the back
            // stack.
            UobsRegisterFragment newFragment = new UobsRegisterFragment(0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.uobSgTokenView, newFragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();

        }
        // In state "Q", updateButtons only applies its baseline, so the help button is visible and
        // back and edit are hidden.
        updateButtons();
    }

    //show settings
    public final void showSettings() {
        // The camera is stopped directly here as well as inside updateButtons for "S".
        AppConfig.screenState = "S";
        settingView.setVisibility(View.VISIBLE);
        pinListView.setVisibility(View.GONE);
        registrationView.setVisibility(View.GONE);
        if (AppConfig.scannerView != null) AppConfig.scannerView.stopCamera();

        // If settings was last left on a sub-page, the same broadcast the back key uses is sent,
        // so the settings view returns to its main page before the fields are cleared.
        if (!AppConfig.settingPage.equals("M")) {
            Intent intent = new Intent();
            intent.setAction("goBackToSettingMain");
            intent.putExtra("goBackToSettingMain", "goBackToSettingMain");
            sendBroadcast(intent);
        }
        resetSettingView();
        updateButtons();
    }

    /**
     * 啟動閒置逾時計時器（時長為 AppConfig.idleTimeout）。
     * 每次互動（點擊、返回）後都會呼叫，重置計時器。
     */
    public final void resetIdleTimer() {
        // Any fresh interaction clears timerExpired, so onRestart will not relaunch the app until
        // the new countdown runs out.
        AppConfig.timerExpired = false;

        // The old countdown is cancelled first; otherwise every touch would leave another timer
        // running.
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        // CountDownTimer.start() returns the timer itself, so the running instance is stored for
        // the next cancel; the length is AppConfig.idleTimeout as read at this call.
        idleTimer = new IdleTimer(this, AppConfig.idleTimeout).start();

    }
}
