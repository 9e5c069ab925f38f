package config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AesCipher;
import app.auth.DialogActionListener;
import app.auth.TwoStepPreferenceReader;
import appcontext.AppContextHolder;
import fingerprint.FingerprintAuthenticator;
import hk.com.lanberel.pchk.token.PCHKTokenApplication;
import hk.com.lanberel.pchk.token.R;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The app's shared settings and state. Every member is static; getInstance() only exists because
 * callers reach the members through it (and it loads the saved config once per app context).
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context loadedFrom;
    private static ProgressDialog progress;

    // Server environment (0 UAT, 1 PROD); nothing sets it, the app runs against PROD.
    public static int environment = 1;
    // Set by PCHKTokenApplication.
    public static int appType;
    public static boolean rootCheckEnabled, versionCheckEnabled;
    public static String allMarker = "", appKey = "", emptyPath = "", versionCheckUrl = "";
    public static String disclaimerUrlEn = "", disclaimerUrlBig5 = "", disclaimerUrlGb = "";
    public static String termsUrlEn = "", termsUrlBig5 = "", termsUrlGb = "";
    public static String helpUrlEng = "", helpUrlBig5 = "", helpUrlGb = "";
    public static String englishHelpUrl = "", big5HelpUrl = "", gbHelpUrl = "";
    public static String aboutUrlEn = "", aboutUrlBig5 = "", aboutUrlGb = "";
    // Registration pages: prodBaseUrl and devBaseUrl start as the registration base that
    // PCHKTokenApplication sets (stFrontUrl, stFrontBaseUrl); a mapped BIC gives prodBaseUrl and
    // uatBaseUrl its own page, which is also the start page reloaded after a registration.
    public static String prodBaseUrl = "", devBaseUrl = "", uatBaseUrl = "", registrationUrl = "";
    public static String siteMappingBase = PCHKTokenApplication.getDomainUrl() + "/st/Web/siteMapping?action=getSiteMapping&site=";
    public static String[] hostWhitelist = {"vendor.example"};
    public static String brokerListUrl = "", appSiteId = "", currentBic = "", pendingRegistration = "";
    // accountScope is compared by reference with the literal "*ALL": the version check sends all accounts.
    public static String activeUser = "", sessionToken = "", accountScope = "*ALL", versionLabel = "";
    public static String disclaimerHtml = "", disclaimerFooter = "", disclaimerStyle = "";
    public static final HashMap<String, String> siteUrlMap = new HashMap<>();

    // Keys shared with the token server: sw_token (decryptionKey) and its inner secret (keySuffix).
    public static String decryptionKey = "sw_token_key", keySuffix = "ST";

    // Preferences: getPackageName() + prefSuffix holds the plain values, the PIN goes through
    // TwoStepPreferenceReader.
    public static final String prefSuffix = "_config";
    public static final String passwordKey = "password", secondaryTokenKey = "secondaryToken";
    public static final String languageKey = "language", deviceIdKey = "deviceId";
    public static final String tokenStorageKey = "registrationData", updateTimeKey = "updateTime";
    public static final String settingKey = "setting", firstSettingKey = "setting1",
            secondSettingKey = "setting2", thirdSettingKey = "setting3", fourthSettingKey = "setting4";
    public static final String brokerImagesKey = "brokerImages", brokerNamesKey = "brokerNames",
            brokerInfoUrlsKey = "brokerInfoUrls", brokerInfoUrls2Key = "brokerInfoUrls2";
    private static final String IDLE_KEY = "idleTimeout", WEB_KEY = "webTimeout",
            FINGERPRINT_KEY = "fingerprint", NUMBER_KEY = "storedNumber", INDEX_KEY = "storedIndex";

    // Broker maps keyed by registration id.
    public static final HashMap<String, String> brokerImages = new HashMap<>(), brokerNames = new HashMap<>(),
            brokerInfoUrls = new HashMap<>(), brokerInfoUrls2 = new HashMap<>();

    // Screen state: lock mode "N"/"R"/"C"/"D", screen "P"/"Q"/"S", settings page "M"/"C"/"T"/"B"/"A".
    public static String passwordMode = "", screenState = "P", settingPage = "M";
    public static String password = "", overrideDownloadUrl = "", paraKey = "", scannerValue = "";
    public static String siteId = "", srcApp = "", returnAction = "", userCode = "", requestTime = "";
    public static String firstSetting, secondSetting, thirdSetting, fourthSetting;
    private static String userToBeDelete = "";
    public static int language = 1, errorCode, storedNumber, storedIndex, otpPeriod = 30;
    public static boolean openedFromLink, keyLookupEnabled = true, decryptFailed, dialogShowing, exitRequested;
    public static boolean paused, destroyed, restarted, restoring, timerExpired, sessionTimedOut, wasPaused,
            wasResumed, showPinListOnResume;
    public static boolean showIdleTimeMessage = true, showSessionTimeoutMessage = true, skipPrimaryConfirm,
            skipSecondaryConfirm, tokenAlwaysVisible;
    // The PIN list shows each account's broker name above its account.
    public static boolean showDisplayName = true;
    public static Context appContext;
    public static ZXingScannerView scannerView;
    public static FingerprintAuthenticator fingerprintAuthenticator;

    // Timeouts in ms: idle (choices in minutes) and web pages (choices in seconds).
    private static final int IDLE_DEFAULT = 5 * 60000;
    public static int webTimeoutDefault = 30000, sessionTimeout = webTimeoutDefault, idleTimeout = IDLE_DEFAULT;
    public static String[] primaryOptions = {"1", "2", "3", "5", "10", "15", "20", "30"};
    public static int[] timeOptions = {30, 60, 120};

    // PIN list state.
    public static final HashMap<String, Boolean> pinRefreshFlags = new HashMap<>();
    public static final HashMap<String, String> shownPins = new HashMap<>();
    public static final HashMap<String, Object> tokenCountdowns = new HashMap<>();
    public static final ArrayList<String> shownTokens = new ArrayList<>();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        Context context = AppContextHolder.getContext();
        if (context != null && context != loadedFrom) {
            loadedFrom = context;
            loadConfig(context);
        }
        return INSTANCE;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean checkValue(String s) {
        return !isEmpty(s);
    }

    // ---- plain preferences ----
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + prefSuffix, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String readSetting(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static String getDeviceId(Context context, String key) {
        return readSetting(context, key);
    }

    // The device id goes out as the "uuid" of token downloads; it is the one the lock screen checks.
    public static void setUUID(Context context) {
        if (isEmpty(getDeviceId(context, deviceIdKey))) {
            putString(context, deviceIdKey, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }

    public static int loadStoredNumber(Context context) {
        return prefs(context).getInt(NUMBER_KEY, 0);
    }

    public static void saveStoredNumber(Context context, int n) {
        prefs(context).edit().putInt(NUMBER_KEY, n).apply();
    }

    public static int loadStoredIndex(Context context) {
        return prefs(context).getInt(INDEX_KEY, 0);
    }

    public static void saveStoredIndex(Context context, int n) {
        prefs(context).edit().putInt(INDEX_KEY, n).apply();
    }

    // ---- the app PIN (encrypted preferences) ----
    public static String readString(Context context, String key) {
        return new TwoStepPreferenceReader(context).getString(key, "");
    }

    public static void putValue(Context context, String key, String value) {
        new TwoStepPreferenceReader(context).edit().putString(key, value).apply();
    }

    // The first entry of a new PIN is kept in password until it is retyped.
    public static void resetInput(Context context) {
        password = "";
    }

    public static String getUserToBeDelete() {
        return userToBeDelete;
    }

    public static void setUserToBeDelete(String user) {
        userToBeDelete = user;
    }

    // ---- language: 1 English, 2 Traditional Chinese, 3 Simplified Chinese ----
    public static int readInt(Context context, String key) {
        return prefs(context).getInt(key, language);
    }

    public static void saveLanguage(Context context, int lang) {
        prefs(context).edit().putInt(languageKey, lang).apply();
    }

    public static void applyLanguage(Context context, int lang) {
        Locale locale = lang == 2 ? Locale.TRADITIONAL_CHINESE : lang == 3 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            Resources res = c.getResources();
            Configuration conf = res.getConfiguration();
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    // ---- timeouts ----
    public static int getIdleTime(Context context) {
        return prefs(context).getInt(IDLE_KEY, IDLE_DEFAULT);
    }

    public static void saveIdleTimeout(Context context, int ms) {
        prefs(context).edit().putInt(IDLE_KEY, ms).apply();
    }

    public static int getWebTimeout(Context context) {
        return prefs(context).getInt(WEB_KEY, webTimeoutDefault);
    }

    public static void saveSessionTimeout(Context context, int ms) {
        prefs(context).edit().putInt(WEB_KEY, ms).apply();
    }

    // ---- fingerprint unlock ----
    public static boolean isFingerPinEnabled(Context context) {
        return prefs(context).getBoolean(FINGERPRINT_KEY, false);
    }

    public static void setFingerprintEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean(FINGERPRINT_KEY, on).apply();
    }

    // ---- maps, saved as JSON text ----
    public static void saveMap(Context context, String key, Map<String, String> map) {
        putString(context, key, new JSONObject(map).toString());
    }

    public static void writeMap(Context context, String key, Map<String, String> map) {
        saveMap(context, key, map);
    }

    public static HashMap<String, String> readMap(Context context, String key) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs(context).getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!json.isNull(k)) {
                    map.put(k, json.getString(k));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    // Loads the broker maps and timeouts back from the preferences.
    public static void loadConfig(Context context) {
        reload(context, brokerImagesKey, brokerImages);
        reload(context, brokerNamesKey, brokerNames);
        reload(context, brokerInfoUrlsKey, brokerInfoUrls);
        reload(context, brokerInfoUrls2Key, brokerInfoUrls2);
        idleTimeout = getIdleTime(context);
        sessionTimeout = getWebTimeout(context);
    }

    private static void reload(Context context, String key, HashMap<String, String> map) {
        HashMap<String, String> saved = readMap(context, key);
        // Unchanged maps are left alone: the broker updates reload while iterating brokerInfoUrls.
        if (!saved.equals(map)) {
            map.clear();
            map.putAll(saved);
        }
    }

    public static void initialize(Context context) {
        loadConfig(context);
    }

    // Saves what loadConfig loads.
    public static void persistState(Context context) {
        saveMap(context, brokerImagesKey, brokerImages);
        saveMap(context, brokerNamesKey, brokerNames);
        saveMap(context, brokerInfoUrlsKey, brokerInfoUrls);
        saveMap(context, brokerInfoUrls2Key, brokerInfoUrls2);
        saveIdleTimeout(context, idleTimeout);
        saveSessionTimeout(context, sessionTimeout);
    }

    // ---- URLs ----
    // True on HTTP 200, false on another status; IOException when the server cannot be reached.
    public static boolean checkUrl(String url) throws IOException {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    // A base URL that page names can be appended to.
    public static String normalizeUrl(String url) {
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    // ---- secrets ----
    // The "key" of a scanned registration code: Base64 of Blowfish/ECB/PKCS5 with appKey; "" if it
    // does not decrypt.
    public static String decryptBlowfish(String text) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appKey.getBytes("UTF-8"), "Blowfish"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            return "";
        }
    }

    // The token secret of a scanned registration: AesCipher text under decryptionKey; "" if it does
    // not decrypt.
    public static String decodeSecret(String text) {
        try {
            return AesCipher.decrypt(text, decryptionKey);
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            return "";
        }
    }

    // ---- UI ----
    // The loading indicator shown for the wait ends when the action starts.
    public static void postDelayed(Runnable runnable, long delayMs) {
        MAIN.postDelayed(() -> {
            hideProgress(null);
            runnable.run();
        }, delayMs);
    }

    public static void showProgress(Context context) {
        hideProgress(context);
        progress = ProgressDialog.show(context, null, null, true, false);
    }

    public static void hideProgress(Context context) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
    }

    // OK on the keypad: an earlier pending submit is dropped and the loading indicator is shown.
    public static void resetPendingAction(Context context) {
        MAIN.removeCallbacksAndMessages(null);
        showProgress(context);
    }

    // A message with an OK button; it takes the place of the loading indicator.
    public static AlertDialog showAlert(Context context, String message) {
        hideProgress(context);
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.alert_ok_title, null).show();
    }

    public static void showMessage(Context context, String message) {
        showAlert(context, message);
    }

    public static void showError(Context context, String message) {
        showAlert(context, message);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // OK leaves the app (DialogActionListener's default case), Cancel stays.
    public static void showExitConfirm(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.alert_ok_title, new DialogActionListener(4, activity))
                .setNegativeButton(R.string.alert_cancel_title, null).show();
    }

}
