/*
 * Callback pair: onTick receives a time value, and onFinish ends the countdown.
 */
package app.auth;

/*
 * 倒计时回调。
 */
public interface CountdownListener {
    void onTick(long time);

    void onFinish();
}
