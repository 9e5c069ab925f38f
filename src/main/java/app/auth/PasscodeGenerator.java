package app.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP codes (RFC 4226) with HMAC-SHA1; a TOTP code (RFC 6238) is the HOTP code of the time step.
 */
public final class PasscodeGenerator {
    public static String generate(byte[] key, long counter, int digits) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // ByteBuffer is big-endian, so counter 1 becomes the bytes 00 00 00 00 00 00 00 01.
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception so callers need not declare it. An empty key
            // throws IllegalArgumentException from SecretKeySpec instead.
            throw new IllegalStateException(e);
        }
        // Dynamic truncation: the low 4 bits of the last byte pick 4 bytes, sign bit cleared
        int offset = hash[hash.length - 1] & 0xF;
        int code = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        // digits must be at most 9, because 10^10 does not fit in an int. 1234567890 % 10^6 =
        // 567890.
        StringBuilder pin = new StringBuilder(Integer.toString(code % (int) Math.pow(10, digits)));
        // Leading zeros keep the length fixed: 42 becomes "000042".
        while (pin.length() < digits) {
            pin.insert(0, '0');
        }
        return pin.toString();
    }
}
