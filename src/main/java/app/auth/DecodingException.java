package app.auth;

/**
 * Thrown when text is not valid Base32.
 */
public final class DecodingException extends Exception {
    /**
     * The message names the character that could not be decoded.
     */
    public DecodingException(String message) {
        super(message);
    }
}
