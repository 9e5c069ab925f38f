package app.auth;

import java.io.File;
import java.io.IOException;

/**
 * Start-up hygiene of the app's data directory, and the powers of ten that cut a code to its digits.
 */
public final class DirectoryCleaner {
    // digitsPower[n] = 10^n, so a value modulo digitsPower[6] has at most 6 digits.
    public static final int[] digitsPower = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * Clears group and other access to the data directory (owner keeps rwx), so files written there,
     * such as SQLite journals, cannot be read by other apps. Nothing is deleted.
     */
    public static void restrictToOwner(String dir) throws IOException {
        File file = new File(dir);
        // Each (false, false) clears the permission for everyone; the (true, true) after it gives it
        // back to the owner only.
        if (!(file.setReadable(false, false) && file.setReadable(true, true)
                && file.setWritable(false, false) && file.setWritable(true, true)
                && file.setExecutable(false, false) && file.setExecutable(true, true))) {
            // The && stops at the first step that fails, so the directory may be left with some
            // permissions already cleared.
            throw new IOException("Cannot restrict access to " + dir);
        }
    }
}
