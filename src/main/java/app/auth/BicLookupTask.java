package app.auth;

import config.AppConfig;

/**
 * The BIC look-up posted by the registration's BIC confirm button, run off
 * the main thread as it reaches the network; the progress the button showed is hidden.
 */
public final class BicLookupTask implements Runnable {
    public final RegistrationChooserClickListener listener;
    public final String bic;

    public BicLookupTask(RegistrationChooserClickListener listener, String bic, int kind, boolean flag) {
        this.listener = listener;
        this.bic = bic;
    }

    @Override
    public void run() {
        // The look-up runs on its own thread. The progress is hidden at once, before the look-up
        // ends.
        new Thread(() -> listener.registrationView.fetchSiteMapping(1, bic)).start();
        AppConfig.getInstance().hideProgress(listener.registrationView.getContext());
    }
}
