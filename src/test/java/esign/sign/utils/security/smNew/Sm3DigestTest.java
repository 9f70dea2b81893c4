/*
 * Checks Sm3Digest three ways: against fixed digests of "abc" and of 64 bytes of "abcd", against
 * Bouncy Castle's SM3Digest for a multi-block message, and for equal results however the input is
 * split into updates.
 */
package esign.sign.utils.security.smNew;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Sm3DigestTest {

    static final String ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
    static final String ABCD16 = "debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732";

    static String hex(byte[] bytes) {
        // Pads to two hex digits per byte, since BigInteger drops leading zeros.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    @Test
    public void hashesTheStandardExamples() {
        Sm3Digest md = new Sm3Digest();
        md.update("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(ABC, hex(md.digest()));

        // reset must return the digest to its initial state so it can be reused.
        md.reset();
        // 64 bytes fill exactly one block, so padding adds a whole second block.
        md.update("abcd".repeat(16).getBytes(StandardCharsets.US_ASCII));
        assertEquals(ABCD16, hex(md.digest()));
    }

    @Test
    public void piecewiseUpdatesAndOffsetOutputGiveTheSameDigest() {
        byte[] message = "abcd".repeat(16).getBytes(StandardCharsets.US_ASCII);
        Sm3Digest md = new Sm3Digest();
        md.update(message[0]);
        md.update(message, 1, 40);
        md.update(message, 41, 23);
        byte[] out = new byte[40];
        // doFinal writes 32 bytes starting at offset 8 and returns the count.
        assertEquals(32, md.doFinal(out, 8));
        assertEquals(ABCD16, hex(java.util.Arrays.copyOfRange(out, 8, 40)));

        md.reset();
        for (byte b : "abc".getBytes(StandardCharsets.US_ASCII)) {
            md.update(b);
        }
        assertEquals(ABC, hex(md.digest()));
    }

    @Test
    public void multiBlockMessagesCountEveryBlockInThePadding() {
        // 200 bytes make three full blocks and an 8-byte tail; the 64, 1, 135 split makes updates
        // cross block edges.
        byte[] message = new byte[200];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        org.bouncycastle.crypto.digests.SM3Digest reference = new org.bouncycastle.crypto.digests.SM3Digest();
        reference.update(message, 0, message.length);
        byte[] expected = new byte[32];
        reference.doFinal(expected, 0);

        Sm3Digest md = new Sm3Digest();
        md.update(message, 0, 64);
        md.update(message, 64, 1);
        md.update(message, 65, 135);
        assertEquals(hex(expected), hex(md.digest()));
    }
}
