package androidx.emoji2.text;

import app.auth.BrokerInfoUpdater;
import appcontext.AppContextHolder;
import config.AppConfig;

/**
 * Background work started on its own thread: by the launcher once it has set the config (6, 7)
 * and by the main screen when a user is signed in (2, 3). 2 and 6 load the saved broker maps and
 * timeouts back, 3 and 7 refresh the brokers' names and images (at most once a day).
 */
public final class o_2 implements Runnable {
    public final int kind;

    public o_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
            case 6:
                AppConfig.loadConfig(AppContextHolder.getContext());
                return;
            default:
                BrokerInfoUpdater updater = new BrokerInfoUpdater();
                updater.context = AppContextHolder.getContext();
                updater.run();
        }
    }
}
