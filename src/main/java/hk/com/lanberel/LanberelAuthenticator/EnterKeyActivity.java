/*
 * A wizard page where the user types an account name and a secret key and picks a type. Every edit
 * to the key field re-validates it. Submitting validates again with stricter error display, then
 * saves through AuthenticatorActivity.saveSecret and returns to the AuthenticatorActivity screen.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.auth.AccountKey;
import app.auth.Base32Codec;
import app.auth.DecodingException;

import hk.com.lanberel.LanberelAuthenticator.wizard.WizardPageActivity;
import hk.com.lanberel.pchk.token.R;

import java.io.Serializable;

public class EnterKeyActivity
  extends WizardPageActivity<Serializable>
  implements TextWatcher
{
  public EditText accountNameEdit;
  public EditText keyValueEdit;
  public Spinner typeSpinner;
  
  @Override
  public final void afterTextChanged(Editable s)
  {
    // Passes false, so while typing a too-short key only clears any error; an illegal character is
    // still flagged at once.
    validateKey(false);
  }
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setPageContentView(R.layout.enter_key);
    this.keyValueEdit = ((EditText)findViewById(R.id.key_value));
    this.accountNameEdit = ((EditText)findViewById(R.id.account_name));
    this.typeSpinner = ((Spinner)findViewById(R.id.type_choice));
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.type, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.typeSpinner.setAdapter(adapter);
    // Only the key field is watched; changes to the account name trigger no validation.
    this.keyValueEdit.addTextChangedListener(this);
    nextButton.setText(R.string.enter_key_page_add_button);
  }
  
  @Override
  public final void onSubmit()
  {
    // Spinner position 0 maps to TOTP and any other position to HOTP.
    AccountKey type = this.typeSpinner.getSelectedItemPosition() == 0 ? AccountKey.TOTP : AccountKey.HOTP;
    if (validateKey(true))
    {
      // The key is saved with the same 1-to-I and 0-to-O mapping that validateKey applied, so the
      // stored text is exactly what passed validation. If validation fails, nothing is saved and
      // the page stays open.
      AuthenticatorActivity.saveSecret(this, this.accountNameEdit.getText().toString(),
          this.keyValueEdit.getText().toString().replace('1', 'I').replace('0', 'O'), null, type, 0);
      Intent intent = new Intent(this, AuthenticatorActivity.class);
      // FLAG_ACTIVITY_CLEAR_TOP returns to the existing main screen instead of
      // stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      // Finishing removes this page, so Back does not return to the filled-in form.
      finish();
    }
  }
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  public final boolean validateKey(boolean submitting)
  {
    // Digits commonly mistyped for Base32 letters are mapped back
    String key = this.keyValueEdit.getText().toString().replace('1', 'I').replace('0', 'O');
    try
    {
      // A key must decode to at least 10 bytes. "Too short" shows an error only when submitting,
      // but a decoding failure always shows the illegal-character error.
      if (Base32Codec.decode(key).length < 10)
      {
        this.keyValueEdit.setError(submitting ? getString(R.string.enter_key_too_short) : null);
        return false;
      }
      this.keyValueEdit.setError(null);
      return true;
    }
    catch (DecodingException e)
    {
      this.keyValueEdit.setError(getString(R.string.enter_key_illegal_char));
      return false;
    }
  }
}
