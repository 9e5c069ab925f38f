/*
 * Makes a tap on a list row act like its next-OTP button: the row's tag listener runs only when
 * present and that button is enabled. Then the shared list view announces a selection for
 * accessibility.
 */
package app.auth;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;

import hk.com.lanberel.pchk.token.R;

public final class OtpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NextOtpClickListener nextOtpClickListener = (NextOtpClickListener) view.getTag();
        if (nextOtpClickListener != null && view.findViewById(R.id.next_otp).isEnabled()) {
            nextOtpClickListener.onClick(view);
        }
        PinListFragment.pinListView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
}
