/*
 * Self-rescheduling Runnable that drives a CountdownListener from wall-clock time shifted by a
 * correction in minutes. Each run calls onFinish when the step index changes and onTick with the
 * milliseconds left in the current step. It then posts itself again on its Handler, and setting
 * mStopped ends the loop at the next run.
 */
package app.auth;

import android.os.Handler;

public final class CountdownTicker implements Runnable {
    public final Handler mHandler = new Handler();
    public final TimeCorrectionPrefs mTimeCorrection;
    public final TimeStep mTimeStep;
    public final long mPeriod;
    public long mLastTime;
    public CountdownListener mListener;
    public boolean mStopped;

    public CountdownTicker(TimeStep timeStep, final TimeCorrectionPrefs timeCorrection) {
        // Long.MIN_VALUE matches no step index getCurrentTimeStep can return, so the first run
        // with a listener set calls onFinish.
        mLastTime = Long.MIN_VALUE;
        mTimeStep = timeStep;
        mTimeCorrection = timeCorrection;
        mPeriod = 100L;
    }

    public void run() {
        if (mStopped) {
            return;
        }

        long time = System.currentTimeMillis() + mTimeCorrection.getTimeCorrectionMinutes() * 60000L;
        long totalTime = time / 1000L;

        if (mTimeStep.getCurrentTimeStep(totalTime) != mLastTime) {
            mLastTime = mTimeStep.getCurrentTimeStep(totalTime);
            if (mListener != null && !mStopped)
                mListener.onFinish();
        }

        if (mListener != null && !mStopped)
            mListener.onTick((mTimeStep.getCurrentTimeStep(totalTime) + 1L)
                    * mTimeStep.getTimeStep() * 1000L - time);

        time = System.currentTimeMillis() + mTimeCorrection.getTimeCorrectionMinutes() * 60000L;
        totalTime = time / 1000L;
        // The delay lands on the next 100 ms mark counted from the step start: 2,340 ms into a
        // step gives 100 - (2,340 % 100) = 60 ms.
        mHandler.postDelayed(this, mPeriod
                - (time - mTimeStep.getCurrentTimeStep(totalTime) * mTimeStep.getTimeStep() * 1000L)
                % mPeriod);
    }
}
