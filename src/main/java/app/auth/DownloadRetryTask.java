package app.auth;

import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;

/**
 * The "retry" of a failed token download, run by DialogActionListener 0
 * on its registration view. downloadToken uses the saved retry URL when there is one
 * (AppConfig.overrideDownloadUrl), else asks again for the same registration.
 */
public final class DownloadRetryTask implements Runnable {
    public final DialogActionListener listener;

    public DownloadRetryTask(int kind, DialogActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LanberelRegistrationView view = (LanberelRegistrationView) listener.target;
        // Runs on its own thread because of the network. true marks the call as a retry.
        new Thread(() -> view.downloadToken(view.getContext(), true)).start();
    }
}
