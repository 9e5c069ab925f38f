/*
 * Computes and shows a one-time code for the account named by the "user" intent extra. onCreate
 * reads the account's type, counter and secret from the shared AccountDatabase and shows the
 * counter area only for HOTP accounts. It then calls computeOtp, and a decoding or crypto failure
 * replaces the code display with an error message. computeOtp is static and uses no activity
 * state.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.auth.AccountDatabase;
import app.auth.AccountKey;
import app.auth.Base32Codec;
import app.auth.DecodingException;
import app.auth.DirectoryCleaner;

import hk.com.lanberel.pchk.token.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import appcontext.AppContextHolder;

public class CheckCodeActivity
  extends Activity
{
  public TextView checkCodeText;
  public TextView codeValueText;
  public TextView counterText;
  
  // Six-digit HMAC-SHA1 code of the secret for counter 0
  public static String computeOtp(String secret)
    throws DecodingException, InvalidKeyException, NoSuchAlgorithmException
  {
    // Base32Codec throws DecodingException for text it cannot decode, and onCreate turns that into
    // the decoding_exception message.
    byte[] key = Base32Codec.decode(secret);
    Mac mac = Mac.getInstance("HMACSHA1");
    mac.init(new SecretKeySpec(key, ""));
    // The MAC input is the 8-byte big-endian encoding of the long 0, since a new ByteBuffer uses
    // big-endian order.
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(0L).array());
    // The low four bits of the last hash byte pick an offset from 0 to 15. For example, a last
    // byte of 0x5A gives offset 10, so bytes 10 to 13 are read as the int.
    int offset = hash[(hash.length - 1)] & 0xF;
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(hash, offset, hash.length - offset));
    int truncated;
    try
    {
      truncated = stream.readInt();
    }
    catch (IOException e)
    {
      // HMAC-SHA1 output is 20 bytes, so even offset 15 leaves five bytes and readInt cannot run
      // short. The wrapper only satisfies the checked exception.
      throw new IllegalStateException(e);
    }
    // Masking with 0x7FFFFFFF clears the sign bit, so the remainder is never negative.
    String code = Integer.toString((truncated & 0x7FFFFFFF) % DirectoryCleaner.digitsPower[6]);
    // Left-pads with zeros to six characters; a remainder of 4321 becomes "004321".
    for (int length = code.length(); length < 6; length++) {
      code = "0" + code;
    }
    return code;
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.check_code);
    this.codeValueText = ((TextView)findViewById(R.id.code_value));
    this.checkCodeText = ((TextView)findViewById(R.id.check_code));
    this.counterText = ((TextView)findViewById(R.id.counter_value));
    String user = getIntent().getExtras().getString("user");
    AccountDatabase accountDb = AppContextHolder.getAccountDb();
    if (accountDb.getType(user) == AccountKey.HOTP)
    {
      this.counterText.setText(accountDb.getCounter(user).toString());
      findViewById(R.id.counter_area).setVisibility(View.VISIBLE);
    }
    else
    {
      findViewById(R.id.counter_area).setVisibility(View.GONE);
    }
    String secret = accountDb.getSecret(user);
    String errorText = null;
    String code;
    try
    {
      code = computeOtp(secret);
    }
    catch (GeneralSecurityException e)
    {
      errorText = getString(R.string.general_security_exception);
      code = null;
    }
    catch (DecodingException e)
    {
      errorText = getString(R.string.decoding_exception);
      code = null;
    }
    // On error the method returns before code_area is made visible, so only the message is shown.
    if (errorText != null)
    {
      this.checkCodeText.setText(errorText);
      return;
    }
    this.codeValueText.setText(code);
    // The user name is HTML-escaped before it goes into the HTML string resource, so markup
    // characters in an account name show as plain text.
    Spanned spanned = Html.fromHtml(String.format(getString(R.string.check_code), TextUtils.htmlEncode(user)));
    this.checkCodeText.setText(spanned);
    this.checkCodeText.setVisibility(View.VISIBLE);
    findViewById(R.id.code_area).setVisibility(View.VISIBLE);
  }
}
