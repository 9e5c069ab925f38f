package app.auth;

import android.view.View;
import android.widget.AdapterView;

import hk.com.lanberel.pchk.token.R;

/**
 * Clicking a row acts as a tap on its next-OTP control, but only when that control is enabled.
 */
public final class OtpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NextOtpClickListener nextOtpClickListener = (NextOtpClickListener) view.getTag();
        View findViewById = view.findViewById(R.id.next_otp);
        if (nextOtpClickListener != null && findViewById.isEnabled()) {
            nextOtpClickListener.onClick(view);
        }
        // 4 is TYPE_VIEW_SELECTED, which tells accessibility services that the selection changed.
        PinListFragment.pinListView.sendAccessibilityEvent(4);
    }
}
