package app.auth;

import java.util.Locale;

/**
 * Base32 (RFC 4648 alphabet, no padding written) for account secrets.
 */
public final class Base32Codec {
    public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    // Spaces, dashes and trailing '=' padding are ignored and letters may be lower case.
    public static byte[] decode(String encoded) throws DecodingException {
        // Trim and strip before upper-casing: "mzxw 6===" becomes "MZXW6".
        String text = encoded.trim().replace("-", "").replace(" ", "").replaceFirst("=*$", "").toUpperCase(Locale.US);
        // Every character holds 5 bits, and leftover bits under 8 are dropped. So 5 characters
        // give 25 bits, which make 3 bytes.
        byte[] out = new byte[text.length() * 5 / 8];
        int buffer = 0, bits = 0, next = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            // Old bits shift off the top of the int. Only the low bits+8 bits are read, so the
            // output does not change.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // The cast keeps the low 8 bits that have just been completed.
                out[next++] = (byte) (buffer >> bits);
            }
        }
        return out;
    }

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
        }
        // The last bits are padded with zeros to a full character.
        if (bits > 0) {
            // One byte has 8 bits: the first 5 make one character, and the other 3, with 2 zero
            // bits added, make a second.
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        // No '=' padding is added.
        return sb.toString();
    }
}
