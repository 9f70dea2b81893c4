/*
 * Byte helpers for the EC code: one strips BigInteger's sign byte, the other fills arrays from a
 * single shared SecureRandom.
 */
package esign.sign.utils.security.smNew.ec;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

public class ByteUtil {

    private static final SecureRandom random = new SecureRandom();

    /** Unsigned big-endian bytes of a non-negative value, without the sign byte. */
    public static byte[] toBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a zero byte when the top bit is set, so 255 gives {0, 0xFF} and becomes
        // {0xFF}; zero stays {0}.
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
