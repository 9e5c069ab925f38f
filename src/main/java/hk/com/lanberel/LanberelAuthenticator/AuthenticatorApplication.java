package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.t_2;

import app.auth.DialogShowRunnable;
import app.auth.DirectoryCleaner;
import app.auth.ScannerStopListener;

import hk.com.lanberel.pchk.token.R;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;

import buildinfo.AppBuildConfig;

import reporting.AcraCoreConfig;
import reporting.AcraHttpSenderConfig;

import org.acra.ACRA;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.xmlpull.v1.XmlPullParserException;

import reportconfig.AcraConfigBuilder;
import reportconfig.DialogConfig;
import reportconfig.HttpSenderConfig;
import reportconfig.ToastConfig;

import pinningconfig.NetworkSecurityConfigParser;

import fingerprint.FingerprintAuthenticator;
import fingerprintdevice.FingerprintDetector;
import fingerprintconfig.FingerprintConfig;
import config.AppConfig;
import appcontext.AppContextHolder;
import pinning.PolicyDumpWriter;
import pinning.TrustKitInstance;
import listeners.ExceptionListener;

/**
 * Crash reports are sent as JSON by HTTP POST. The annotation values are overridden at runtime in
 * attachBaseContext.
 */
@AcraCoreConfig(buildConfigClass = AppBuildConfig.class, reportFormat = StringFormat.JSON)
@AcraHttpSenderConfig(
    httpMethod = HttpSender.Method.POST,
    uri = "https://reports.example:8443/acra/report.php?api_key=YOUR_API_KEY"
)
public class AuthenticatorApplication extends Application implements Application.ActivityLifecycleCallbacks {

  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // ACRA is configured and initialized here rather than in onCreate so that crashes during the
    // rest of application startup are also reported.
    final AcraConfigBuilder builder = new AcraConfigBuilder(this);
    builder.buildConfigClass = AppBuildConfig.class;
    HttpSenderConfig senderConfig = (HttpSenderConfig) builder.getConfig(HttpSenderConfig.class);
    // The package name and the current time in milliseconds are added to the query string. The
    // time is taken once per process start, not per report.
    senderConfig.uri = "https://reports.example:8443/acra/report.php?api_key=YOUR_API_KEY&package=" + getPackageName() + "&time=" + System.currentTimeMillis();
    senderConfig.httpMethod = HttpSender.Method.POST;
    senderConfig.enabled = true;
    ToastConfig toastConfig = (ToastConfig) builder.getConfig(ToastConfig.class);
    // The toast and dialog text come from the config's own context, so string resources must
    // already be resolvable at attachBaseContext time.
    toastConfig.text = toastConfig.context.getString(R.string.ACRA_toast_text);
    toastConfig.enabled = true;
    DialogConfig dialogConfig = (DialogConfig) builder.getConfig(DialogConfig.class);
    dialogConfig.text = dialogConfig.context.getString(R.string.ACRA_dialog_text);
    dialogConfig.icon = android.R.drawable.ic_dialog_info;
    dialogConfig.title = getResources().getString(R.string.ACRA_dialog_title);
    dialogConfig.theme = R.style.Theme_AppCompat_Dialog;
    dialogConfig.enabled = true;
    ACRA.init(this, builder);
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    int sdkVersion;
    // The lock on TrustKitInstance.class makes the null check and the assignment below one step,
    // so a second initialization always fails instead of replacing the instance.
    synchronized (TrustKitInstance.class) {
      if (TrustKitInstance.instance != null) {
        throw new IllegalStateException("TrustKit has already been initialized");
      }
      sdkVersion = Build.VERSION.SDK_INT;
      // On Android N the manifest must reference the same network security policy
      if (sdkVersion == Build.VERSION_CODES.N) {
        ApplicationInfo applicationInfo = getApplicationInfo();
        PolicyDumpWriter dumpWriter = new PolicyDumpWriter();
        // -1 is a sentinel. If dump() reports no network security config entry, the value stays -1
        // and startup aborts.
        dumpWriter.networkSecurityConfigRes = -1;
        applicationInfo.dump(dumpWriter, "");
        int policyRes = dumpWriter.networkSecurityConfigRes;
        if (policyRes == -1) {
          throw new t_2("TrustKit was initialized with a network policy that was not properly configured for Android N - make sure it is in the App's Manifest.");
        }
        // The resource named in the manifest must be the same one parsed below. Otherwise the
        // platform and TrustKit would enforce different policies.
        if (policyRes != R.xml.network_security_config) {
          throw new t_2("TrustKit was initialized with a different network policy than the one configured in the App's manifest.");
        }
      }
      NetworkSecurityConfigParser policy;
      try {
        // Any parse or certificate failure is rethrown as t_2, so the application never starts
        // without a loaded pinning policy.
        policy = NetworkSecurityConfigParser.parse(this, getResources().getXml(R.xml.network_security_config));
      } catch (XmlPullParserException ex) {
        throw new t_2("Could not parse network security policy file");
      } catch (IOException ex) {
        throw new t_2("Could not parse network security policy file");
      } catch (CertificateException ex) {
        throw new t_2("Could not find the debug certificate in the network security police file");
      }
      TrustKitInstance.instance = new TrustKitInstance(this, policy);
    }

    Log.e("AppInit" , "onCreate Application 4 : ");
    // From API 28, WebView data directories cannot be shared between processes. Each process gets
    // a suffix equal to its own process name. If no running process matches myPid, the suffix
    // stays null.
    if (sdkVersion >= Build.VERSION_CODES.P) {
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix started");
      String suffix = null;
      ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.pid == Process.myPid()) {
          String processName = appProcess.processName;
          suffix = processName;
          break;
        }
      }
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix ended "+suffix);
      // This call must run before any WebView is created in this process.
      android.webkit.WebView.setDataDirectorySuffix(suffix);
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix ended");
    }
    Log.e("AppInit" , "onCreate Application 4 : ");
    // Remote WebView debugging is turned on only in builds flagged debuggable.
    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
      android.webkit.WebView.setWebContentsDebuggingEnabled(true);
    }
    try {
      // A failed cleanup of the data directory must not stop startup, so every Throwable is
      // swallowed.
      DirectoryCleaner.clean(getApplicationContext().getApplicationInfo().dataDir);
    } catch (Throwable tr) {
      // cleanup failures are ignored
    }
    Context applicationContext = getApplicationContext();
    synchronized (AppContextHolder.class) {
      // The context is stored only on the first call, while state is 0. Later calls leave the
      // holder unchanged.
      if (AppContextHolder.state == 0) {
        AppContextHolder.release();
        AppContextHolder.state = 1;
        AppContextHolder.context = applicationContext;
      }
    }
    registerActivityLifecycleCallbacks(this);

  }
  @Override
  public final void onTerminate() {
    // onTerminate is not called on real devices, so this release cannot be relied on in
    // production.
    AppContextHolder.release();
    super.onTerminate();
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

  @Override
  public final void onActivityStarted(Activity activity) { }

  @Override
  public final void onActivityResumed(Activity activity) {
    // The authenticator is built lazily on the first resumed activity and then kept in AppConfig
    // for the life of the process.
    Context context = getApplicationContext();
    if (AppConfig.fingerprintAuthenticator == null) {
      AppConfig.fingerprintAuthenticator = new FingerprintAuthenticator(context);
      AppConfig.fingerprintAuthenticator.setSupportAndroidL(true);
      AppConfig.fingerprintAuthenticator.setExceptionListener(new ExceptionListener());
      // Probe the fingerprint hardware and enrolled fingerprints
      FingerprintAuthenticator authenticator = AppConfig.fingerprintAuthenticator;
      FingerprintConfig fingerprint = new FingerprintConfig();
      fingerprint.attemptCount = 0;
      // Up to 3 attempts are allowed, counting from 0.
      fingerprint.attemptLimit = 3;
      fingerprint.hardwareEnabled = false;
      fingerprint.fingerprintRegistered = false;
      fingerprint.stopped = false;
      Context authContext = authenticator.context;
      fingerprint.keyHolder = authenticator.keyHolder;
      fingerprint.handler = new Handler(Looper.getMainLooper());
      try {
        FingerprintDetector detector = new FingerprintDetector();
        detector.context = authContext;
        fingerprint.detector = detector;
        fingerprint.hardwareEnabled = detector.isHardwareDetected();
        // If this probe throws, hardwareEnabled and fingerprintRegistered stay false. The
        // authenticator then gets neither an available nor a registered fingerprint config.
        FingerprintManager fingerprintManager = (FingerprintManager) authContext.getSystemService("fingerprint");
        fingerprint.fingerprintRegistered = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
      } catch (Throwable e) {
        if (fingerprint.keyHolder != null) {
          e.getLocalizedMessage();
        }
      }
      // A registered fingerprint is recorded only when hardware is also present.
      if (fingerprint.isHardwareEnable()) {
        authenticator.availableFingerprint = fingerprint;
        if (fingerprint.isRegisteredFingerprint()) {
          authenticator.registeredFingerprint = fingerprint;
        }
      }
    }

    // This check runs on every resume. A change in enrolled fingerprints clears the login and
    // shows an alert on the UI thread.
    if (AppConfig.fingerprintAuthenticator.isFingerprintChanged()) {
      AppConfig.resetLogin(activity, false);
      Context ctx = activity;
      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setMessage(getString(R.string.fingerprint_changed));
      b.setPositiveButton(R.string.alert_ok_title, new ScannerStopListener(0));
      activity.runOnUiThread(new DialogShowRunnable(b, 0));
    }
  }

  @Override
  public final void onActivityPaused(Activity activity) { }

  @Override
  public final void onActivityStopped(Activity activity) { }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

  @Override
  public final void onActivityDestroyed(Activity activity) { }

}
