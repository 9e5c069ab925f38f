package app.auth;

import android.content.Context;
import android.content.Intent;

import config.AppConfig;
import listeners.IdentifyListener;

/**
 * The PIN screen's fingerprint identification result: an accepted finger
 * is told to the keypad, as "receive_fingerprint_delete" when the PIN screen confirms a deletion
 * (mode "D"), else as "receive_fingerprint". A refused finger leaves the PIN to be typed.
 */
public final class FingerprintResultListener implements IdentifyListener {
    public final Context context;

    public FingerprintResultListener(Context context, int kind) {
        this.context = context;
    }

    @Override
    public void onIdentifyResult(boolean matched) {
        if (matched) {
            // Sent by action, so the keypad's receiver tells the two apart. passwordMode is read
            // when the result comes in.
            context.sendBroadcast(new Intent("D".equals(AppConfig.passwordMode) ? "receive_fingerprint_delete" : "receive_fingerprint"));
        }
    }
}
