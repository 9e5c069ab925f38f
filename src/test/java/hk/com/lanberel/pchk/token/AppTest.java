package hk.com.lanberel.pchk.token;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import brokerserver.BrokerServer;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;

/**
 * Base of the app's tests: the broker server stand-in on 127.0.0.1 (one per test JVM, since the
 * app's URLs are fixed when its classes load), a device id, and TrustKit's once-per-process state
 * reset after each test (Robolectric makes a new Application for each test in one process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static BrokerServer server;

    static {
        try {
            // Port 0 takes any free port, so test JVMs that run at once do not clash.
            server = new BrokerServer().start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // This is set in the static block, so it is in place before any test loads the app's
        // classes.
        System.setProperty("pchk.domainUrl", server.baseUrl());
    }

    @Before
    public void setUpDevice() {
        // Set before each test, since each test gets a new Application.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    @After
    public void resetTrustKit() {
        // These are private static fields of TrustKit; if the library renames them, these calls
        // throw.
        ReflectionHelpers.setStaticField(TrustKit.class, "trustKitInstance", null);
        ReflectionHelpers.setStaticField(TrustManagerBuilder.class, "baselineTrustManager", null);
    }

    /** Starts the manifest's launcher activity as a device does. */
    public static Activity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity of an intent as the system does. */
    public static Activity start(Intent intent) {
        try {
            // The intent needs an explicit component; an intent with only an action has none and
            // fails here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, after the requests that the app runs off it (its unnamed threads) end. */
    public static void idle() {
        boolean waited;
        do {
            waited = false;
            // Java names threads made without a name "Thread-" plus a number, so only those are
            // waited for.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().matches("Thread-\\d+")) {
                    try {
                        // Waits up to 20 s per thread; one still running after that does not count
                        // as ended.
                        thread.join(20000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    // A thread that ended may have posted work that starts more threads, so passes
                    // repeat until one finds no ended thread.
                    waited |= !thread.isAlive();
                }
            }
            // Runs what the ended threads posted to the main thread.
            ShadowLooper.idleMainLooper();
        } while (waited);
    }

    /** A server that takes connections and never answers, as a slow network; closing it resets them. */
    public static ServerSocket silentServer() throws IOException {
        // With a backlog of 50, the system queues connections without accept(), so clients connect
        // and then wait for an answer that never comes.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Runs a step on the main thread: it returns at once, not after a request's timeout (2.5 s or more). */
    public static void assertQuick(Runnable step) {
        long start = System.nanoTime();
        step.run();
        long millis = (System.nanoTime() - start) / 1000000;
        // 2000 ms stays under the shortest request timeout of 2.5 s, so a step that waited for a
        // request fails.
        Assert.assertTrue(millis + " ms", millis < 2000);
    }

    /** Runs the main looper for the given time, then as idle() does. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /** The texts of the shown views, in layout order. */
    public static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Types the digits on the shown keypad and presses OK; the app checks them 200 ms later. */
    public static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Keys are found by the resource name "t9_key_" plus the digit, so the PIN may hold
            // only 0-9.
            activity.findViewById(activity.getResources().getIdentifier("t9_key_" + digit, "id",
                    activity.getPackageName())).performClick();
        }
        activity.findViewById(R.id.t9_key_ok).performClick();
        // 300 ms covers the app's 200 ms delay before it checks the PIN.
        idle(300);
    }

    /** Starts the activity that the given one started last, as the system does (null: none). */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** With this app PIN saved, starts the app and unlocks it with the PIN: the main screen. */
    public static LanberelFragmentMainActivity unlock(String pin) {
        // The PIN is saved before launch, so the lock screen asks for it instead of asking for a
        // new one.
        AppConfig.putValue(RuntimeEnvironment.getApplication(), AppConfig.passwordKey, pin);
        Activity lock = launch();
        typePin(lock, pin);
        // The cast holds because the lock screen opens the main screen after the right PIN.
        return (LanberelFragmentMainActivity) startNext(lock);
    }

    /** RFC 6238: the 6-digit TOTP (HMAC-SHA1) of a Base32 secret at a 30-second step. */
    public static String totp(String base32, long step) throws Exception {
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        // Upper-cased first, since the alphabet holds only capitals.
        for (char c : base32.toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            // Each character adds 5 bits, and a byte goes out whenever 8 are held. For "GE",
            // 6<<5|4 = 196 in 10 bits is written as 196>>2 = 49, the byte '1'.
            if ((bits += 5) >= 8) {
                // write keeps only the low 8 bits, so older bits left in buffer never matter.
                key.write(buffer >> (bits -= 8));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The step goes in as an 8-byte big-endian counter, ByteBuffer's default order.
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        // The last byte's low 4 bits pick an offset from 0 to 15; o+3 is at most 18, inside the
        // 20-byte SHA-1 result.
        int o = h[19] & 15;
        // The top bit is masked off so the 31-bit value is never negative before the last 6 digits
        // are taken.
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        // Leading zeros are kept: a code of 42 gives "000042".
        return String.format("%06d", code);
    }
}
