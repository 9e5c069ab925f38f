package app.auth;

import android.content.DialogInterface;

import config.AppConfig;

/**
 * Only ids other than 0 to 3 act, by restarting the scanner view's camera if there is one.
 */
public final class CameraRestartListener implements DialogInterface.OnClickListener {
    /**
     * The button pressed (which) is never looked at, so every button of the dialog acts the same
     * way.
     */
    public final int id;

    public CameraRestartListener(int id) {
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                // The scanner view may be null when no scanner is open, hence the check before the
                // call.
                if (AppConfig.scannerView != null) {
                    AppConfig.scannerView.startCamera();
                }
        }

    }
}
