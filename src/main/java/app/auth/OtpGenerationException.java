package app.auth;

/**
 * A one-time code could not be generated for an account (bad secret or missing algorithm).
 */
public class OtpGenerationException extends Exception {
    /**
     * The cause keeps the original error.
     */
    public OtpGenerationException(Throwable cause) {
        super(cause);
    }
}
