package app.auth;

/**
 * Features a build of the app may add; the callers only fetch it from AppContextHolder.
 */
public interface OptionalFeatures {
}
