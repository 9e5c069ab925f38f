/*
 * Runs each task on the thread of the handler's looper, directly when the caller is already on
 * that thread and otherwise by posting it; the no-argument Handler binds to the constructing
 * thread's looper.
 */
package app.auth;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Handler mainHandler = new Handler();

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        Thread currentThread = Thread.currentThread();
        Handler handler = this.mainHandler;
        if (currentThread == handler.getLooper().getThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
