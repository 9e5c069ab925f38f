package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import config.AppConfig;
import hk.com.lanberel.pchk.token.R;

/**
 * Asks for the OTP that came with a scanned registration code. The right
 * OTP broadcasts "scanQRcode_OTPCorrect", which fetches the token; a wrong one is reported and
 * scanning starts again ("scanQRcode").
 */
public final class OtpDialog implements DialogInterface.OnClickListener {
    public Activity context;
    public String title;
    public int mode;
    public String otp;
    public EditText input;

    public OtpDialog(Activity context) {
        this.context = context;
    }

    /**
     * Set title and otp before calling; a new input field is made on each show. The dialog cannot
     * be cancelled, so OK is the only way out and always sends one of the two broadcasts.
     */
    public void show() {
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok_title, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Exact string match with no trimming. A null otp never matches, so every entry then
        // counts as wrong.
        if (input.getText().toString().equals(otp)) {
            context.sendBroadcast(new Intent("scanQRcode_OTPCorrect"));
        } else {
            AppConfig.getInstance().showError(context, context.getString(R.string.error_input_password_wrong));
            context.sendBroadcast(new Intent("scanQRcode"));
        }
    }
}
