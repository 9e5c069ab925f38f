/*
 * Plain JUnit checks of the code-level rules. PasscodeGenerator is checked against the RFC 4226
 * HOTP and RFC 6238 TOTP test values. Base32Codec is checked for round trips, for leniency with
 * hand-typed input and for rejecting bad characters. AesCipher.process is checked with mode 1
 * sealing and mode 2 opening.
 */
package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.crypto.BadPaddingException;

/** Plain JUnit: the code generator against the RFCs, Base32 and the AES of exchanged texts. */
public class CodeRulesTest {
    /**
     * The 20-byte ASCII secret used by both RFCs' SHA-1 test vectors.
     */
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hotpAndTotpMatchTheRfcValues() {
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < hotp.length; counter++) {
            // Counters 0 to 9 at 6 digits must give the RFC 4226 codes in order.
            assertEquals(hotp[counter], PasscodeGenerator.generate(KEY, counter, 6));
        }
        // RFC 6238 appendix B (SHA-1, 8 digits) through the app's 30 s time step
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] totp = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        TimeStep step = new TimeStep(30);
        for (int i = 0; i < times.length; i++) {
            // getCurrentTimeStep turns seconds into a step count. For example, 59 s gives step 1
            // with 30 s steps, and that must yield 94287082 at 8 digits.
            assertEquals(totp[i], PasscodeGenerator.generate(KEY, step.getCurrentTimeStep(times[i]), 8));
        }
    }

    @Test
    public void base32RoundTripsAndRefusesIllegalText() throws Exception {
        String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
        // RFC 4648 vectors with the "=" padding removed, so the encoder must not emit any padding.
        String[] encoded = {"", "MY", "MZXQ", "MZXW6", "MZXW6YQ", "MZXW6YTB", "MZXW6YTBOI"};
        for (int i = 0; i < plain.length; i++) {
            assertEquals(encoded[i], Base32Codec.encode(plain[i].getBytes(StandardCharsets.US_ASCII)));
            assertEquals(plain[i], new String(Base32Codec.decode(encoded[i]), StandardCharsets.US_ASCII));
        }
        // As typed by hand: lower case, grouping dashes and spaces, padding
        assertEquals("foob", new String(Base32Codec.decode(" mzx-w6 yq== "), StandardCharsets.US_ASCII));
        Random random = new Random(7);
        // Random lengths from 0 to 39 bytes cover every remainder modulo 5, and so every partial
        // final group.
        for (int length = 0; length < 40; length++) {
            byte[] bytes = new byte[length];
            random.nextBytes(bytes);
            assertArrayEquals(bytes, Base32Codec.decode(Base32Codec.encode(bytes)));
        }
        // '1' and '8' are outside the Base32 alphabet, '!' is not a letter, and '=' may not appear
        // in the middle of the text.
        for (String illegal : new String[]{"MZXW1", "MZXW8", "MZ!W6", "MZ=XW"}) {
            assertThrows(illegal, DecodingException.class, () -> Base32Codec.decode(illegal));
        }
    }

    @Test
    public void aesRoundTripsAndFailsWithAnotherKey() throws Exception {
        byte[] text = "sw_token=GEZDGNBVGY3TQOJQ&registration_id=42".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AesCipher.process(text, "sw_token_key".getBytes(StandardCharsets.UTF_8), 1);
        // The sealed output must be made of whole 16-byte AES blocks.
        assertEquals(0, sealed.length % 16);
        assertArrayEquals(text, AesCipher.process(sealed, "sw_token_key".getBytes(StandardCharsets.UTF_8), 2));
        // The test relies on the padding check failing under a wrong key, rather than on garbage
        // text coming back.
        assertThrows(BadPaddingException.class,
                () -> AesCipher.process(sealed, "another_key".getBytes(StandardCharsets.UTF_8), 2));
    }
}
