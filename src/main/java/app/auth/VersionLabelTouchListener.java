package app.auth;

import android.view.MotionEvent;
import android.view.View;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelSettingView;

/**
 * A tap on the settings' version label shows the device's registration id (the uuid sent with
 * token downloads) in its place; the next tap brings the version label back (kept in
 * AppConfig.versionLabel). settingView.versionShown is true while the version is shown.
 */
public final class VersionLabelTouchListener implements View.OnTouchListener {
    public final LanberelSettingView settingView;

    public VersionLabelTouchListener(LanberelSettingView settingView) {
        this.settingView = settingView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            settingView.versionNoText.setText(settingView.versionShown
                    ? AppConfig.getInstance().getDeviceId(settingView.getContext(), AppConfig.deviceIdKey)
                    : AppConfig.versionLabel);
            settingView.versionShown = !settingView.versionShown;
        }
        return true;
    }
}
