package app.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a receiver for the app's own broadcasts (the API 26+ branch of the callers, and the
 * views' registering again after a detach, on any API). The app
 * sends them with sendBroadcast from its own package, so the receiver is not exported: Android 14
 * wants that said from API 33 on, and a not-exported receiver still gets the app's own broadcasts.
 */
public final class ReceiverRegistrar {

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT < 26) {
            context.registerReceiver(receiver, filter);
            return;
        }
        context.registerReceiver(receiver, filter, Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0);
    }
}
