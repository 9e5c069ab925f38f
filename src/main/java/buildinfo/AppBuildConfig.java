package buildinfo;

/**
 * The app's build constants (what the Android build would generate as BuildConfig); ACRA reads
 * them into crash reports. They match the manifest.
 */
public final class AppBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "hk.com.lanberel.pchk.token";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
