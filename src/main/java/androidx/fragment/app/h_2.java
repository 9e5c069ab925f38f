package androidx.fragment.app;

import app.auth.RegistrationChooserClickListener;
import config.AppConfig;

/**
 * Kind 6 (the only kind): the BIC look-up posted by the registration's BIC confirm button; the
 * progress the button showed is hidden after it.
 */
public final class h_2 implements Runnable {
    public final RegistrationChooserClickListener listener;
    public final String bic;

    public h_2(RegistrationChooserClickListener listener, String bic, int kind, boolean flag) {
        this.listener = listener;
        this.bic = bic;
    }

    @Override
    public void run() {
        listener.registrationView.fetchSiteMapping(1, bic);
        AppConfig.getInstance().hideProgress(listener.registrationView.getContext());
    }
}
