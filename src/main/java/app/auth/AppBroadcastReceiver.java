package app.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelInputPasswordActivity;
import hk.com.lanberel.LanberelAuthenticator.LanberelKeyboardView;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

/**
 * The app's own broadcasts. The target's type depends on the kind: 3 the PIN screen, 4 its keypad,
 * 5 the QR scanner panel, 6 the registration view, 7 the settings view.
 */
public final class AppBroadcastReceiver extends BroadcastReceiver {
    /**
     * kind decides the cast of target, so a mismatched pair throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public AppBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any kind other than 3 to 6 is handled as the settings view.
        switch (kind) {
            case 3:
                // "receive_password": the keypad took the first entry of a new PIN (mode "R").
                ((LanberelInputPasswordActivity) target).updateTipsText();
                return;
            case 4: {
                // An accepted finger does what the keypad's KeyboardSubmitAction 1 ("receive_fingerprint")
                // or 2 ("receive_fingerprint_delete") does after a right PIN.
                LanberelKeyboardView keyboard = (LanberelKeyboardView) target;
                // The keypad's context is the PIN screen activity; it is cast to Activity below.
                Context screen = keyboard.getContext();
                Intent main = new Intent(screen, LanberelFragmentMainActivity.class);
                // Only the sign-in path closes the PIN screen. The delete path marks the intent so
                // that the main screen's onResume deletes userToBeDelete.
                if ("receive_fingerprint".equals(action)) {
                    ((Activity) screen).finish();
                } else {
                    main.setAction("delete_user");
                }
                screen.startActivity(main);
                // The input is cleared after the main screen has started, so a PIN screen seen
                // again shows no digits.
                AppConfig.resetInput(screen);
                keyboard.passwordField.setText(null);
                return;
            }
            case 5: {
                LanberelQRScannerView scanner = (LanberelQRScannerView) target;
                // Every action other than "scanQRcode" is handled as "scanQRcode_OTPCorrect".
                if ("scanQRcode".equals(action)) {
                    AppConfig.scannerView.setResultHandler(scanner);
                    AppConfig.scannerView.startCamera();
                    return;
                }
                // "scanQRcode_OTPCorrect": the scanned registration's token is downloaded as a web
                // registration's is, so its dialog's OK adds the account; the masked account is the
                // label's last field, the account the PIN list shows.
                final LanberelRegistrationView registration = LanberelFragmentMainActivity.registrationView;
                registration.scheme = scanner.scheme;
                registration.host = scanner.authority;
                registration.path = scanner.path;
                registration.siteId = scanner.site;
                registration.clientAccount = scanner.account;
                registration.expiryDate = scanner.expiryDate;
                registration.gtsLiteUser = scanner.gtsLiteUser;
                // clientVersion receives the masked account here.
                registration.clientVersion = scanner.maskedAccount;
                AppConfig.currentBic = scanner.site;
                AppConfig.showProgress(registration.getContext());
                // The 200 ms delay lets the progress show first. The download runs on its own
                // thread because it reaches the network.
                AppConfig.postDelayed(() -> new Thread(() -> registration.downloadToken(registration.getContext(), false)).start(), 200L);
                return;
            }
            case 6:
                // "reset_timeout": the registration page gets the new web timeout.
                AppConfig.sessionTimeout = intent.getIntExtra("newTimeout", AppConfig.sessionTimeout);
                ((LanberelRegistrationView) target).setupWebView();
                return;
            default: {
                LanberelSettingView settings = (LanberelSettingView) target;
                // Any other action is handled as "goBackToSettingMain".
                if ("reset_timeout".equals(action)) {
                    // The settings pages opened from now on use the new web timeout.
                    AppConfig.sessionTimeout = intent.getIntExtra("newTimeout", AppConfig.sessionTimeout);
                    return;
                }
                // "goBackToSettingMain": the main settings page comes back, the sub-pages go.
                AppConfig.settingPage = "M";
                settings.mainLayout.setVisibility(View.VISIBLE);
                settings.changePasswordLayout.setVisibility(View.GONE);
                settings.termsLayout.setVisibility(View.GONE);
                settings.biometricsLayout.setVisibility(View.GONE);
                settings.aboutLayout.setVisibility(View.GONE);
            }
        }
    }
}
