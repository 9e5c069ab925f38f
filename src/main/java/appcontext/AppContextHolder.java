package appcontext;

import android.content.Context;

import app.auth.AccountDatabase;
import app.auth.DefaultOptionalFeatures;
import app.auth.OptionalFeatures;

/**
 * The application context, filled once by AuthenticatorApplication (state 1 = filled), and the
 * app-wide objects reached through it.
 */
public final class AppContextHolder {
    public static Context context;
    public static int state;
    private static OptionalFeatures optionalFeatures;

    public static Context getContext() {
        return context;
    }

    public static AccountDatabase getAccountDb() {
        return AccountDatabase.getInstance();
    }

    public static synchronized OptionalFeatures getOptionalFeatures() {
        if (optionalFeatures == null) {
            optionalFeatures = new DefaultOptionalFeatures();
        }
        return optionalFeatures;
    }

    // Closes the database and forgets the context and what was built from it, so the holder can be
    // filled again.
    public static synchronized void release() {
        if (AccountDatabase.instance != null) {
            AccountDatabase.instance.db.close();
            AccountDatabase.instance = null;
        }
        context = null;
        state = 0;
        optionalFeatures = null;
    }
}
