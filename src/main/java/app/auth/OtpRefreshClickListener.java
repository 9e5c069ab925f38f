/*
 * Click handler for an account row. It finds the account's position, asks the activity to generate
 * the next one-time password, and hides the code for five seconds. After two minutes it refreshes
 * the list again if the code is still unchanged. The Handler is created in the constructor, so
 * both delayed tasks run on the thread that built the listener.
 */
package app.auth;

import android.os.Handler;
import android.view.View;

import hk.com.lanberel.LanberelAuthenticator.AuthenticatorActivity;

import java.util.Objects;

/** 点击时为帐户生成下一个一次性密码的监听器。
 *  */
public final class OtpRefreshClickListener implements View.OnClickListener {
    public final AuthenticatorActivity activity;
    public final AccountEntry account;
    public final Handler handler;

    public OtpRefreshClickListener(AuthenticatorActivity activity, AccountEntry account) {
        this.activity = activity;
        this.handler = new Handler();
        this.account = account;
    }

    @Override
    public void onClick(View view) {
        // The search compares references, so an equal-looking but different object is not found
        // and the click throws.
        int position = -1;
        for (int i = 0, length = activity.accounts.length; i < length; i++)
            if (activity.accounts[i] == account) {
                position = i;
                break;
            }

        if (position == -1)
            throw new RuntimeException("Account not in list: " + account);

        String name = account.name;
        try {
            // A generation failure is rethrown unchecked, so the click fails instead of showing a
            // stale code.
            activity.generateOtp(name, position, true);
        } catch (OtpGenerationException e) {
            throw new RuntimeException("Failed to generate OTP for account", e);
        }

        // hide the code for now and refresh the list.
        // 暂时隐藏代码并刷新列表。
        String code = account.code;
        account.otpShown = false;
        activity.accountAdapter.notifyDataSetChanged();
        handler.postDelayed(new Runnable() {
            public void run() {
                account.otpShown = true;
                activity.accountAdapter.notifyDataSetChanged();
            }
        }, 5000);

        // after 2 minutes, refresh the list if the entry is unchanged.
        // 2 分钟后，若条目未变则刷新列表。
        handler.postDelayed(new Runnable() {
            public void run() {
                // Objects.equals also treats two null codes as equal.
                if (Objects.equals(code, account.code)) {
                    activity.accountAdapter.notifyDataSetChanged();
                }
            }
        }, 120000);
    }
}
