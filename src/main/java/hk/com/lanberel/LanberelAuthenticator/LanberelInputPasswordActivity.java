/*
 * Entry screen that loads the stored PIN, settings and language into shared AppConfig statics and
 * decides whether a PIN must be created ("N") or checked ("C"). The stored device id is compared
 * with the current ANDROID_ID, and a mismatch wipes the saved credentials and accounts. Each
 * resume may start a fingerprint scan and starts a broker-info thread. It then either runs a
 * version check on a worker thread before showing the layout or the upgrade dialog, or routes to
 * the main screen or the PIN layout. Requests from another app arrive through onNewIntent:
 * processIntent decrypts them with a key looked up in AccountDatabase, stores the fields in
 * AppConfig and opens a swap dialog. sendResultToApp encrypts the reply and sends it back by
 * action. Because these steps share static state, initialize must run before onResume reads the
 * password mode.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ReceiverRegistrar;
import app.auth.AppBroadcastReceiver;
import app.auth.ScreenEventListener;
import app.auth.FingerprintResultListener;

import app.auth.AesCipher;
import app.auth.RootDetector;
import app.auth.PasswordDialogListener;
import app.auth.HelpClickListener;
import app.auth.BrokerInfoUpdater;
import app.auth.CameraRestartListener;
import app.auth.DialogShowRunnable;
import app.auth.DialogCancelListener;
import helper.SwapConfirmListener;
import helper.SwapCancelListener;

import appcontext.AppContextHolder;

import fingerprint.FingerprintAuthenticator;

import fingerprintconfig.FingerprintConfig;

import crypto.FingerprintCryptoHolder;

import hk.com.lanberel.pchk.token.R;

import config.AppConfig;
import app.auth.AccountDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class LanberelInputPasswordActivity extends Activity {

    public static final int DEFAULT_MODE = 0;
    /**
     * Back and help buttons and the tips text are assigned only by initViews; updateTipsText
     * writes to tipsView, so it must run after setContentView.
     */
    public ImageView backButton;
    public ImageView helpButton;
    public TextView tipsView;
    /**
     * Holds the error alert that processIntent shows, so onDestroy can dismiss it; the other
     * dialogs of this class are not kept here.
     */
    public AlertDialog alertDialog;
    /**
     * Request extras saved by onNewIntent. processIntent prefers them over the launch intent's
     * extras, and after a successful decrypt it sets them to empty strings rather than null.
     */
    public String para, srcApp, bic;
    /**
     * deviceId mirrors the ANDROID_ID saved in preferences, storedPassword is the PIN read in
     * initialize, and downloadLink is filled by the version check on a worker thread.
     */
    public String deviceId, storedPassword, downloadLink;
    /**
     * Set in onCreate; serves as the context of the session-timeout dialog built in onResume.
     */
    public LanberelInputPasswordActivity currentActivity = null;
    /**
     * Language read from preferences in initialize and applied to this activity.
     */
    public int savedLanguage;

    /**
     * Receives the "receive_password" action once initialize registers it. onDestroy unregisters
     * it only when the flag below is set, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    public final AppBroadcastReceiver passwordReceiver
            = new AppBroadcastReceiver(3, this);
    // Only initialize() registers it: on a rooted device, or without the permissions, it never runs.
    public boolean passwordReceiverRegistered;

    /**
     * The framework creates activities through a public no-argument constructor; all setup happens
     * in onCreate and initialize.
     */
    public LanberelInputPasswordActivity() {
    }




    /**
     * Checked by hasAllPermissions and requested with code 10 in onCreate. As declared the array
     * is empty, so the check passes and initialize runs at once.
     */
    public final String[] permissions = new String[]{
    };


    /**
     * Encrypts the result and sends it back to the calling app.
     */
    public static void sendResultToApp(String srcApp, String resultCode, String action, String userCode, String token, String time) {
        try {
            // Values are joined unescaped as key=value pairs separated by '&'.
            String result = "srcApp=" + srcApp + "&resultCode=" + resultCode + "&UserCode=" + userCode + "&token=" + token + "&time=" + time;
            String key = AppConfig.paraKey;
            // The UTF-8 bytes are encrypted, then Base64-encoded without line breaks, then
            // URL-encoded so that '+', '/' and '=' survive as an extra value. This is the reverse
            // order of processIntent, which URL-decodes before decrypting.
            String encryptedPara = URLEncoder.encode(Base64.encodeToString(AesCipher.process(result.getBytes("UTF-8"), key.getBytes("UTF-8"), 1),
                    Base64.NO_WRAP), "UTF-8");
            // Clears the flag that processIntent set when it accepted a linked request.
            AppConfig.openedFromLink = false;
            // The reply is addressed by action string rather than by class, so the app that
            // declares that action receives it.
            Intent intent = new Intent(action);
            intent.putExtra("para", encryptedPara);
            // NEW_TASK is required because AppConfig.appContext is a base context, not an
            // activity, and starting an activity from a non-activity context needs this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppConfig.appContext.startActivity(intent);
        } catch (InvalidKeyException e) {
            // Any crypto or encoding failure is only logged: no intent is started and the caller
            // gets no reply.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the encrypted request passed in by another app.
     */
    public final void processIntent() {
        // onNewIntent does not call setIntent, so getIntent() keeps returning the launch intent;
        // later requests arrive through the para, srcApp and bic fields instead.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String srcApp = "";
        String bic = "";
        String para = "";

        // Returns when there is nothing to read: no launch extras and no saved request.
        if (extras == null && this.para == null) {
            return;
        } else if (extras != null) {
            bic = extras.getString("bic");
            srcApp = extras.getString("srcapp");
            para = extras.getString("para");
        }

        // A request saved by onNewIntent overrides the launch extras. After a successful run these
        // fields hold "", not null, so they still win and give an empty para, which skips all the
        // work below.
        if (this.para != null) {
            para = this.para;
            bic = this.bic;
            srcApp = this.srcApp;
        }

        if (para != null && !para.isEmpty()) {
            // The key is cleared first so that a key from an earlier request cannot carry over
            // when lookup is disabled or the environment is neither 0 nor 1.
            AppConfig.paraKey = "";
            // Raised before decryption; sendResultToApp lowers it once a reply has been sent.
            AppConfig.openedFromLink = true;
            try {

                // Reloads configuration so that keyLookupEnabled and environment are current
                // before the key lookup.
                AppConfig.getInstance().loadConfig(AppContextHolder.getContext());
                if (AppConfig.keyLookupEnabled) {

                    // Environment 0 selects the "UAT" key and 1 the "PROD" key; any other value
                    // leaves paraKey empty.
                    if (AppConfig.environment == 0) {
                        AppConfig.paraKey = AccountDatabase.getInstance().lookupKey(bic, srcApp, "UAT", 1);
                    } else if (AppConfig.environment == 1) {
                        AppConfig.paraKey = AccountDatabase.getInstance().lookupKey(bic, srcApp, "PROD", 1);
                    }
                }

                // The extra arrives URL-encoded and must be decoded before the Base64 ciphertext
                // can be decrypted.
                String decodedPara = URLDecoder.decode(para, "UTF-8");
                String decryptedParameter = AesCipher.decrypt(decodedPara, AppConfig.paraKey);

                // The plaintext is '&'-separated key=value pairs, for example
                // "SiteID=12&UserCode=ab&Time=0930", which gives three entries.
                String[] params = decryptedParameter.split("&");

                String siteId = "", requestSrcApp = "", returnAction = "", userCode = "", time = "", activity = "";
                if (params.length > 0) {
                    for (int i = 0; i < params.length; i++) {

                        // A branch matches when the entry merely contains a name, and branches are
                        // tried in this order, so an entry whose value contains an earlier name is
                        // taken by that branch. With limit -1, "Time=" splits to ["Time", ""] and
                        // yields ""; "a=b=c" yields only "b".
                        if (params[i].contains("SiteID")) {
                            siteId = params[i].split("=", -1)[1];
                        } else if (params[i].contains("SrcApp")) {
                            requestSrcApp = params[i].split("=", -1)[1];
                        } else if (params[i].contains("ReturnAction")) {
                            returnAction = params[i].split("=", -1)[1];
                        } else if (params[i].contains("UserCode")) {
                            userCode = params[i].split("=", -1)[1];
                        } else if (params[i].contains("Time")) {
                            time = params[i].split("=", -1)[1];
                        } else if (params[i].contains("Activity")) {
                            activity = params[i].split("=", -1)[1];
                        }
                    }
                }
                // The parsed fields go into shared statics that the swap dialog and later screens
                // read; AppConfig.srcApp takes the value from the extras.
                AppConfig.siteId = siteId;
                AppConfig.srcApp = srcApp;
                // returnAction gets a second URL decode, on top of the decode of the whole para
                // above.
                AppConfig.returnAction = URLDecoder.decode(returnAction, "UTF-8");
                AppConfig.userCode = userCode;
                AppConfig.requestTime = time;
                // Clearing the saved request makes a later call with no new extras do nothing.
                this.bic = "";
                this.srcApp = "";
                this.para = "";

                if (AppConfig.openedFromLink) {
                    // A token is generated from the site id and user code and passed with the
                    // request fields to the swap dialog.
                    String hashedPin = AesCipher.generateToken(AppContextHolder.getContext(), AppConfig.siteId, AppConfig.userCode);

                    showSwapDialog(AppConfig.srcApp, AppConfig.returnAction, activity, AppConfig.userCode, hashedPin, AppConfig.requestTime);
                } else {
                    startActivity(new Intent(AppContextHolder.getContext(), LanberelFragmentMainActivity.class));
                }
            } catch (InvalidKeyException e) {
                // Failures in key lookup, decoding or decryption all end in the same no-user-found
                // alert, kept in alertDialog for onDestroy.
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (BadPaddingException e) {
                e.printStackTrace();
                // Only a padding failure sets decryptFailed. While it is set, onResume shows the
                // PIN layout instead of opening the main screen.
                AppConfig.decryptFailed = true;
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                AppConfig.getInstance();
                alertDialog = AppConfig.showAlert(LanberelInputPasswordActivity.this, getResources().getString(R.string.error_no_user_found));
            }
        }
    }

    public final void initViews() {
        // The layout is inflated on every call; onResume can call this twice in one pass (a
        // pending delete together with a session timeout), which rebinds the views.
        setContentView(R.layout.lanberel_input_password);

        tipsView = findViewById(R.id.input_password_tips);
        backButton = findViewById(R.id.input_password_back_btn);
        helpButton = findViewById(R.id.input_password_qs_btn);

        ImageView logo = findViewById(R.id.input_password_logo);
        // Environment 0 swaps in the UAT logo; otherwise the layout's own image stays.
        if (AppConfig.environment == 0) {
            logo.setImageDrawable(getResources().getDrawable(R.drawable.lanberel_apps_logo_uat));
        }

        // Back and help share one listener class, told apart by its second argument.
        backButton.setOnClickListener(new HelpClickListener(this,
                0));
        helpButton.setOnClickListener(new HelpClickListener(this,
                1));

        // Mode "N" (no stored PIN) is left as it is. Any other mode becomes "D" while a user is
        // queued for deletion, and "C" otherwise.
        if (!"N".equals(AppConfig.passwordMode)) {

            if (AppConfig
                    .getInstance()
                    .isEmpty(AppConfig
                            .getInstance()
                            .getUserToBeDelete())) {
                AppConfig.passwordMode = "C";
            } else {
                AppConfig.passwordMode = "D";
                // In delete mode the back button is shown and help is hidden; onBackPressed then
                // returns to the main screen.
                backButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.GONE);
            }
        }
        // The tips follow the mode just set (mode "D" asks for the PIN to delete).
        updateTipsText();
    }

    public final void initialize() {
        // From API 26 up, registration goes through ReceiverRegistrar; below that,
        // registerReceiver is called directly.
        IntentFilter filter = new IntentFilter();
        filter.addAction("receive_password");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverRegistrar.register(LanberelInputPasswordActivity.this, passwordReceiver, filter);
        } else {
            registerReceiver(passwordReceiver, filter);
        }
        passwordReceiverRegistered = true;

        // The saved PIN; an empty value later selects mode "N".
        storedPassword = AppConfig
                .getInstance()
                .readString(this, AppConfig.passwordKey);

        // The four settings are loaded into statics each time the activity initializes.
        AppConfig.firstSetting = AppConfig
                .getInstance()
                .readSetting(this, AppConfig.firstSettingKey);
        AppConfig.secondSetting = AppConfig
                .getInstance()
                .readSetting(this, AppConfig.secondSettingKey);
        AppConfig.thirdSetting = AppConfig
                .getInstance()
                .readSetting(this, AppConfig.thirdSettingKey);
        AppConfig.fourthSetting = AppConfig
                .getInstance()
                .readSetting(this, AppConfig.fourthSettingKey);

        // The checks run in order, so "en_HK" gives 1, "zh_HK_#Hant" gives 2 and "zh_CN_#Hans"
        // gives 3. A locale matching none, such as "zh_HK" with no script, leaves
        // AppConfig.language unchanged.
        if (Locale.getDefault().toString().contains("en")) {
            AppConfig.language = 1;
        } else if (Locale.getDefault().toString().contains("Hant")) {
            AppConfig.language = 2;
        } else if (Locale.getDefault().toString().contains("Hans")) {
            AppConfig.language = 3;
        }

        // The stored language choice, not the locale-derived value above, is what gets applied to
        // this activity.
        savedLanguage = AppConfig
                .getInstance()
                .readInt(this, AppConfig.languageKey);

        AppConfig
                .getInstance()
                .applyLanguage(this, savedLanguage);

        // Reads this app's private preferences file, named by the package name plus prefSuffix; a
        // missing id gives "".
        deviceId = getSharedPreferences(getPackageName()
                + AppConfig.prefSuffix,
                MODE_PRIVATE)
                .getString(AppConfig.deviceIdKey, "");

        // On first run the current ANDROID_ID is saved, so the comparison below matches.
        if (AppConfig.getInstance().isEmpty(deviceId)) {
            deviceId = Settings.Secure
                    .getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppConfig
                    .getInstance()
                    .putString(this, AppConfig.deviceIdKey, deviceId);
        }

        String androidId = Settings.Secure
                .getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // A saved id that differs from the current ANDROID_ID, for example after data is restored
        // onto another device, wipes the PIN, the secondary token, the settings and every accounts
        // row, then saves the new id.
        if (!deviceId.equals(androidId)) {
            AppConfig
                    .getInstance()
                    .putValue(this, AppConfig.passwordKey, "");
            AppConfig
                    .getInstance()
                    .putValue(this, AppConfig.secondaryTokenKey, "");
            AppConfig
                    .getInstance()
                    .putString(this, AppConfig.settingKey, "");
            // storedNumber and storedIndex are written with their current static values rather
            // than reset.
            AppConfig
                    .getInstance()
                    .saveStoredNumber(this, AppConfig.storedNumber);
            AppConfig
                    .getInstance()
                    .saveStoredIndex(this, AppConfig.storedIndex);
            // Clearing the local copy makes the check below choose mode "N", so a new PIN is
            // requested.
            storedPassword = "";
            deviceId = Settings.Secure
                    .getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppConfig
                    .getInstance()
                    .putString(this, AppConfig.deviceIdKey, deviceId);
            // A null where-clause deletes every row of the accounts table.
            AppContextHolder.getAccountDb().db.delete("accounts", null, null);
        }

        // Empty PIN means create mode "N"; otherwise check mode "C". initViews may later turn "C"
        // into "D".
        if (AppConfig.getInstance().isEmpty(storedPassword)) {
            AppConfig.passwordMode = "N";
        } else {
            AppConfig.passwordMode = "C";
        }


        AppConfig.getInstance().setUUID(this);

        // Loaded after the possible wipe, so they reflect what was just saved.
        AppConfig.storedNumber = AppConfig.getInstance().loadStoredNumber(this);
        AppConfig.storedIndex = AppConfig.getInstance().loadStoredIndex(this);
        // Kept in a static for code with no activity at hand, such as sendResultToApp and
        // showSwapDialog.
        AppConfig.appContext = getBaseContext();
    }

    /**
     * To update tips of this activity.
     */
    public final void updateTipsText() {
        // The tip depends on the mode and on whether fingerprint PIN is enabled; for example mode
        // "C" with it enabled shows input_pw_forcheck.
        String lock = AppConfig.getInstance().isFingerPinEnabled(AppContextHolder.getContext()) ? "Unlock" : "Lock";

        // A mode outside N, C, R and D leaves the previous text. A null mode would throw
        // NullPointerException, so initialize must have set it first.
        switch (AppConfig.passwordMode) {
            case "N":
                tipsView.setText(getString(R.string.input_pw_new));
                break;
            case "C":
                if (lock.equals("Unlock")) {
                    tipsView.setText(getString(R.string.input_pw_forcheck));
                } else {
                    tipsView.setText(getString(R.string.input_pw_forcheck_nofingerprint));
                }
                break;
            case "R":
                // The retype text contains HTML and is rendered with Html.fromHtml.
                tipsView.setText(Html.fromHtml(getString(R.string.input_pw_retype)));
                break;
            case "D":
                if (lock.equals("Unlock")) {
                    tipsView.setText(getString(R.string.input_pw_fordelete));
                } else {
                    tipsView.setText(getString(R.string.input_pw_fordelete_nofingerprint));
                }
                break;
        }
    }

    public final void showRootedDeviceAlert(Activity activity) {
        // A null activity shows nothing; the dialog is shown through runOnUiThread, so this may be
        // called from any thread.
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.root_device_encounter);
            builder.setPositiveButton(R.string.alert_ok_title, new PasswordDialogListener(this, 1));
            activity.runOnUiThread(new DialogShowRunnable(builder, 1));
        }
    }

    public final void showSwapDialog(String srcApp, String returnAction, String activity, String userCode, String hashedPin, String time) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppConfig.appContext.getResources().getString(R.string.swap_copy_caption));
        // The confirm listener receives every request field together with the generated token.
        builder.setPositiveButton(R.string.alert_swap_yes_title, new SwapConfirmListener(srcApp, returnAction, activity, userCode, hashedPin, time, 1));

        // For the two listed package names no negative button is added.
        if (!AppConfig.appContext.getPackageName().equals("hk.com.lanberel.uob.token") && !AppConfig.appContext.getPackageName().equals("hk.com.lanberel.uobuser.token")){
            builder.setNegativeButton(R.string.alert_no_title, new SwapCancelListener(srcApp, returnAction, activity, userCode, hashedPin, time));
        }

        final AlertDialog dialog = builder.create();
        // An AlertDialog creates its buttons only in show(), so the centering below must come
        // after it.
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.gravity = Gravity.CENTER;
        positiveButton.setLayoutParams(positiveButtonLL);

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        negativeButtonLL.gravity = Gravity.CENTER;
        negativeButton.setLayoutParams(negativeButtonLL);
        // Back or an outside tap cancels the dialog through this listener.
        dialog.setOnCancelListener(new DialogCancelListener(1));
    }

    @Override
    public final void onBackPressed() {
        // With a user queued for deletion, back returns to the main screen; otherwise an exit
        // confirmation appears. super is not called, so back never finishes the activity directly.
        if (!AppConfig
                .getInstance()
                .isEmpty(
                        AppConfig.getInstance()
                                .getUserToBeDelete())) {
            Intent intent = new Intent(getApplication(), LanberelFragmentMainActivity.class);
            startActivity(intent);
        } else {
            AppConfig.getInstance().showExitConfirm(LanberelInputPasswordActivity.this, getResources().getString(R.string.message_exit));
        }
    }

    /**
     * Checks every requested permission the same way ContextCompat.checkSelfPermission does.
     */
    private boolean hasAllPermissions() {
        if (permissions != null) {
            for (String permission : permissions) {
                // A null entry throws at once rather than being skipped.
                if (permission == null) {
                    throw new NullPointerException("permission must be non-null");
                }
                int result;
                // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it counts as
                // granted whenever notifications are enabled for the app.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                    result = NotificationManagerCompat.from(this).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                } else {
                    // Other permissions are checked against this process's pid and uid.
                    result = checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
                }
                // Stops at the first permission that is not granted.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved for the session-timeout dialog in onResume.
        currentActivity = this;

        // With root checking on, a rooted device gets only the alert; initialize never runs, so no
        // stored settings or password mode are loaded.
        if (AppConfig.rootCheckEnabled) {
            if (RootDetector.isDeviceRooted()) {
                showRootedDeviceAlert(LanberelInputPasswordActivity.this);
            } else {
                // Package names containing ".uob." skip the permission check and initialize at
                // once. Others request any missing permission with code 10 and initialize in
                // onRequestPermissionsResult.
                if(!getPackageName().contains(".uob.")) {
                	if (!hasAllPermissions()) {
                		ActivityCompat.requestPermissions(this, permissions, 10);
                	} else {
                		initialize();
                	}
                } else{
                	initialize();
                }
            }
        } else {
            if(!getPackageName().contains(".uob.")) {
            	if (!hasAllPermissions()) {
            		ActivityCompat.requestPermissions(this, permissions, 10);
            	} else {
            		initialize();
            	}
            } else{
            	initialize();
            }
        }
    }


    @Override
    public final void onDestroy() {
        // Dismissing the alert before destruction avoids a leaked-window error.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // The flag is set only by initialize, so a rooted device that never initialized skips the
        // unregister.
        if (passwordReceiverRegistered) {
            unregisterReceiver(passwordReceiver);
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras go into fields because getIntent() still returns the first intent, and
        // processIntent reads these fields first.
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            bic = bundle.getString("bic");
            srcApp = bundle.getString("srcapp");
            para = bundle.getString("para");
        }
        // A rooted device with root checking on gets the alert, and the request is not processed.
        if (AppConfig.rootCheckEnabled) {
            if (RootDetector.isDeviceRooted()) {
                showRootedDeviceAlert(LanberelInputPasswordActivity.this);
            } else {
                processIntent();
            }
        } else {
            processIntent();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancels any running fingerprint scan when the activity leaves the foreground; onResume
        // starts a new one.
        if (AppConfig.fingerprintAuthenticator != null && AppConfig.fingerprintAuthenticator.config != null) {
            AppConfig.fingerprintAuthenticator.config.cancel();
        }

        // onResume shows the session-timeout dialog only while this is false.
        AppConfig.wasPaused = true;

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 10 matches the request made in onCreate; initialize runs whether or not the
        // permissions were granted.
        switch (requestCode) {
            case 10: {
                initialize();
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A rooted device gets only the root dialog of onCreate: no fingerprint, version check or PIN.
        if (AppConfig.rootCheckEnabled && RootDetector.isDeviceRooted()) {
            return;
        }
        // Set before any routing below.
        AppConfig.wasResumed = true;

        // Fingerprint is offered only in check or delete mode, and only when fingerprint PIN is
        // enabled.
        boolean locked = AppConfig.getInstance().isFingerPinEnabled(AppContextHolder.getContext());
        if ((AppConfig.passwordMode.equals("C") || AppConfig.passwordMode.equals("D")) && locked) {
            Context context = AppContextHolder.getContext();
            // Created once and kept in AppConfig so that onPause can cancel its scan.
            if (AppConfig.fingerprintAuthenticator == null) {
                AppConfig.fingerprintAuthenticator = new FingerprintAuthenticator(context);  //初始化指纹模块
            }
            FingerprintAuthenticator fingerprintAuthenticator = AppConfig.fingerprintAuthenticator;
            FingerprintResultListener resultListener =
                    new FingerprintResultListener(
                            context, 1);
            if (fingerprintAuthenticator.isFingerprintEnable()) {
                FingerprintConfig config = fingerprintAuthenticator.config;
                // Each resume resets the shared config: a 60 timeout, a fresh callback, cleared
                // cancellation and an attempt count of 0.
                config.timeout = 60;
                config.callback = resultListener;
                config.cancelled = false;
                config.attemptCount = 0;

                boolean supported = true;
                try {
                    // If isSupported throws, supported stays true, so authentication is still
                    // attempted.
                    if (!FingerprintConfig.isSupported()) {
                        supported = false;
                    } else {
                        config.cryptoObject = new FingerprintCryptoHolder(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (supported) {
                    try {
                        // A new CancellationSignal is made for each scan because a cancelled
                        // signal cannot be reused.
                        config.cancellationSignal = new CancellationSignal();
                        config.detector.authenticate(config.cryptoObject, config.cancellationSignal, new ScreenEventListener(22, config));
                    } catch (Throwable e) {
                        // Any failure to start the scan is reported to the callback as a failed
                        // result.
                        config.notifyResult(false);
                    }
                }
            }
        }

        // Runs on every resume on its own thread, with this activity as its context.
        BrokerInfoUpdater thread = new BrokerInfoUpdater();
        thread.context = this;
        thread.start();

        if (AppConfig.versionCheckEnabled) {

            // The check reaches the network: off the main thread, its answer shows on it.
            new Thread(() -> {
                HttpURLConnection con = null;
                // 0: no upgrade, 1: optional upgrade, 2: forced upgrade
                int upgradeType = 0;

                try {

                    // Permits network access on this worker thread only; a StrictMode thread
                    // policy applies to the calling thread, so the main thread keeps its own.
                    StrictMode.ThreadPolicy policy
                            = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    // This app's versionName is appended to versionCheckUrl as-is, for example
                    // "2.1.0".
                    String url = AppConfig.versionCheckUrl + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    HashMap siteByAccount = new HashMap();
                    final ArrayList accounts = new ArrayList<String>();

                    final String preHashString = "&siteID|accID={";
                    // Fills the list with stored account entries, each in "key&&value" form.
                    AppContextHolder.getAccountDb().loadAccounts(accounts);

                    // Account data is added only when accountScope is "*ALL" and at least one
                    // entry exists. Because the map keeps one value per key, a repeated key keeps
                    // its last value.
                    if (AppConfig.accountScope == "*ALL" && accounts.size() > 0) {
                        for (Object account : accounts) {
                            String[] fields = ((String) account).split("&&");
                            siteByAccount.put(fields[0], fields[1]);
                        }

                        Iterator it = siteByAccount.entrySet().iterator();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(preHashString);

                        int count = 0;
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            // A comma goes before every pair except the first. For entries
                            // "a1&&s1" and "a2&&s2" the URL gains "&siteID|accID={s1|a1,s2|a2}",
                            // with the pairs in HashMap order, which is not fixed.
                            if (count != 0) {
                                stringBuilder.append(",");
                            }
                            stringBuilder.append(pair.getValue()).append("|").append(pair.getKey());
                            count++;
                        }
                        url += stringBuilder.toString();
                        url += "}";
                    }

                    URL versionUrl = new URL(url);

                    con = (HttpURLConnection) versionUrl.openConnection();

                    // Read and connect timeouts of 3000 ms each bound how long the screen waits.
                    // Redirects are not followed, so a 3xx answer counts as no upgrade.
                    con.setReadTimeout(3000);
                    con.setConnectTimeout(3000);
                    con.setInstanceFollowRedirects(false);

                    // Any answer other than 200 leaves upgradeType at 0.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = con.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

                        StringBuffer stringBuffer = new StringBuffer();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuffer.append(line);
                        }

                        reader.close();
                        responseStream.close();

                        String response = stringBuffer.toString();

                        try {
                            // getString throws JSONException when a key is missing, which leaves
                            // upgradeType at 0. Only the exact string "True" counts, and the force
                            // flag is checked before the optional one.
                            JSONObject json = new JSONObject(response);

                            String link = json.getString("download_link");
                            String forceUpgrade = json.getString("is_force_upgrade");
                            String optionalUpgrade = json.getString("is_optional_upgrade");
                            // Written on this worker thread before the dialog is posted.
                            downloadLink = link;

                            if (forceUpgrade.equals("True")) {
                                upgradeType = 2;
                            } else if (optionalUpgrade.equals("True")) {
                                upgradeType = 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Lookup and network failures are only logged; the screen then appears as if
                    // no upgrade were needed.
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, releasing the connection.
                    if (con != null) {
                        con.disconnect();
                    }
                }

                // The screen or the upgrade dialog, on the main thread.
                final int upgrade = upgradeType;
                runOnUiThread(() -> {
                    // No upgrade shows the PIN layout; with the version check on, this is the only
                    // path by which onResume shows it.
                    if (upgrade == 0) {
                        initViews();
                    } else if (upgrade == 1 || upgrade == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.message_new_version_upgrade);
                        // The dialog cannot be dismissed: a forced upgrade offers only the update
                        // button, and an optional one adds cancel.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.alert_update, new PasswordDialogListener(LanberelInputPasswordActivity.this, 3));
                        if (upgrade == 1) {
                            builder.setNegativeButton(R.string.alert_cancel_title, new PasswordDialogListener(LanberelInputPasswordActivity.this, 0));
                        }
                        builder.show();
                    }
                });
            }).start();

        } else {
            // A null pending-delete user is normalized to "" so the equals calls below cannot
            // throw.
            if (AppConfig.getInstance().getUserToBeDelete() == null) {
                AppConfig.getInstance().setUserToBeDelete("");
            }

            // In check mode, with no timeout and nothing to delete, the main screen opens directly
            // after its idle timer is cancelled. After a failed decryption the PIN layout shows
            // instead.
            if (AppConfig.passwordMode.equals("C") && !AppConfig.sessionTimedOut && AppConfig.getInstance().getUserToBeDelete().equals("")) {
                if (LanberelFragmentMainActivity.idleTimer != null) {
                    LanberelFragmentMainActivity.idleTimer.cancel();
                }
                if (!AppConfig.decryptFailed) {
                    startActivity(new Intent(getApplication(), LanberelFragmentMainActivity.class));
                } else {
                    initViews();
                }
            } else {
                // A pending delete shows the PIN layout, which initViews has switched to mode "D".
                if (!AppConfig.getInstance().getUserToBeDelete().equals("")) {
                    initViews();
                }

                // A timed-out session shows the PIN layout and, unless the activity has been
                // paused, a notice whose OK button restarts through CameraRestartListener.
                if (AppConfig.sessionTimedOut) {
                    initViews();
                    if (!AppConfig.wasPaused) {
                        LanberelFragmentMainActivity.getInstance();
                        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(currentActivity);
                        dialogBuilder.setMessage(getResources().getString(R.string.message_session_timeout));
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(R.string.alert_ok_title, new CameraRestartListener(1));
                        dialogBuilder.create().show();
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
