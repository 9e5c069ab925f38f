/*
 * A settings screen built as a FrameLayout. initViews inflates the layout, registers a receiver
 * for the goBackToSettingMain and reset_timeout actions and binds the controls. It fills them from
 * values stored through AppConfig: language, idle and web timeouts, the fingerprint switch, and
 * the model and version labels. It also hides or shows rows by package name and gives each button
 * a SettingClickListener with an integer code. setupWebViews needs termsWebView, aboutWebView and
 * biometricsWebView, which initViews does not assign, to be set before it runs.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ReceiverRegistrar;
import app.auth.AppBroadcastReceiver;

import app.auth.ScanDialogListener;
import app.auth.SettingClickListener;
import app.auth.SettingWebViewClient;
import app.auth.VersionLabelTouchListener;

import config.AppConfig;

import hk.com.lanberel.pchk.token.R;
import hk.com.lanberel.uiview.PressedEffectButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Arrays;

public class LanberelSettingView
  extends FrameLayout
{
  public PressedEffectButton aboutAppButton;
  public LinearLayout aboutLayout;
  public WebView aboutWebView;
  public PressedEffectButton biometricsDisclaimerButton;
  public LinearLayout biometricsLayout;
  public Button changePasswordButton;
  public PressedEffectButton changePasswordSettingButton;
  public LinearLayout changePasswordLayout;
  public EditText confirmPasswordInput;
  public boolean versionShown = true;
  public boolean updateSuccess = true;
  public Button enLanguageButton;
  public Button fingerprintOffButton;
  public Button fingerprintOnButton;
  public SegmentedGroup fingerprintGroup;
  public LinearLayout icpNoLayout;
  public Button idleTimeoutButton;
  public Button idleTimeoutView;
  public Button tcLanguageButton;
  public PressedEffectButton termAndConditionButton;
  public WebView termsWebView;
  public LinearLayout termsLayout;
  public WebView biometricsWebView;
  public LinearLayout mainLayout;
  public Button scLanguageButton;
  public EditText newPasswordInput;
  public EditText oldPasswordInput;
  public LinearLayout updateInfoLayout;
  public View updateInfoLayoutView;
  public Button updateInfoButton;
  public TextView modelNoText;
  public TextView versionNoText;
  public SegmentedGroup languageGroup;
  /**
   * Left null unless AppConfig.allMarker is absent from AppConfig.brokerNames, and every use in
   * this class is guarded by that same check.
   */
  public Button webTimeoutView;
  public Button webTimeoutButton;
  /**
   * Registered in initViews with code 7, nulled on detach and created again on the next attach.
   */
  public AppBroadcastReceiver receiver;
  public IntentFilter receiverFilter;
  
  /**
   * Both constructors call initViews, so binding and registration happen either way.
   */
  public LanberelSettingView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    initViews();
  }
  
  public final void initViews()
  {
    inflate(getContext(), R.layout.lanberel_view_setting, this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("goBackToSettingMain");
    filter.addAction("reset_timeout");
    // API 26 and above registers through ReceiverRegistrar, and older releases call
    // registerReceiver directly. Either way the filter is kept for later re-attachment.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ReceiverRegistrar.register(getContext(), receiver = new AppBroadcastReceiver(7, this), filter);
    } else {
      getContext().registerReceiver(receiver = new AppBroadcastReceiver(7, this), filter);
    }
    receiverFilter = filter;
    this.mainLayout = ((LinearLayout)findViewById(R.id.SettingMainLayout));
    this.changePasswordLayout = ((LinearLayout)findViewById(R.id.SettingChangePwLayout));
    this.termsLayout = ((LinearLayout)findViewById(R.id.SettingTandCLayout));
    this.aboutLayout = ((LinearLayout)findViewById(R.id.SettingAboutAppLayout));
    this.updateInfoLayout = ((LinearLayout)findViewById(R.id.UpdateInfoTextViewLayout));
    this.biometricsLayout = ((LinearLayout)findViewById(R.id.SettingBiometricsDisclaimerLayout));
    this.updateInfoLayoutView = findViewById(R.id.UpdateInfoTextViewLayoutView);
    this.changePasswordSettingButton = ((PressedEffectButton)findViewById(R.id.ChangePasswordSettingButton));
    this.termAndConditionButton = ((PressedEffectButton)findViewById(R.id.TermAndConditionSettingButton));
    this.aboutAppButton = ((PressedEffectButton)findViewById(R.id.AboutAppSettingButton));
    this.biometricsDisclaimerButton = ((PressedEffectButton)findViewById(R.id.BiometricsDisclaimerSettingButton));
    this.modelNoText = ((TextView)findViewById(R.id.ModelNoTextView));
    this.versionNoText = ((TextView)findViewById(R.id.VersionNoTextView));
    this.icpNoLayout = ((LinearLayout)findViewById(R.id.ICPNoTextViewLayout));
    this.oldPasswordInput = ((EditText)findViewById(R.id.oldPasswordEditText));
    this.newPasswordInput = ((EditText)findViewById(R.id.newPasswordEditText));
    this.confirmPasswordInput = ((EditText)findViewById(R.id.comfirmNewPasswordEditText));
    this.changePasswordButton = ((Button)findViewById(R.id.changePasswordButton));
    this.updateInfoButton = ((Button)findViewById(R.id.UpdateInfoSettingButton));
    this.tcLanguageButton = ((Button)findViewById(R.id.tcSetButton));
    this.scLanguageButton = ((Button)findViewById(R.id.scSetButton));
    this.enLanguageButton = ((Button)findViewById(R.id.enSetButton));
    this.idleTimeoutButton = ((Button)findViewById(R.id.IdleSettingBtn));
    this.fingerprintOnButton = ((Button)findViewById(R.id.openSetButton));
    this.fingerprintOffButton = ((Button)findViewById(R.id.closeSetButton));
    this.idleTimeoutView = ((Button)findViewById(R.id.IdleSettingEditView));
    // The web timeout controls exist only for markers that are not in brokerNames. The same
    // condition guards their text and listeners below, so all three checks must stay in step.
    if (!Arrays.asList(AppConfig.brokerNames).contains(AppConfig.allMarker))
    {
      this.webTimeoutView = ((Button)findViewById(R.id.WebTimeoutEditView));
      this.webTimeoutButton = ((Button)findViewById(R.id.WebTimeoutBtn));
    }
    this.languageGroup = ((SegmentedGroup)findViewById(R.id.languageSettingSegmentGroup));
    AppConfig.getInstance();
    // A stored language of 2 checks tcSetButton, 3 checks scSetButton and 1 checks enSetButton.
    // Any other value leaves no segment checked.
    if (AppConfig.readInt(getContext(), AppConfig.languageKey) == 2)
    {
      this.languageGroup.check(R.id.tcSetButton);
    }
    else
    {
      AppConfig.getInstance();
      if (AppConfig.readInt(getContext(), AppConfig.languageKey) == 3)
      {
        this.languageGroup.check(R.id.scSetButton);
      }
      else
      {
        AppConfig.getInstance();
        if (AppConfig.readInt(getContext(), AppConfig.languageKey) == 1) {
          this.languageGroup.check(R.id.enSetButton);
        }
      }
    }
    AppConfig.getInstance();
    // The idle time is divided by 60000 with integer division, so 90000 shows "1".
    this.idleTimeoutView.setText("" + AppConfig.getIdleTime(getContext()) / 60000);
    // For that one marker the idle timeout field stays visible but is disabled.
    if (AppConfig.allMarker.equals("UOB")) {
      this.idleTimeoutView.setEnabled(false);
    }
    if (!Arrays.asList(AppConfig.brokerNames).contains(AppConfig.allMarker))
    {
      AppConfig.getInstance();
      // Divided by 1000 with integer division, so 30000 shows "30".
      this.webTimeoutView.setText("" + AppConfig.getWebTimeout(getContext()) / 1000);
    }
    this.fingerprintGroup = ((SegmentedGroup)findViewById(R.id.fingerprintSettingSegmentGroup));
    AppConfig.getInstance();
    // One fingerprint button is always checked, unlike the language segment.
    if (AppConfig.isFingerPinEnabled(getContext())) {
      this.fingerprintGroup.check(R.id.openSetButton);
    } else {
      this.fingerprintGroup.check(R.id.closeSetButton);
    }
    // Appends to whatever label text the layout already holds.
    this.modelNoText.append(" " + Build.MODEL);
    try
    {
      PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      // Appends versionName, a dot, then versionCode.
      this.versionNoText.append(packageInfo.versionName + "." + packageInfo.versionCode);
      // environment 0 marks the build with "(UAT)".
      if (AppConfig.environment == 0) {
        this.versionNoText.append("(UAT)");
      }
      // versionLabel receives the whole label text, including its prefix and any "(UAT)" suffix.
      AppConfig.versionLabel = this.versionNoText.getText().toString();
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // On failure the label gets no version and AppConfig.versionLabel is left unchanged.
      e.printStackTrace();
    }
    // Two package names hide the update-info row together with its companion view.
    if ((getContext().getPackageName().equals("hk.com.lanberel.uob.token")) || (getContext().getPackageName().equals("hk.com.lanberel.uobuser.token")))
    {
      this.updateInfoLayout.setVisibility(View.GONE);
      this.updateInfoLayoutView.setVisibility(View.GONE);
    }
    // Only this package name shows the ICP number row.
    if (getContext().getPackageName().equals("com.guoxin.otp.activity")) {
      this.icpNoLayout.setVisibility(View.VISIBLE);
    }
    // Each listener receives this view and a code, and the code alone tells the controls apart.
    // Codes 0 to 14 are each used once across this method.
    this.tcLanguageButton.setOnClickListener(new SettingClickListener(this, 6));
    this.scLanguageButton.setOnClickListener(new SettingClickListener(this, 7));
    this.enLanguageButton.setOnClickListener(new SettingClickListener(this, 8));
    this.changePasswordSettingButton.setOnClickListener(new SettingClickListener(this, 9));
    this.termAndConditionButton.setOnClickListener(new SettingClickListener(this, 10));
    this.biometricsDisclaimerButton.setOnClickListener(new SettingClickListener(this, 11));
    this.aboutAppButton.setOnClickListener(new SettingClickListener(this, 12));
    this.changePasswordButton.setOnClickListener(new SettingClickListener(this, 13));
    this.updateInfoButton.setOnClickListener(new SettingClickListener(this, 14));
    this.idleTimeoutButton.setOnClickListener(new SettingClickListener(this, 0));
    if (!Arrays.asList(AppConfig.brokerNames).contains(AppConfig.allMarker))
    {
      this.webTimeoutButton.setOnClickListener(new SettingClickListener(this, 1));
      this.webTimeoutView.setOnClickListener(new SettingClickListener(this, 2));
    }
    // Touches on the version label go to their own listener, not to a SettingClickListener.
    this.versionNoText.setOnTouchListener(new VersionLabelTouchListener(this));
    this.idleTimeoutView.setOnClickListener(new SettingClickListener(this, 3));
    this.fingerprintOffButton.setOnClickListener(new SettingClickListener(this, 4));
    this.fingerprintOnButton.setOnClickListener(new SettingClickListener(this, 5));
  }
  
  // The receiver listens while the view is attached: a detach unregisters it, and an attach after
  // that registers it again.
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // The receiver from initViews is still set on the first attach, so registration here happens
    // only after a detach.
    if (receiver == null) {
      receiver = new AppBroadcastReceiver(7, this);
      ReceiverRegistrar.register(getContext(), receiver, receiverFilter);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Nulling the receiver afterwards lets the next attach register a fresh one.
    getContext().unregisterReceiver(receiver);
    receiver = null;
    super.onDetachedFromWindow();
  }
  
  public final void showMessage(int kind, String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // For this one package the dialog shows only a title and leaves out the message.
    if (!getContext().getPackageName().equals("hk.com.lanberel.qmis.token")) {
      builder.setMessage(message);
    }
    // Kinds 0 and 3 both use the success title, 1 uses the failure title and any other kind gets
    // none. The kind and the value 1 go to the OK button's listener.
    if (kind == 0) {
      builder.setTitle(getResources().getString(R.string.message_update_success));
    } else if (kind == 1) {
      builder.setTitle(getResources().getString(R.string.message_update_fail));
    } else if (kind == 3) {
      builder.setTitle(getResources().getString(R.string.message_update_success));
    }
    builder.setPositiveButton(R.string.alert_ok_title, new ScanDialogListener(this, kind, 1));
    builder.show();
  }
  
  public final void setupWebViews()
  {
    // Each web view gets a SettingWebViewClient with the default web timeout and its own code: 3
    // for terms, 4 for about and 5 for biometrics.
    this.termsWebView.setWebViewClient(new SettingWebViewClient(this, AppConfig.webTimeoutDefault, 3));
    this.termsWebView.getSettings().setJavaScriptEnabled(true);
    this.termsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    // Passing true also deletes disk-cached files, so each page is fetched again.
    this.termsWebView.clearCache(true);
    this.aboutWebView.setWebViewClient(new SettingWebViewClient(this, AppConfig.webTimeoutDefault, 4));
    this.aboutWebView.getSettings().setJavaScriptEnabled(true);
    this.aboutWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    this.aboutWebView.clearCache(true);
    this.biometricsWebView.setWebViewClient(new SettingWebViewClient(this, AppConfig.webTimeoutDefault, 5));
    this.biometricsWebView.getSettings().setJavaScriptEnabled(true);
    this.biometricsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    this.biometricsWebView.clearCache(true);
  }
  
  public LanberelSettingView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    initViews();
  }
}
