package app.auth;

/**
 * The app's OptionalFeatures: this build adds none.
 */
public class DefaultOptionalFeatures implements OptionalFeatures {
}
