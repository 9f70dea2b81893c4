/*
 * Implements the SM3 hash core, which works on a 32-byte chaining value that the caller keeps,
 * starting from IV. compressBlock folds one 64-byte block into that value, and pad turns the final
 * partial block into one or two blocks that carry the message bit length. The caller compresses
 * each full block in order, then compresses the padded tail. Both methods are stateless, and all
 * words are read and written big-endian.
 */
package esign.sign.utils.security.smNew;

import java.nio.ByteBuffer;

/**
 * SM3 hash core (GB/T 32905): the initial value, the compression function and the padding that
 * Sm3Digest runs on.
 */
public class Sm3Core {

    public static final byte[] IV = toBytes(new int[] {0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e});

    /** Compresses one 64-byte block into the 32-byte state and returns the new state. */
    public static byte[] compressBlock(byte[] state, byte[] block) {
        int[] v = toInts(state, 8);
        // Holds 68 expanded words because each round j also reads w[j + 4], which reaches w[67].
        int[] w = new int[68];
        System.arraycopy(toInts(block, 16), 0, w, 0, 16);
        for (int j = 16; j < 68; j++) {
            w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
                    ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
        }
        int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
        for (int j = 0; j < 64; j++) {
            // Integer.rotateLeft takes the distance mod 32, so rounds 32 to 63 rotate t by j - 32.
            int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
            int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j), 7);
            int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
            // The first 16 rounds use plain XOR; later rounds use majority for ff and choose-by-e
            // for gg.
            int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
            int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
            int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
            int tt2 = gg + h + ss1 + w[j];
            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
        }
        // The result is the round output XORed with the input state, not the bare round output.
        return toBytes(new int[] {a ^ v[0], b ^ v[1], c ^ v[2], d ^ v[3], e ^ v[4], f ^ v[5], g ^ v[6], h ^ v[7]});
    }

    /**
     * Pads the tail (up to 64 bytes) that follows blockCount compressed blocks to whole blocks:
     * 0x80, zeros, then the bit length of the whole message.
     */
    public static byte[] pad(byte[] tail, int blockCount) {
        // Leaves room for 0x80 and the 8-byte length: a 55-byte tail fits in 64 bytes, while a
        // tail of 56 or 64 bytes needs 128.
        byte[] padded = new byte[((tail.length + 8) / 64 + 1) * 64];
        System.arraycopy(tail, 0, padded, 0, tail.length);
        padded[tail.length] = (byte) 0x80;
        // Earlier blocks count too: 3 blocks and an 8-byte tail give (192 + 8) * 8 = 1600 bits.
        long bits = ((long) blockCount * 64 + tail.length) << 3;
        ByteBuffer.wrap(padded).putLong(padded.length - 8, bits);
        return padded;
    }

    private static int p1(int x) {
        return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
    }

    /**
     * Reads count big-endian ints; bytes must hold at least 4 * count bytes, or ByteBuffer throws.
     */
    private static int[] toInts(byte[] bytes, int count) {
        int[] ints = new int[count];
        ByteBuffer.wrap(bytes).asIntBuffer().get(ints);
        return ints;
    }

    private static byte[] toBytes(int[] ints) {
        ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4);
        buffer.asIntBuffer().put(ints);
        return buffer.array();
    }
}
