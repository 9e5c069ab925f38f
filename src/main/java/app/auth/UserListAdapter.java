/*
 * ArrayAdapter that binds user_row views in one of two modes, fixed by the constructor used. Mode
 * 0, owned by AuthenticatorActivity, shows an AccountEntry's code and name with either a next_otp
 * button or a countdown indicator. Mode 1, owned by PinListFragment, binds an AccountRow: logo and
 * names come from shared maps keyed by the registration id in its "&&"-split userInfo. Its token
 * is either always shown or revealed on demand with its own timer, and for a 60 s period the pin
 * passes through a per-account cache with refresh flags. Views handed back by the list are
 * rebound, not reinflated.
 */
package app.auth;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;
import hk.com.lanberel.LanberelAuthenticator.CountdownIndicator;
import hk.com.lanberel.pchk.token.R;

import java.util.ArrayList;

public final class UserListAdapter extends ArrayAdapter
{
    /**
     * 0 from the AuthenticatorActivity constructor and 1 from the PinListFragment one; getView
     * switches on it to cast owner and pick the row layout logic.
     */
    public final int id;
    public final Object owner;


    public UserListAdapter(AuthenticatorActivity owner, Context context, AccountEntry[] data)
    {
        super(context, R.layout.user_row, data);
        this.id = 0;
        this.owner = owner;
    }
    public UserListAdapter(PinListFragment owner, Context context, ArrayList data)
    {
        super(context, R.layout.user_row, data);
        this.id = 1;

        this.owner = owner;
    }


    /**
     * Binds position i. A reused view still carries the texts, visibility, listeners and tags of
     * the position it showed last, which is why many checks below set both outcomes explicitly.
     */
    public View getView(int i, View view, ViewGroup viewgroup) {

        switch (id) {
            case 0:
                AuthenticatorActivity activity = (AuthenticatorActivity) owner;

                View rowView;
                final LayoutInflater inflater = activity.getLayoutInflater();
                AccountEntry userItem = (AccountEntry) this.getItem(i);

                rowView = view;
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.user_row, null);
                }
                TextView otp = (TextView) rowView.findViewById(R.id.pin_value);
                TextView user = (TextView) rowView.findViewById(R.id.current_user);
                View otpAction = (View) rowView.findViewById(R.id.next_otp);
                CountdownIndicator otpProgress = (CountdownIndicator) rowView.findViewById(R.id.countdown_icon);
                // Rows flagged hotp get a next_otp button, enabled only while otpShown holds.
                // Descendant focus is blocked so the list can still select the row, and the
                // button's listener is kept as the row tag. Other rows get the countdown indicator
                // at the activity's phase.
                if (userItem.hotp) {
                    otpAction.setVisibility(View.VISIBLE);
                    otpAction.setEnabled(userItem.otpShown);
                    ((ViewGroup) rowView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    OtpRefreshClickListener listener = new OtpRefreshClickListener(activity, userItem);
                    otpAction.setOnClickListener(listener);
                    rowView.setTag(listener);
                    otpProgress.setVisibility(View.GONE);
                } else {
                    otpAction.setVisibility(View.GONE);
                    otpAction.setOnClickListener(null);
                    rowView.setTag(null);
                    otpProgress.setVisibility(View.VISIBLE);
                    otpProgress.setPhase(activity.phase);
                }


                // Only a code equal to the empty_pin string is narrowed to 87% width; resetting to
                // 1 undoes that on a reused row.
                if (activity.getString(R.string.empty_pin).equals(userItem.code)) {
                    otp.setTextScaleX(0.87F);
                } else {
                    otp.setTextScaleX(1F);
                }
                otp.setText(userItem.code);
                user.setText(userItem.name);


                return rowView;
            default:
                PinListFragment fragment = (PinListFragment) owner;
                final LayoutInflater appInflater = LayoutInflater.from(AppConfig.appContext);
                AccountRow item = (AccountRow) this.getItem(i);
                View row = view;
                if (row == null) {
                    row = appInflater.inflate(R.layout.user_row, null);
                }
                final ImageView delete_btn = (ImageView) row.findViewById(R.id.delete_btn);

                final TextView reg_id = (TextView) row.findViewById(R.id.reg_id);
                final ImageView broker_logo = (ImageView) row.findViewById(R.id.broker_logo);
                final ImageView dragHandleButton = (ImageView) row.findViewById(R.id.dragHandleButton);
                final LinearLayout main_detail_1 = (LinearLayout) row.findViewById(R.id.main_detail_1);
                final LinearLayout next_otp_layer = (LinearLayout) row.findViewById(R.id.next_otp_layer);
                final TextView pinText = (TextView) row.findViewById(R.id.pin_value);


                final TextView userText = (TextView) row.findViewById(R.id.current_user);
                final TextView hidden_user_id = (TextView) row.findViewById(R.id.hidden_user_id);

                final View nextOtpButton = (View) row.findViewById(R.id.next_otp);
                final CountdownIndicator countdownIndicator = (CountdownIndicator) row.findViewById(R.id.countdown_icon);

                final LinearLayout main_detail_2 = (LinearLayout) row.findViewById(R.id.main_detail_2);
                final TextView revealedPinText = (TextView) row.findViewById(R.id.pin_value2);
                final TextView showTokenBtn = (TextView) row.findViewById(R.id.showTokenBtn);
                final TextView tokenTimerText = (TextView) row.findViewById(R.id.tokenCountdown);
                final ProgressBar pb = (ProgressBar) row.findViewById(R.id.progressBar);
                // userInfo is a "&&"-joined record; index 3 is the registration id used as the key
                // for logos, names and shown tokens, and indexes 0 and 1 build the pin cache key.
                // Empty fields are kept: a registration whose last field is empty (no client_version,
                // or a download retried after a new start) still has five.
                final String accountFields[] = item.userInfo.split("&&", -1);

                // A recycled row shows no logo of the account it showed before.
                broker_logo.setImageDrawable(null);
                if(!AppConfig.getInstance().isEmpty(accountFields[3]))
                {
                    String brokerLogoBase64 = (String) AppConfig.brokerImages.get(accountFields[3]);
                    if (!AppConfig.getInstance().isEmpty(brokerLogoBase64)) {
                        // The logo is stored as Base64 text; bytes BitmapFactory cannot read give
                        // a null bitmap and so no image.
                        byte[] brokerLogoBytes = Base64.decode(brokerLogoBase64, Base64.DEFAULT);
                        broker_logo.setImageBitmap(BitmapFactory.decodeByteArray(brokerLogoBytes, 0, brokerLogoBytes.length));
                    }
                    String userDisplay = (String) AppConfig.brokerNames.get(accountFields[3]);
                    // Field 4 always follows the account caption; showDisplayName also passes the
                    // stored broker name and "\n\n" to TextBuilders ahead of them.
                    if (AppConfig.showDisplayName) {
                        userDisplay = app.text.TextBuilders.builder(userDisplay, "\n\n").append(AppConfig.appContext.getResources().getString(R.string.acc_id_caption)).append(accountFields[4]).toString();
                        userText.setText(userDisplay);
                    } else {
                        userText.setText(AppConfig.appContext.getResources().getString(R.string.acc_id_caption) + accountFields[4]);
                    }
                     // One package name gets 18 sp text here and on the registration line below.
                     if (getContext().getPackageName().equals("hk.com.lanberel.qmis.token")) {
                         userText.setTextSize(18);
                     }
                    // Fields 1 and 0 joined by "&&" form the same key the pin cache and refresh
                    // flags use further down.
                    hidden_user_id.setText(accountFields[1] + "&&" + accountFields[0]);
                }
                // Except for two package names, the registration id is shown after its caption.
                if(!getContext().getPackageName().equals("hk.com.lanberel.uob.token") && !getContext().getPackageName().contains("hk.com.lanberel.css.token")){

                    reg_id.setText(AppConfig.appContext.getResources().getString(R.string.reg_id_caption) + accountFields[3]);
                    if (getContext().getPackageName().equals("hk.com.lanberel.qmis.token")) {
                        reg_id.setTextSize(18);
                    }
                }

                // Listeners are rebuilt on every bind, so a reused row's buttons act on this
                // position's item and fields.
                delete_btn.setOnClickListener(new DeleteClickListener(this,0,item));
                showTokenBtn.setOnClickListener(new ShowTokenClickListener(this,revealedPinText,showTokenBtn,tokenTimerText,pb,accountFields,item));
                //token detail(hidden)

                // The countdown this row view ran for the account it showed before stops, or it
                // would go on writing into this row.
                if (tokenTimerText.getTag() != null) {
                    ((PinCountdownTimer) tokenTimerText.getTag()).cancel();
                }
                // With tokenAlwaysVisible, the first detail block shows and the reveal controls
                // hide. Otherwise the second block shows, and a registration already in
                // shownTokens shows its pin, timer and progress bar in place of the reveal button.
                if (AppConfig.tokenAlwaysVisible) {
                    main_detail_1.setVisibility(View.VISIBLE);
                    main_detail_2.setVisibility(View.INVISIBLE);
                    showTokenBtn.setVisibility(View.INVISIBLE);
                } else {
                    main_detail_1.setVisibility(View.INVISIBLE);
                    main_detail_2.setVisibility(View.VISIBLE);
                    showTokenBtn.setVisibility(View.VISIBLE);

                    if (AppConfig.shownTokens.contains(accountFields[3])) {
                        revealedPinText.setVisibility(View.VISIBLE);
                        showTokenBtn.setVisibility(View.INVISIBLE);
                        tokenTimerText.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.VISIBLE);
                        // A stored remaining time in seconds other than "0" builds a
                        // PinCountdownTimer of seconds * 1000, e.g. "25" gives 25000 ms; start()'s
                        // result becomes the tag the next bind cancels.
                        if (AppConfig.tokenCountdowns.get(accountFields[3]) != null && !AppConfig.tokenCountdowns.get(accountFields[3]).toString().equals("0")) {
                            PinCountdownTimer pinCountdownTimer = new PinCountdownTimer(Integer.parseInt(AppConfig.tokenCountdowns.get(accountFields[3]).toString()) * 1000, accountFields, tokenTimerText, pb);
                            tokenTimerText.setTag(pinCountdownTimer.start());
                        }

                    } else {
                        revealedPinText.setVisibility(View.INVISIBLE);
                        showTokenBtn.setVisibility(View.VISIBLE);
                        tokenTimerText.setVisibility(View.INVISIBLE);
                        pb.setVisibility(View.INVISIBLE);
                    }
                }

                // Runs in both visibility modes: a shown token also makes the next-OTP layer
                // visible, and without tokenAlwaysVisible an unshown one hides the main pin and
                // that layer.
                if (AppConfig.shownTokens.contains(accountFields[3])) {
                    revealedPinText.setVisibility(View.VISIBLE);
                    next_otp_layer.setVisibility(View.VISIBLE);
                } else {
                    if (!AppConfig.tokenAlwaysVisible) {
                        pinText.setVisibility(View.INVISIBLE);
                        next_otp_layer.setVisibility(View.INVISIBLE);
                    }
                }
                // Same button-or-indicator choice as mode 0, driven by the item's showNextOtp and
                // nextOtpEnabled flags and the fragment's phase.
                if (item.showNextOtp) {
                    nextOtpButton.setVisibility(View.VISIBLE);
                    nextOtpButton.setEnabled(item.nextOtpEnabled);
                    ((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    NextOtpClickListener listener = new NextOtpClickListener(fragment, item);
                    nextOtpButton.setOnClickListener(listener);
                    row.setTag(listener);
                    countdownIndicator.setVisibility(View.GONE);
                } else {
                    nextOtpButton.setVisibility(View.GONE);
                    nextOtpButton.setOnClickListener(null);
                    row.setTag(null);
                    countdownIndicator.setVisibility(View.VISIBLE);
                    countdownIndicator.setPhase(fragment.phase);
                }

                // This exact pin text is drawn at 87% width and any other at full width.
                if ("_ _ _ _ _ _".equals(item.pin)) {
                    pinText.setTextScaleX(0.87F);
                } else {
                    pinText.setTextScaleX(1F);
                }

                // Only a 60 s period goes through the cache; other periods always show the item's
                // pin. Outside a cached pass, each account alternates. With no flag or a false
                // one, the item's pin is shown, cached and flagged true. With a true flag and a
                // cached pin, that pin is shown and the flag cleared. So successive draws show P1
                // and cache it, then P1 again even if the item now holds P2, then P2.
                if(AppConfig.otpPeriod == 60){
                    // During a cached pass every row shows its cached pin and leaves the flags
                    // alone; a key never cached gives null text, which a TextView shows as empty.
                    if(fragment.useCachedPins){
                        pinText.setText((CharSequence) PinListFragment.cachedPins.get(accountFields[1] + "&&" + accountFields[0]));
                    }else{
                        if(AppConfig.pinRefreshFlags.get(accountFields[1] + "&&" + accountFields[0]) != null && (Boolean) AppConfig.pinRefreshFlags.get(accountFields[1] + "&&" + accountFields[0])){
                            if(PinListFragment.cachedPins.get(accountFields[1] + "&&" + accountFields[0]) != null ) {
                                pinText.setText((CharSequence) PinListFragment.cachedPins.get(accountFields[1] + "&&" + accountFields[0]));
                                AppConfig.pinRefreshFlags.put(accountFields[1] + "&&" + accountFields[0],false);
                            }else{
                                pinText.setText(item.pin);
                                PinListFragment.cachedPins.put(accountFields[1] + "&&" + accountFields[0],item.pin);
                                AppConfig.pinRefreshFlags.put(accountFields[1] + "&&" + accountFields[0],true);
                            }
                        }else{
                            pinText.setText(item.pin);
                            PinListFragment.cachedPins.put(accountFields[1] + "&&" + accountFields[0],item.pin);
                            AppConfig.pinRefreshFlags.put(accountFields[1] + "&&" + accountFields[0],true);
                        }

                    }
                }else{
                    pinText.setText(item.pin);
                }
                // A non-empty pin saved in shownPins for this registration wins for the revealed
                // text; otherwise the item's pin is used.
                if (!AppConfig.getInstance().isEmpty((String) AppConfig.shownPins.get(accountFields[3]))){
                    revealedPinText.setText((CharSequence) AppConfig.shownPins.get(accountFields[3]));
                }else{
                    revealedPinText.setText(item.pin);
                }

                // editMode is static, so every row shows or hides the delete and drag controls
                // together, and each bind sets the shared list view's dragging to the same value.
                if (PinListFragment.editMode) {
                    delete_btn.setVisibility(View.VISIBLE);
                    dragHandleButton.setVisibility(View.VISIBLE);
                    PinListFragment.pinListView.setDragEnabled(true);
                } else {
                    delete_btn.setVisibility(View.INVISIBLE);
                    dragHandleButton.setVisibility(View.INVISIBLE);
                    PinListFragment.pinListView.setDragEnabled(false);
                }

                // Binding the last position ends the cached pass; with 4 rows, binding i = 3 sets
                // useCachedPins back to false.
                if(getCount() == (i+1))
                {
                    fragment.useCachedPins = false;
                }

                return row;
        }
    }
}
