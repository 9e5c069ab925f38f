/*
 * Hosts a ZXing camera scanner and processes scanned registration codes. initView inflates the
 * layout, publishes the inner scanner through AppConfig.scannerView and registers a receiver for
 * the scanQRcode actions that stays registered only while the view is attached. handleResult
 * decrypts the code's key parameter and splits it into name=value fields stored on this view. It
 * rejects a missing or past expiry, and otherwise opens an OtpDialog with the decoded otp.
 * Failures surface through showMessageDialog.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import app.auth.ReceiverRegistrar;
import app.auth.AppBroadcastReceiver;

import app.auth.ScanDialogListener;
import config.AppConfig;

import com.google.zxing.Result;

import hk.com.lanberel.pchk.token.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import dialog.OtpDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LanberelQRScannerView
  extends FrameLayout
  implements ZXingScannerView.ResultHandler
{
  /**
   * The five fields read from the decrypted key become null when their name is absent; gtsLiteUser
   * keeps its earlier value when its parameter is missing.
   */
  public String authority = "";
  public String path = "";
  public String scheme = "";
  public String gtsLiteUser = "";
  public String otp = "";
  public String site = "";
  public String account = "";
  public String expiryDate = "";
  public String maskedAccount = "";
  public String tokenType = "";
  public String registrationId = "";
  public String secretValue = "";
  public String issuer = "";
  public String tokenNote = "";
  public String brokerLogo = "";
  public String brokerDetail = "";
  public AppBroadcastReceiver receiver;
  public IntentFilter receiverFilter;
  
  /**
   * Both constructors run initView, so the receiver is registered whichever one layout inflation
   * uses.
   */
  public LanberelQRScannerView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    initView();
  }
  
  public LanberelQRScannerView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    initView();
  }
  
  public final void initView()
  {
    inflate(getContext(), R.layout.lanberel_view_qrscanner, this);
    // This is a static field, so the most recently built view's scanner replaces any earlier one.
    AppConfig.scannerView = (ZXingScannerView)findViewById(R.id.zxingScannerView);
    IntentFilter filter = new IntentFilter();
    filter.addAction("scanQRcode");
    filter.addAction("scanQRcode_OTPCorrect");
    // Both branches register the same filter. API 26 and above goes through ReceiverRegistrar, and older
    // releases use the plain registerReceiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The receiver gets code 5 and this view, the same pair that onAttachedToWindow uses when it
      // registers again.
      ReceiverRegistrar.register(getContext(), receiver = new AppBroadcastReceiver(5, this), filter);
    } else {
      getContext().registerReceiver(receiver = new AppBroadcastReceiver(5, this), filter);
    }
    // Kept so that a later attach can register again with the same actions.
    receiverFilter = filter;
  }
  
  // The receiver listens while the view is attached: a detach unregisters it, and an attach after
  // that registers it again.
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // On the first attach the receiver from initView is still set, so this skips it instead of
    // registering twice.
    if (receiver == null) {
      receiver = new AppBroadcastReceiver(5, this);
      ReceiverRegistrar.register(getContext(), receiver, receiverFilter);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Nulling the receiver afterwards makes the next attach create and register a fresh one.
    getContext().unregisterReceiver(receiver);
    receiver = null;
    super.onDetachedFromWindow();
  }

  public final void showMessageDialog(int kind, String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage(message);
    // Kind 0 titles the dialog as a success, 1 as a failure, and any other kind leaves it
    // untitled. The kind is also passed to the OK button's listener.
    if (kind == 0) {
      builder.setTitle(getResources().getString(R.string.message_register_success));
    } else if (kind == 1) {
      builder.setTitle(getResources().getString(R.string.message_register_fail));
    }
    builder.setPositiveButton(R.string.alert_ok_title, new ScanDialogListener(this, kind, 0));
    builder.show();
  }
  
  @Override
  public final void handleResult(Result result)
  {
    String text = result.getText();
    Log.e("Handler", text);
    Log.e("Handler", result.getBarcodeFormat().toString());
    Uri uri = Uri.parse(text);
    // This is a substring test on the whole text, so the marker may appear anywhere in the scanned
    // string.
    if (!uri.toString().contains("SoftwareTokenAction"))
    {
      showMessageDialog(1, getResources().getString(R.string.error_qrcode_wrong));
      return;
    }
    this.authority = uri.getAuthority();
    this.path = uri.getPath();
    this.scheme = uri.getScheme();
    String encryptedKey = "";
    Iterator<String> names = uri.getQueryParameterNames().iterator();
    while (names.hasNext())
    {
      String name = names.next();
      String value = uri.getQueryParameter(name);
      // Only key and isGtsLiteUser are read; every other query parameter is ignored.
      if (name.equals("key")) {
        encryptedKey = value;
      } else if (name.equals("isGtsLiteUser")) {
        this.gtsLiteUser = value;
      }
    }
    AppConfig.getInstance();
    // An empty key ends handling without showing any dialog.
    if (!AppConfig.isEmpty(encryptedKey))
    {
      AppConfig.getInstance();
      String decrypted = AppConfig.decryptBlowfish(encryptedKey.trim());
      // The decrypted key holds '&'-separated name=value pairs
      HashMap<String, String> values = new HashMap<>();
      // The text is split on '&' and then on '='. A pair without '=' is dropped, and only the text
      // between the first and second '=' is kept, so "otp=12=3" stores "12". A repeated name keeps
      // its last value.
      String[] pairs = decrypted.trim().split("&");
      for (int i = 0; i < pairs.length; i++) {
        if (pairs[0] != null)
        {
          String[] pair = pairs[i].split("=");
          if (pair.length >= 2) {
            values.put(pair[0], pair[1]);
          }
        }
      }
      this.otp = values.get("otp");
      this.site = values.get("site");
      this.account = values.get("cacc");
      this.expiryDate = values.get("expiry_date");
      this.maskedAccount = values.get("masked_cacc");
      // The expiry field is required; without it the code counts as wrong even when the other
      // fields are present.
      if (this.expiryDate == null)
      {
        showMessageDialog(1, getResources().getString(R.string.error_qrcode_wrong));
        return;
      }
      // Expects 17 digits with no separators: year, month, day, hour, minute, second and
      // milliseconds.
      DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      try
      {
        Date expiry = format.parse(this.expiryDate);
        // A code counts as expired only once the current time is strictly after the parsed moment.
        if (new Date().after(expiry))
        {
          showMessageDialog(1, getResources().getString(R.string.error_qrcode_expire));
        }
        else
        {
          Activity localActivity = (Activity)getContext();
          String title = getResources().getString(R.string.message_input_otp);
          String otpValue = this.otp;
          // This cast needs the view's context to be an Activity. The dialog gets that activity,
          // the prompt title, mode 1 and the decoded otp.
          OtpDialog localOtpDialog = new OtpDialog(localActivity);
          localOtpDialog.context = localActivity;
          localOtpDialog.title = title;
          localOtpDialog.mode = 1;
          localOtpDialog.otp = otpValue;
          localOtpDialog.show();
        }
      }
      catch (ParseException e)
      {
        // An expiry that cannot be parsed is reported as a wrong code, not an expired one.
        e.printStackTrace();
        showMessageDialog(1, getResources().getString(R.string.error_qrcode_wrong));
      }
    }
  }
}
