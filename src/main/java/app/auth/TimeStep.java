/*
 * Maps a non-negative time to its step index by integer division by a positive step length fixed
 * at construction; with step 30, time 95 gives index 3 and 89 gives 2.
 */
package app.auth;

public final class TimeStep {
    public final long timeStep;


    public TimeStep(long step) {
        if (step < 1)
            throw new IllegalArgumentException("Time step must be positive: " + step);

        timeStep = step;
    }

    public long getCurrentTimeStep(long time) {
        if (time < 0)
            throw new IllegalArgumentException("Negative time: " + time);

        // 计算当前时间步
        if (time >= 0)
            return time / timeStep;
        else
            return (time - timeStep + 1) / timeStep;
    }

    public long getTimeStep() {
        return timeStep;
    }

    public long getStartTime() {
        return 0;
    }
}
