package app.auth;

/**
 * The kind of one-time password an account produces: time-based or counter-based.
 */
public enum AccountKey {
    /**
     * The ordinals 0 and 1 are what the database stores, so the order of these constants must not
     * change.
     */
    TOTP, HOTP
}
