package app.auth;

import android.view.MotionEvent;
import android.view.View;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

/**
 * A tap on the settings' version label shows the device's registration id (the uuid sent with
 * token downloads) in its place; the next tap brings the version label back (kept in
 * AppConfig.retryUrl). settingView.enabled is true while the version is shown.
 */
public final class TouchListener implements View.OnTouchListener {
    public final LanberelSettingView settingView;

    public TouchListener(LanberelSettingView settingView) {
        this.settingView = settingView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            settingView.versionNoText.setText(settingView.enabled
                    ? AppConfig.getInstance().getDeviceId(settingView.getContext(), AppConfig.deviceIdKey)
                    : AppConfig.retryUrl);
            settingView.enabled = !settingView.enabled;
        }
        return true;
    }
}
