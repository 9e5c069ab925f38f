package app.auth;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fingerprintconfig.FingerprintConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.pchk.token.R;
import listeners.AuthenticationCallback;

/**
 * The target's type depends on the kind: 24 the main screen (its bottom navigation), 22 the
 * fingerprint identification's FingerprintConfig (each finger read), 25 the registration view (the
 * text of a received SMS).
 */
public final class ScreenEventListener implements BottomNavigationView.OnNavigationItemSelectedListener, AuthenticationCallback {
    public final Object target;

    public ScreenEventListener(int kind, Object target) {
        this.target = target;
    }

    /** Kind 24: the tabs show the PIN list, the registration and the settings screens. */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        LanberelFragmentMainActivity activity = (LanberelFragmentMainActivity) target;
        int id = item.getItemId();
        if (id == R.id.action_pinlist) {
            LanberelFragmentMainActivity.showPinList();
        } else if (id == R.id.action_qrscanner) {
            activity.showRegistration();
            // The registration screen holds the scanner panel: it starts scanning.
            activity.sendBroadcast(new Intent("scanQRcode"));
        } else if (id == R.id.action_setting) {
            activity.showSettings();
        }
        return true;
    }

    /** Kind 22: the result of each finger goes to the identification's config. */
    @Override
    public void onAuthenticationResult(boolean matched) {
        ((FingerprintConfig) target).notifyResult(matched);
    }

    /** Kind 25: the OTP in an SMS goes into the registration page's "otp" field. */
    public void onSmsText(String message) {
        String otp = LanberelRegistrationView.extractDigits(6, message);
        if (!otp.isEmpty()) {
            ((LanberelRegistrationView) target).webView.evaluateJavascript(
                    "document.getElementsByName('otp')[0].value='" + otp + "'", null);
        }
    }
}
