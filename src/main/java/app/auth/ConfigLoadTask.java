package app.auth;

import appcontext.AppContextHolder;
import config.AppConfig;

/**
 * Background work started on its own thread: by the launcher once it has set the config (6, 7)
 * and by the main screen when a user is signed in (2, 3). Each loads the saved broker maps and
 * timeouts back; the brokers' daily refresh runs from the lock screen (BrokerInfoUpdater).
 */
public final class ConfigLoadTask implements Runnable {
    public final int kind;

    public ConfigLoadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // kind is not read, so every kind does the same load with the application context.
        AppConfig.loadConfig(AppContextHolder.getContext());
    }
}
