/*
 * Completes or resets token registration when a dialog button is pressed, by action code. Action 0
 * clears the stored token and decrypts the software token and bioAccount with the shared key. It
 * splits the token into a prefix and an encrypted secret, decrypts that secret with a key built
 * from the prefix, client account and suffix, then saves broker details and adds a TOTP account to
 * the pin list. Actions 1 and 3 load the environment's base URL and hide progress, and action 3
 * also clears the stored token. Action -1 clicks the action_qrscanner view unless checkValue
 * passes for scannerValue.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import hk.com.lanberel.pchk.token.R;
import config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RegistrationDialogClickListener implements DialogInterface.OnClickListener {
    public final LanberelRegistrationView registrationView;
    public final int action;
    public final boolean sendBroadcastOnFinish;

    public RegistrationDialogClickListener(LanberelRegistrationView registrationView, int action, Context context) {
        this.registrationView = registrationView;
        this.action = action;
        this.sendBroadcastOnFinish = false;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Stays empty unless the second decryption succeeds; the empty check below relies on that.
        String secretPlain = "";
        LanberelRegistrationView view = this.registrationView;
        int action = this.action;
        if (action == 0) {
            // The stored token and override URL are cleared before decryption, so they are gone
            // even when the secret then fails to decrypt.
            AppConfig.getInstance().putString(view.getContext(), AppConfig.tokenStorageKey, "");
            AppConfig.overrideDownloadUrl = "";
            String tokenPlain = "";
            String bioAccountPlain = "";
            // A failure is printed and leaves the value empty; an empty tokenPlain splits into a
            // single part, so the secret step is skipped.
            try {
                String key = AppConfig.decryptionKey;
                tokenPlain = AesCipher.decrypt(view.softwareToken, key);
                bioAccountPlain = AesCipher.decrypt(view.bioAccount, key);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The token must split into exactly two parts; e.g. "P,XYZ" gives prefix "P" and
            // encrypted secret "XYZ", while "a,b,c" skips decryption.
            String[] tokenParts = tokenPlain.split(",");
            if (tokenParts.length == 2) {
                String prefix = tokenParts[0];
                String encryptedSecret = tokenParts[1];
                try {
                    // The key is prefix, client account and keySuffix joined by single spaces,
                    // e.g. "P 123 S".
                    secretPlain = AesCipher.decrypt(encryptedSecret, prefix + " " + view.clientAccount + " " + AppConfig.keySuffix);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // A token whose secret did not decrypt is not registered: the download failed, and
            // its dialog offers the retry.
            if (secretPlain.isEmpty()) {
                view.showDialog(3, view.getContext(), view.getResources().getString(R.string.error_reg_download_token));
                return;
            }
            // Both values are UTF-8 bytes encoded as Base32, the form otpauth URIs use for the
            // secret.
            view.setDecryptedBioAccountBase32(Base32Codec.encode(bioAccountPlain.getBytes(Charset.forName("UTF-8"))));
            String secret = Base32Codec.encode(secretPlain.getBytes(Charset.forName("UTF-8")));
            // The account label packs five fields joined by "&&"; registrationId also keys the
            // four broker maps below.
            String account = view.clientAccount + "&&" + view.siteId + "&&" + view.brokerName + "&&" + view.registrationId + "&&" + view.clientVersion;
            AppConfig.brokerImages.put(view.registrationId, view.brokerImage);
            AppConfig.brokerInfoUrls.put(view.registrationId, view.brokerInfoUrl);
            AppConfig.brokerInfoUrls2.put(view.registrationId, view.brokerInfoUrl2);
            AppConfig.brokerNames.put(view.registrationId, view.brokerName);
            // Each map is saved under its own key after the in-memory put.
            AppConfig.getInstance().saveMap(view.getContext(), AppConfig.brokerImagesKey, AppConfig.brokerImages);
            AppConfig.getInstance().saveMap(view.getContext(), AppConfig.brokerInfoUrlsKey, AppConfig.brokerInfoUrls);
            AppConfig.getInstance().saveMap(view.getContext(), AppConfig.brokerInfoUrls2Key, AppConfig.brokerInfoUrls2);
            AppConfig.getInstance().saveMap(view.getContext(), AppConfig.brokerNamesKey, AppConfig.brokerNames);
            // Register the decrypted secret as a TOTP account
            Uri otpauthUri = Uri.parse("otpauth://totp/" + Uri.encode(account) + "?" + "secret=" + secret + "&issuer=" + Uri.encode(view.clientAccount) + "&algorithm=SHA1&digits=6&period=" + view.clientId);
            PinListFragment.getInstance().addFromUri(view.getContext(), otpauthUri);
            // Progress is hidden here only on success; the failure path above returns through the
            // error dialog first.
            AppConfig.getInstance().hideProgress(view.getContext());
            if (this.sendBroadcastOnFinish) {
                Intent intent = new Intent();
                intent.setAction("sendToLoginPage");
                intent.putExtra("sendToLoginPage", "sendToLoginPage");
                intent.putExtra("trading_bioAccount_base32", view.getDecryptedBioAccountBase32());
                intent.putExtra("trading_key_client_acc", view.clientAccount);
                view.getContext().sendBroadcast(intent);
            }
        } else if (action == 1) {
            // Environment 0 loads uatBaseUrl and 1 loads prodBaseUrl; any other value leaves the
            // page as is.
            int serverMode = AppConfig.environment;
            if (serverMode == 0) {
                view.webView.loadUrl(AppConfig.uatBaseUrl);
            } else if (serverMode == 1) {
                view.webView.loadUrl(AppConfig.prodBaseUrl);
            }
            AppConfig.getInstance().hideProgress(view.getContext());
        } else if (action == 3) {
            int serverMode = AppConfig.environment;
            if (serverMode == 0) {
                view.webView.loadUrl(AppConfig.uatBaseUrl);
            } else if (serverMode == 1) {
                view.webView.loadUrl(AppConfig.prodBaseUrl);
            }
            // Unlike action 1, action 3 also clears the stored token and the override download
            // URL.
            AppConfig.getInstance().putString(view.getContext(), AppConfig.tokenStorageKey, "");
            AppConfig.overrideDownloadUrl = "";
            AppConfig.getInstance().hideProgress(view.getContext());
        } else if (action == -1) {
            // The click goes through the activity that hosts the registration view, so its context
            // must be an Activity.
            if (!AppConfig.getInstance().checkValue(AppConfig.scannerValue)) {
                ((Activity) view.getContext()).findViewById(R.id.action_qrscanner).performClick();
            }
        }
    }
}
