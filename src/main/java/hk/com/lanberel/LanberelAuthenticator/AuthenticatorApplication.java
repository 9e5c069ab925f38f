/*
 * Sets up process-wide services: crash reporting is configured in attachBaseContext, before
 * onCreate runs. onCreate then starts TrustKit certificate pinning, gives each process its own
 * WebView data directory on Android P and later, passes the data directory to
 * DirectoryCleaner.restrictToOwner, and stores the application context once in AppContextHolder.
 * The application registers itself for activity lifecycle callbacks, and only the resume callback
 * does any work. On the first resume it builds the shared fingerprint authenticator in AppConfig.
 * On every resume it checks whether the enrolled fingerprints changed, and if so it turns the
 * fingerprint setting off and alerts the user.
 */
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

import app.auth.DialogShowRunnable;
import app.auth.DirectoryCleaner;
import app.auth.CameraRestartListener;

import hk.com.lanberel.pchk.token.R;

import java.util.List;

import buildinfo.AppBuildConfig;

import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;

import org.acra.ACRA;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;

import com.datatheorem.android.trustkit.TrustKit;

import fingerprint.FingerprintAuthenticator;
import fingerprintdevice.FingerprintDetector;
import fingerprintconfig.FingerprintConfig;
import config.AppConfig;
import appcontext.AppContextHolder;
import listeners.ExceptionListener;

@AcraCore(buildConfigClass = AppBuildConfig.class, reportFormat = StringFormat.JSON)
@AcraHttpSender(
    httpMethod = HttpSender.Method.POST,
    uri = "https://reports.example:8443/acra/report.php?api_key=YOUR_API_KEY"
)
public class AuthenticatorApplication extends Application implements Application.ActivityLifecycleCallbacks {

  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // The builder is handed to ACRA.init at the end of this method, so every setter below must run
    // before that call; reports are then sent as POST to the URI built here.
    final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
    builder.setBuildConfigClass(AppBuildConfig.class);
    HttpSenderConfigurationBuilder senderConfig = builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class);
    // The package name and the time are fixed once, when the context attaches, so every report
    // from this process carries the same time value, the process start moment in milliseconds.
    senderConfig.setUri("https://reports.example:8443/acra/report.php?api_key=YOUR_API_KEY&package=" + getPackageName() + "&time=" + System.currentTimeMillis());
    senderConfig.setHttpMethod(HttpSender.Method.POST);
    senderConfig.setEnabled(true);
    ToastConfigurationBuilder toastConfig = builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class);
    // The toast and dialog text are read here, so string resources must already be resolvable
    // at attachBaseContext time.
    toastConfig.setText(getString(R.string.ACRA_toast_text));
    toastConfig.setEnabled(true);
    DialogConfigurationBuilder dialogConfig = builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class);
    dialogConfig.setText(getString(R.string.ACRA_dialog_text));
    dialogConfig.setResIcon(android.R.drawable.ic_dialog_info);
    dialogConfig.setTitle(getResources().getString(R.string.ACRA_dialog_title));
    dialogConfig.setResTheme(R.style.Theme_AppCompat_Dialog);
    dialogConfig.setEnabled(true);
    // ACRA.init runs here rather than in onCreate so that crashes during the rest of startup,
    // including onCreate, are reported.
    ACRA.init(this, builder);
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    int sdkVersion;
    // TrustKit loads the pinning policy named by the manifest's networkSecurityConfig; a second
    // initialization or a policy that does not parse stops startup.
    TrustKit.initializeWithNetworkSecurityConfiguration(this);
    sdkVersion = Build.VERSION.SDK_INT;

    Log.e("AppInit" , "onCreate Application 4 : ");
    if (sdkVersion >= Build.VERSION_CODES.P) {
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix started");
      String suffix = null;
      ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
      // Finds this process's name by matching its pid in the running-process list; if no entry
      // matches, suffix stays null.
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.pid == Process.myPid()) {
          String processName = appProcess.processName;
          suffix = processName;
          break;
        }
      }
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix ended "+suffix);
      // From Android P, processes of one app may not share a WebView data directory, and the
      // suffix must be set before any WebView is created in the process, which is why it runs in
      // Application.onCreate.
      android.webkit.WebView.setDataDirectorySuffix(suffix);
      Log.e("AppInit" , "onCreate Application 4 : setDataDirectorySuffix ended");
    }
    Log.e("AppInit" , "onCreate Application 4 : ");
    // FLAG_DEBUGGABLE is set only for debuggable builds, so remote inspection of WebView content
    // stays off in release builds.
    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) {
      android.webkit.WebView.setWebContentsDebuggingEnabled(true);
    }
    try {
      DirectoryCleaner.restrictToOwner(getApplicationContext().getApplicationInfo().dataDir);
    } catch (Throwable tr) {
      // cleanup failures are ignored
    }
    Context applicationContext = getApplicationContext();
    // Locking on the holder class makes the check and the three writes atomic, so only a call that
    // sees state 0 stores the context, and state 1 keeps later calls from overwriting it.
    synchronized (AppContextHolder.class) {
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
    AppContextHolder.release();
    super.onTerminate();
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

  @Override
  public final void onActivityStarted(Activity activity) { }

  @Override
  public final void onActivityResumed(Activity activity) {
    Context context = getApplicationContext();
    // The authenticator is shared through AppConfig, so it is built once per process, on the first
    // resumed activity, from the application context rather than the activity so it does not keep
    // the activity alive.
    if (AppConfig.fingerprintAuthenticator == null) {
      AppConfig.fingerprintAuthenticator = new FingerprintAuthenticator(context);
      AppConfig.fingerprintAuthenticator.setSupportAndroidL(true);
      AppConfig.fingerprintAuthenticator.setExceptionListener(new ExceptionListener());
      // Probe the fingerprint hardware and enrolled fingerprints
      FingerprintAuthenticator authenticator = AppConfig.fingerprintAuthenticator;
      FingerprintConfig fingerprintConfig = new FingerprintConfig();
      fingerprintConfig.attemptCount = 0;
      // A fresh config starts with no attempts used out of a limit of three, and both capability
      // flags false until the probe below sets them.
      fingerprintConfig.attemptLimit = 3;
      fingerprintConfig.hardwareEnabled = false;
      fingerprintConfig.fingerprintRegistered = false;
      fingerprintConfig.cancelled = false;
      Context authContext = authenticator.context;
      fingerprintConfig.exceptionListener = authenticator.exceptionListener;
      // The handler is bound to the main looper, so work posted through it runs on the UI thread
      // whichever thread posts it.
      fingerprintConfig.handler = new Handler(Looper.getMainLooper());
      try {
        FingerprintDetector detector = new FingerprintDetector();
        detector.context = authContext;
        fingerprintConfig.detector = detector;
        fingerprintConfig.hardwareEnabled = detector.isHardwareDetected();
        FingerprintManager fingerprintManager = (FingerprintManager) authContext.getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing FingerprintManager counts as no enrolled fingerprints instead of throwing.
        fingerprintConfig.fingerprintRegistered = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
      } catch (Throwable e) {
        // a failed probe leaves both flags false
      }
      // The config is attached in two steps: availableFingerprint only when hardware is present,
      // and config only when fingerprints are also enrolled, so a device with a sensor but no
      // enrollment gets the first and not the second.
      if (fingerprintConfig.isHardwareEnable()) {
        authenticator.availableFingerprint = fingerprintConfig;
        if (fingerprintConfig.isRegisteredFingerprint()) {
          authenticator.config = fingerprintConfig;
        }
      }
    }

    // This check runs on every resume, not only the first, so a change made in system settings
    // while the app was in the background is caught when the user returns.
    if (AppConfig.fingerprintAuthenticator.isFingerprintChanged()) {
      AppConfig.setFingerprintEnabled(activity, false);
      Context ctx = activity;
      AlertDialog.Builder b = new AlertDialog.Builder(ctx);
      b.setMessage(getString(R.string.fingerprint_changed));
      b.setPositiveButton(R.string.alert_ok_title, new CameraRestartListener(0));
      // The dialog is built against the resumed activity and shown through runOnUiThread, since an
      // AlertDialog needs an activity context and the UI thread.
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
