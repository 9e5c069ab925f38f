/*
 * Relays countdown and OTP events to the owning PinListFragment. Start and finish switch its timer
 * state, and each tick sets its progress. A received intent is stored and the activity's dialog 12
 * is shown, and the last callback clears countdownRunning. Every handler does nothing once the
 * fragment's activity is finishing.
 */
package app.auth;

import android.content.Intent;

public final class CountdownCallback implements CountdownListener, OtpEventListener {
    public final PinListFragment owner;

    public CountdownCallback(PinListFragment pinListFragment) {
        this.owner = pinListFragment;
    }

    @Override
    public void onStart() {
        PinListFragment pinListFragment = this.owner;
        if (!pinListFragment.getActivity().isFinishing()) {
            pinListFragment.setTimerActive(true);
        }
    }

    @Override
    public void onTick(long millis) {
        PinListFragment pinListFragment = this.owner;
        if (!pinListFragment.getActivity().isFinishing()) {
            // Progress is millis divided by the time step in milliseconds, computed in double;
            // with a 30 s step and 7500 ms it is 7500 / 30000 = 0.25.
            pinListFragment.setProgress((double) millis / (pinListFragment.timeStep.getTimeStep() * 1000L));
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        PinListFragment pinListFragment = this.owner;
        if (!pinListFragment.getActivity().isFinishing()) {
            pinListFragment.dialogIntent = intent;
            pinListFragment.getActivity().showDialog(12);
        }
    }

    @Override
    public void onFinish() {
        PinListFragment pinListFragment = this.owner;
        if (!pinListFragment.getActivity().isFinishing()) {
            pinListFragment.setTimerActive(false);
            pinListFragment.setProgress(1.0d);
        }
    }

    @Override
    public void onFinished() {
        PinListFragment pinListFragment = this.owner;
        if (!pinListFragment.getActivity().isFinishing()) {
            pinListFragment.countdownRunning = false;
        }
    }
}
