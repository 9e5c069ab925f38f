/*
 * Dialog button handler whose id and step pick the work. For id 0, step 0 turns the last scan into
 * a new account: the secret is decoded and re-encoded in Base32, broker details are stored per
 * registration id, and an otpauth URI goes to PinListFragment. Step 1 resumes scanning. Other ids,
 * at step 3, only hide the soft keyboard on the settings view.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelQRScannerView;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

import java.nio.charset.Charset;

/**
 * layout is cast according to id: id 0 expects LanberelQRScannerView and any other id expects
 * LanberelSettingView.
 */
public final class ScanDialogListener implements DialogInterface.OnClickListener {
    public final int id;
    public final FrameLayout layout;
    public final int step;

    public ScanDialogListener(FrameLayout layout, int step, int id) {
        this.id = id;
        this.layout = layout;
        this.step = step;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                if (step == 0) {
                    String secret = ((LanberelQRScannerView) this.layout).secretValue;
                    secret = AppConfig.getInstance().decodeSecret(secret);
                    // It is the decoded secret's UTF-8 bytes, not the scanned text, that the URI
                    // carries in Base32.
                    secret = Base32Codec.encode(secret.getBytes(Charset.forName("UTF-8")));
                    // Fields are joined with "&&" in the order whose indexes UserListAdapter reads
                    // after splitting userInfo: 3 is the registration id and 4 the account shown
                    // after its caption.
                    String accountName = ((LanberelQRScannerView) this.layout).account + "&&" + ((LanberelQRScannerView) this.layout).site + "&&" + ((LanberelQRScannerView) this.layout).issuer + "&&" + ((LanberelQRScannerView) this.layout).registrationId + "&&" + ((LanberelQRScannerView) this.layout).maskedAccount;

                    // Keyed by registration id, so a repeat scan of one registration replaces its
                    // logo, detail and name.
                    AppConfig.brokerImages.put(((LanberelQRScannerView) this.layout).registrationId, ((LanberelQRScannerView) this.layout).brokerLogo);
                    AppConfig.brokerInfoUrls.put(((LanberelQRScannerView) this.layout).registrationId, ((LanberelQRScannerView) this.layout).brokerDetail);
                    AppConfig.brokerNames.put(((LanberelQRScannerView) this.layout).registrationId, ((LanberelQRScannerView) this.layout).account);

                    // Saved after all three puts, so each stored map includes this registration.
                    AppConfig.getInstance().saveMap(((LanberelQRScannerView) this.layout).getContext(), AppConfig.brokerImagesKey, AppConfig.brokerImages);
                    AppConfig.getInstance().saveMap(((LanberelQRScannerView) this.layout).getContext(), AppConfig.brokerInfoUrlsKey, AppConfig.brokerInfoUrls);
                    AppConfig.getInstance().saveMap(((LanberelQRScannerView) this.layout).getContext(), AppConfig.brokerNamesKey, AppConfig.brokerNames);

                    // The URI always gives SHA1, 6 digits and a 30 s period, whatever the scan
                    // contained; label and issuer are encoded, so '?', '#' or '&' in them stay text.
                    String uri = "otpauth://totp/" + Uri.encode(accountName) + "?" + "secret=" + secret + "&" + "issuer=" + Uri.encode(((LanberelQRScannerView) this.layout).issuer) + "&" + "algorithm=SHA1&digits=6&period=30";

                    PinListFragment.getInstance().addFromUri(((LanberelQRScannerView) this.layout).getContext(), Uri.parse(uri));

                } else if (step == 1) {
                    AppConfig.getInstance().resetInput(((LanberelQRScannerView) this.layout).getContext());
                    // This view is re-attached as the result handler before the camera restarts,
                    // so the next scan is delivered to it.
                    AppConfig.scannerView.setResultHandler((LanberelQRScannerView) this.layout);
                    AppConfig.scannerView.startCamera();
                }
                break;

            default:
                if (step == 3) {
                    // getCurrentFocus is null when nothing has focus; the window token is read
                    // only from a focused view.
                    if (((Activity) ((LanberelSettingView) this.layout).getContext()).getCurrentFocus() != null) {
                        InputMethodManager inputManager = (InputMethodManager) ((LanberelSettingView) this.layout).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(((Activity) ((LanberelSettingView) this.layout).getContext()).getCurrentFocus().getWindowToken(), 0);
                    }
                }
                break;
        }
    }
}
