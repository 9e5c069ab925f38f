/*
 * Provides an on-screen digit pad that builds a PIN in its password field and, on OK, acts on the
 * shared AppConfig.passwordMode. In new-password mode the entry must have at least 6 characters;
 * it is then stored in AppConfig.password, the mode switches to confirm and receive_password is
 * broadcast. Confirm, change and delete hand off to KeyboardSubmitAction after 200 ms, and confirm
 * does so only when the entry matches. A receiver for two fingerprint actions is registered when
 * the view is built, unregistered on detach and registered again on reattach.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.auth.ReceiverRegistrar;
import app.auth.AppBroadcastReceiver;

import app.auth.KeyboardSubmitAction;

import hk.com.lanberel.pchk.token.R;

import config.AppConfig;

/**
 * 自訂九宮格數字鍵盤 View（PIN Code 輸入元件）。
 *
 * onClick() 根據按下的按鈕執行不同動作：
 *
 *   數字鍵（tag 為 "number_button"）：
 *     passwordField.append(按鍵文字)
 *
 *   刪除鍵（t9_key_backspace）：
 *     從 passwordField 最後一個字元刪除
 *
 *   確認鍵（t9_key_ok）：
 *     先呼叫 AppConfig.resetPendingAction()
 *     根據 passwordMode 分岔：
 *       "N"（新密碼）：
 *         - 密碼為空 → 隱藏 Loading → 顯示錯誤
 *         - 長度 < 6 → 隱藏 Loading → 顯示錯誤
 *         - OK → 儲存密碼到 AppConfig.password，設 passwordMode="R"，發 receive_password 廣播
 *       "R"（確認密碼）：
 *         - 與 AppConfig.password 不符 → 顯示錯誤
 *         - OK → 用 200ms 延遲執行 KeyboardSubmitAction
 *       "C"：用 200ms 延遲執行 KeyboardSubmitAction
 *       "D"：用 200ms 延遲執行 KeyboardSubmitAction
 *
 * 廣播接收器（receiver）：
 *   監聽 receive_fingerprint 和 receive_fingerprint_delete 廣播
 */
public class LanberelKeyboardView extends FrameLayout implements View.OnClickListener {

    /**
     * Set to null after detach; onAttachedToWindow uses that null as the sign that it must
     * register again.
     */
    public AppBroadcastReceiver receiver;
    /**
     * Kept so that reattaching registers for the same two actions without rebuilding the filter.
     */
    public IntentFilter receiverFilter;
    public EditText passwordField;

    public LanberelKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LanberelKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public final void initView() {
        // The layout must be inflated into this view before any of the key and field lookups
        // below.
        View.inflate(getContext(), R.layout.lanberel_keyboard_view, this);

        passwordField = (EditText) super.findViewById(R.id.password_field);

        //set keyboard listener
        super.findViewById(R.id.t9_key_0).setOnClickListener(this);
        super.findViewById(R.id.t9_key_1).setOnClickListener(this);
        super.findViewById(R.id.t9_key_2).setOnClickListener(this);
        super.findViewById(R.id.t9_key_3).setOnClickListener(this);
        super.findViewById(R.id.t9_key_4).setOnClickListener(this);
        super.findViewById(R.id.t9_key_5).setOnClickListener(this);
        super.findViewById(R.id.t9_key_6).setOnClickListener(this);
        super.findViewById(R.id.t9_key_7).setOnClickListener(this);
        super.findViewById(R.id.t9_key_8).setOnClickListener(this);
        super.findViewById(R.id.t9_key_9).setOnClickListener(this);
        super.findViewById(R.id.t9_key_backspace).setOnClickListener(this);
        super.findViewById(R.id.t9_key_ok).setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("receive_fingerprint");
        intentFilter.addAction("receive_fingerprint_delete");

        // On first construction receiver is still null, so this unregister only matters if
        // initView runs again on the same view.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
        }


        receiver = new AppBroadcastReceiver(4, this);
        receiverFilter = intentFilter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and above go through the ReceiverRegistrar helper; older versions use the plain
            // registerReceiver call.
            ReceiverRegistrar.register(getContext(), receiver, intentFilter);
        } else {
            //for API below 26
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 返回密碼欄目前輸入的文字內容。
     */
    public String getInputText() {
        return passwordField.getText().toString();
    }

    /**
     * 九宮格按鍵點擊事件處理。
     * 數字鍵 append，退格鍵 delete，確認鍵根據 passwordMode 分岔做對應動作。
     */
    @Override
    public final void onClick(View view) {
        // Digit keys are recognised by their tag rather than their id, so any view tagged
        // number_button appends its label text.
        if (view.getTag() != null && "number_button".equals(view.getTag())) {
            passwordField.append(((TextView) view).getText());
        } else if (view.getId() == R.id.t9_key_backspace) { //backspace
            Editable editable = passwordField.getText();
            // Removes only the last character; an empty field is left unchanged.
            int charCount = editable.length();
            if (charCount > 0) {
                editable.delete(charCount - 1, charCount);
            }
        } else if (view.getId() == R.id.t9_key_ok) {
            // The pending action is reset on every OK press, before the passwordMode check.
            AppConfig.getInstance().resetPendingAction(getContext());

            if (AppConfig.passwordMode.equals("N")) { //new password
                if (!AppConfig.getInstance().isEmpty(getInputText())) {

                    // The empty check runs first, so an empty entry gets the empty-password
                    // message. After that, length counts characters: "12345" (5) is rejected and
                    // "123456" passes.
                    if (getInputText().length() < 6) {
                        //clear loading
                        AppConfig.getInstance().hideProgress(getContext());
                        AppConfig.getInstance().showError(getContext(), getResources().getString(R.string.error_input_password_too_short));
                    } else {
                        AppConfig.password = getInputText();
                        AppConfig.passwordMode = "R";

                        Intent intent = new Intent();
                        intent.setAction("receive_password");
                        intent.putExtra("receive_password", "receive_password");
                        // The field is cleared before the broadcast, so the confirm step starts
                        // with an empty entry.
                        passwordField.setText(null);
                        getContext().sendBroadcast(intent);

                        AppConfig.getInstance().hideProgress(getContext());
                    }
                } else {
                    //clear loading
                    AppConfig.getInstance().hideProgress(getContext());
                    AppConfig.getInstance().showError(getContext(), getResources().getString(R.string.error_input_password_empty));
                }



            } else if (AppConfig.passwordMode.equals("R")) { //password confirm (register)
                // The whole entry is compared with the stored password; on a mismatch the mode
                // stays "R" and the field keeps its text.
                if (!getInputText().equals(AppConfig.password)) {
                    //clear loading
                    AppConfig.getInstance().hideProgress(getContext());
                    AppConfig.getInstance().showError(getContext(), getResources().getString(R.string.error_input_password_not_match));
                } else {
                    // KeyboardSubmitAction receives 0 for confirm, 1 for change and 2 for delete,
                    // each run after a 200 ms delay.
                    AppConfig.getInstance().postDelayed(new KeyboardSubmitAction(this, 0), 200);

                }
            } else if (AppConfig.passwordMode.equals("C")) { //old password (change)
                AppConfig.getInstance().postDelayed(new KeyboardSubmitAction(this, 1), 200);

            } else if (AppConfig.passwordMode.equals("D")) { //old password (delete)
                // Any other mode does nothing beyond the pending-action reset above.
                AppConfig.getInstance().postDelayed(new KeyboardSubmitAction(this, 2), 200);

            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach, which unregistered it: the receiver listens again.
        if (receiver == null) {
            // Here registration always goes through ReceiverRegistrar, with no API version check
            // as in initView.
            receiver = new AppBroadcastReceiver(4, this);
            ReceiverRegistrar.register(getContext(), receiver, receiverFilter);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        if (receiver != null) {
            // Setting receiver to null after unregistering stops a second detach from
            // unregistering it again and tells reattach to register a new one.
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDetachedFromWindow();
    }
}
