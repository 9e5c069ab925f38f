package app.auth;

import android.os.Handler;
import android.view.View;

/**
 * Makes the next HOTP code of a PIN list row, then keeps the control disabled for 5 seconds.
 */
public final class NextOtpClickListener implements View.OnClickListener {
    public final PinListFragment fragment;
    public final AccountRow row;

    public NextOtpClickListener(PinListFragment fragment, AccountRow row) {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        // true makes an HOTP row advance its counter and get a new code.
        fragment.generatePin(row, true);
        row.nextOtpEnabled = false;
        fragment.adapter.notifyDataSetChanged();
        // The Handler posts to the looper of this click's thread. The 5000 ms wait is the 5
        // seconds the control stays disabled.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                row.nextOtpEnabled = true;
                fragment.adapter.notifyDataSetChanged();
            }
        }, 5000);
    }
}
