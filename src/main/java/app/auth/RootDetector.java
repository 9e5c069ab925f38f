/*
 * Reports whether the device shows signs of being rooted or of being an emulator. It returns true
 * at the first sign found. The checks run in this order: a "test-keys" build tag, output from
 * running "which su", a su or busybox file under any listed directory, then a series of emulator
 * build properties. It returns false only when every check fails.
 */
package app.auth;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Checks for signs of a rooted device or an emulator.
 */
public abstract class RootDetector{
    public static boolean isDeviceRooted() {
        // get from build info
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, hence the guard before contains.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // try locating su with which
        Process process = null;
        try {
            // Any failure to start or read the process, such as a missing which binary, is
            // swallowed and the method falls through to the file checks.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read: any output at all counts as finding su.
            if (in.readLine() != null) {
                return true;
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            if (process != null) {
                // Runs on every exit from the try, including the early return, so the child
                // process is always destroyed.
                process.destroy();
            }
        }

        // try finding 'su' in common places
        for(String path: rootSearchPaths) {
            // The entry and the name are joined as parent and child: "/cache" becomes "/cache/su",
            // and "/data/local/" becomes "/data/local/su".
            if (new File(path, "su").exists()) {
                return true;
            }
        }

        // try finding 'busybox' in common places
        for(String path: rootSearchPaths) {
            if (new File(path, "busybox").exists()) {
                return true;
            }
        }

        // check if an emulator
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true;
        } else if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        } else if (Build.FINGERPRINT.startsWith("unknown")) {
            return true;
        } else if (Build.HARDWARE.contains("goldfish")) {
            return true;
        } else if (Build.HARDWARE.contains("ranchu")) {
            return true;
        } else if (Build.MODEL.contains("google_sdk")) {
            return true;
        } else if (Build.MODEL.contains("Emulator")) {
            return true;
        } else if (Build.MODEL.contains("Android SDK built for x86")) {
            return true;
        } else if (Build.MANUFACTURER.contains("Genymotion")) {
            return true;
        } else if (Build.PRODUCT.contains("sdk_google")) {
            return true;
        } else if (Build.PRODUCT.contains("google_sdk")) {
            return true;
        } else if (Build.PRODUCT.contains("sdk")) {
            return true;
        } else if (Build.PRODUCT.contains("sdk_x86")) {
            return true;
        } else if (Build.PRODUCT.contains("vbox86p")) {
            return true;
        } else if (Build.PRODUCT.contains("emulator")) {
            return true;
        } else if (Build.PRODUCT.contains("simulator")) {
            return true;
        }
        // Reached only when none of the root or emulator checks matched.
        return false;
    }

    // directories searched for su and busybox
    public static final String[] rootSearchPaths = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/system/app/Superuser.apk",
            "/cache",
            "/data",
            "/dev"
    };

}
