/*
 * Copies a fixed set of page URLs, flags and markers into the static fields of AppConfig when the
 * activity is created, starts two ConfigLoadTask threads, then either shows a root-device alert or
 * goes on with processIntent. Every URL is a static field built once, at class initialization,
 * from getDomainUrl. AppConfig is filled in before either thread starts and before processIntent
 * runs.
 */
package hk.com.lanberel.pchk.token;

import android.app.AlertDialog;
import android.os.Bundle;

import app.auth.ConfigLoadTask;

import app.auth.DialogShowRunnable;
import app.auth.PasswordDialogListener;
import app.auth.RootDetector;

import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;

import config.AppConfig;

public class PCHKTokenApplication extends LanberelInputPasswordActivity {

	/**
	 * Returns the system property pchk.domainUrl, or the built-in default when the property is
	 * unset; the static URLs below read it only once, at class initialization, so setting the
	 * property later does not change them.
	 */
	public static String getDomainUrl() {
		return System.getProperty("pchk.domainUrl", "https://trading.example");
	}
	public static final String disclaimerEnUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/disclaimer_en.html";
	public static final String disclaimerBig5Url = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/disclaimer_big5.html";
	public static final String disclaimerGbUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/disclaimer_gb.html";

	public static final String lanberelDisclaimerEnUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/lanberel_disclaimer_en.html";
	public static final String lanberelDisclaimerBig5Url = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/lanberel_disclaimer_big5.html";
	public static final String lanberelDisclaimerGbUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/lanberel_disclaimer_gb.html";

	/**
	 * The first-install help variants add firstInstallMode=Y and go to AppConfig.helpUrl*, while
	 * the plain help URLs further down go to the *HelpUrl fields.
	 */
	public static final String helpEnFirstInstallUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=eng&webViewMode=Y&firstInstallMode=Y";
	public static final String helpBig5FirstInstallUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=big5&webViewMode=Y&firstInstallMode=Y";
	public static final String  helpGbFirstInstallUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=gb&webViewMode=Y&firstInstallMode=Y";

	public static final String helpEnUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=eng&webViewMode=Y";
	public static final String helpBig5Url = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=big5&webViewMode=Y";
	public static final String helpGbUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/help.html?lang=gb&webViewMode=Y";

	public static final String aboutUsEnUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/about_us_en.html";
	public static final String aboutUsBig5Url = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/about_us_big5.html";
	public static final String aboutUsGbUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/st_doc/pchk/about_us_gb.html";

	/**
	 * The string ends at versionNo=, so the version value still has to be appended to it.
	 */
	public static final String versionCheckUrl = PCHKTokenApplication.getDomainUrl() + "/mts.web/Web2/front/st/SoftwareTokenAutherticatorVersion.aspx?isIOS=false&isAndroid=true&versionNo=";

	public static final String emptyPath = "";
	/**
	 * stFrontUrl and stFrontBaseUrl hold the same path, so prodBaseUrl and devBaseUrl receive the
	 * same value in onCreate.
	 */
	public static final String stFrontUrl = getDomainUrl() + "/mts.web/Web2/front/ST/";
	public static final String stFrontBaseUrl = getDomainUrl() + "/mts.web/Web2/front/ST/";

	/**
	 * Each activity instance owns these two tasks, and onCreate starts each of them on a new
	 * thread.
	 */
	public final ConfigLoadTask firstTask = new ConfigLoadTask(6);
	public final ConfigLoadTask secondTask = new ConfigLoadTask(7);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppConfig is static and shared across the process, so every onCreate rewrites these same
		// values.
		AppConfig.appType = 1;
		AppConfig.rootCheckEnabled = true;
		AppConfig.versionCheckEnabled = true;
		AppConfig.allMarker = "PCHK";
		AppConfig.appKey = "APP_KEY_PLACEHOLDER";

		AppConfig.disclaimerUrlEn = disclaimerEnUrl;
		AppConfig.disclaimerUrlBig5 = disclaimerBig5Url;
		AppConfig.disclaimerUrlGb = disclaimerGbUrl;

		AppConfig.termsUrlEn = lanberelDisclaimerEnUrl;
		AppConfig.termsUrlBig5 = lanberelDisclaimerBig5Url;
		AppConfig.termsUrlGb = lanberelDisclaimerGbUrl;

		AppConfig.helpUrlEng = helpEnFirstInstallUrl;
		AppConfig.helpUrlBig5 = helpBig5FirstInstallUrl;
		AppConfig.helpUrlGb = helpGbFirstInstallUrl;

		AppConfig.englishHelpUrl = helpEnUrl;
		AppConfig.big5HelpUrl = helpBig5Url;
		AppConfig.gbHelpUrl = helpGbUrl;

		AppConfig.aboutUrlEn = aboutUsEnUrl;
		AppConfig.aboutUrlBig5 = aboutUsBig5Url;
		AppConfig.aboutUrlGb = aboutUsGbUrl;

		AppConfig.versionCheckUrl = versionCheckUrl;

		AppConfig.emptyPath = emptyPath;
		AppConfig.prodBaseUrl = stFrontUrl;
		AppConfig.devBaseUrl = stFrontBaseUrl;
		// The threads are not joined, so the root check and processIntent may run while both tasks
		// are still working.
		new Thread(this.firstTask).start();
		new Thread(this.secondTask).start();

		// rootCheckEnabled was set to true just above, so this path always runs the root check.
		if(AppConfig.rootCheckEnabled){
			boolean isDeviceRooted = RootDetector.isDeviceRooted();
			if(isDeviceRooted){
				AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
				errorDialogBuilder.setMessage(R.string.root_device_encounter);
				errorDialogBuilder.setPositiveButton(R.string.alert_ok_title, new PasswordDialogListener(this, 2));
				// On a rooted device processIntent is not called here; the dialog is posted
				// through runOnUiThread, and its OK button is handled by PasswordDialogListener.
				DialogShowRunnable errorDialogRunnable = new DialogShowRunnable(errorDialogBuilder, 2);
				this.runOnUiThread(errorDialogRunnable);
			}else{
				processIntent();
			}
		}else{
			processIntent();
		}
	}
}
