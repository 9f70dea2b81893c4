/*
 * Streams bytes into 64-byte blocks and compresses them with Sm3Core to produce a 32-byte SM3
 * digest. update keeps up to one full block in buffer and compresses only when more input arrives.
 * digest pads the leftover bytes using blockCount, compresses them and resets, so one instance can
 * hash several messages in turn. computeZ and initWithPublicKey build the SM2 user hash Z and
 * preload it, so later updates hash Z followed by the message.
 */
package esign.sign.utils.security.smNew;

import java.math.BigInteger;


public class Sm3Digest {

    private static final int DIGEST_LENGTH = 32;
    private static final int CHUNK_LENGTH = 64;
    private static final int BLOCK_LENGTH = 64;

    private byte[] buffer = new byte[CHUNK_LENGTH];
    private int bufferLength;
    /**
     * Cloned so compression never writes into the shared IV array.
     */
    private byte[] state = Sm3Core.IV.clone();
    /**
     * Count of 64-byte blocks compressed so far, which Sm3Core.pad receives when finishing.
     */
    private int blockCount = 0;

    public String getAlgorithmName() {
        return "SM3";
    }

    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    public void update(byte in) {
        byte[] buffer = {in};
        update(buffer, 0, buffer.length);
    }

    public int doFinal(byte[] out, int outOff) {
        byte[] digest = digest();
        System.arraycopy(digest, 0, out, outOff, digest.length);
        return DIGEST_LENGTH;
    }

    public void reset() {
        bufferLength = 0;
        blockCount = 0;
        state = Sm3Core.IV.clone();
    }

    public void update(byte[] in) {
        update(in, 0, in.length);
    }

    public void update(byte[] in, int inOff, int len) {
        // Fills the buffer first; only when input exceeds the free space is the buffer compressed,
        // then whole 64-byte chunks while more than 64 bytes remain. With 10 bytes buffered and
        // 150 incoming, 54 complete the buffer, one 64-byte chunk follows and 32 stay buffered. A
        // remainder of exactly 64 stays buffered until the next update or digest.
        int partLen = CHUNK_LENGTH - this.bufferLength;
        int inputLen = len;
        int dPos = inOff;
        if (partLen < len) {
            System.arraycopy(in, inOff, this.buffer, this.bufferLength, partLen);
            inputLen = len - partLen;
            dPos = inOff + partLen;
            processBuffer();

            while (inputLen > CHUNK_LENGTH) {
                System.arraycopy(in, dPos, this.buffer, 0, CHUNK_LENGTH);
                inputLen -= CHUNK_LENGTH;
                dPos += CHUNK_LENGTH;
                processBuffer();
            }
        }

        System.arraycopy(in, dPos, this.buffer, this.bufferLength, inputLen);
        this.bufferLength += inputLen;
    }

    private void processBuffer() {
        byte[] block = new byte[CHUNK_LENGTH];

        // BLOCK_LENGTH equals CHUNK_LENGTH, so this loop runs once per call.
        for (int off = 0; off < BLOCK_LENGTH; off += CHUNK_LENGTH) {
            System.arraycopy(this.buffer, 0, block, 0, CHUNK_LENGTH);
            compress(block);
        }
        this.bufferLength = 0;
    }

    private void compress(byte[] message) {
        byte[] newState = Sm3Core.compressBlock(state, message);
        System.arraycopy(newState, 0, state, 0, state.length);
        this.blockCount++;
    }

    public byte[] digest() {
        byte[] block = new byte[CHUNK_LENGTH];
        byte[] tmpBuffer = new byte[this.bufferLength];
        System.arraycopy(this.buffer, 0, tmpBuffer, 0, tmpBuffer.length);
        byte[] padded = Sm3Core.pad(tmpBuffer, this.blockCount);

        for (int off = 0; off < padded.length; off += CHUNK_LENGTH) {
            System.arraycopy(padded, off, block, 0, CHUNK_LENGTH);
            compress(block);
        }

        // reset assigns a fresh IV clone to state, so the returned array is not overwritten by
        // later hashing.
        byte[] result = this.state;
        reset();
        return result;
    }

    public static void printHex(byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            String temp = Integer.toHexString(bs[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            System.out.print(temp.toUpperCase() + ",");
        }
    }

    public byte[] computeZ(byte[] x, byte[] y, byte[] id) {
        // ENTL goes out big-endian by swapping the two low little-endian bytes. The buffer then
        // holds the ID, a, b, base x, base y, and the first 32 bytes of x and y, the same layout
        // as Sm2Signer.computeUserZ.
        byte[] idaLen = Sm2Utils.intToLittleEndian(id.length << 3);
        byte[] buffer = new byte[2 + id.length + 32 * 6];
        buffer[0] = idaLen[1];
        buffer[1] = idaLen[0];
        byte[] curveA = Sm2Utils.getCurveA();
        System.out.println();
        byte[] curveB = Sm2Utils.getCurveB();
        System.out.println();
        byte[] px = Sm2Utils.getBaseX();
        byte[] py = Sm2Utils.getBaseY();
        System.out.println();
        int offset = 2;
        System.arraycopy(id, 0, buffer, offset, id.length);
        offset += id.length;
        System.arraycopy(curveA, 0, buffer, offset, 32);
        offset += 32;
        System.arraycopy(curveB, 0, buffer, offset, 32);
        offset += 32;
        System.arraycopy(px, 0, buffer, offset, 32);
        offset += 32;
        System.arraycopy(py, 0, buffer, offset, 32);
        offset += 32;
        System.arraycopy(x, 0, buffer, offset, 32);
        offset += 32;
        System.arraycopy(y, 0, buffer, offset, 32);
        Sm3Digest hasher = new Sm3Digest();
        System.out.println();
        hasher.update(buffer, 0, buffer.length);
        System.out.println();
        byte[] hashValue = new byte[DIGEST_LENGTH];
        hasher.doFinal(hashValue, 0);
        return hashValue;
    }

    /**
     * Discards any pending input, then places Z in the buffer as if it had been passed to update,
     * so the caller's next updates and digest yield the hash of Z followed by the message.
     */
    public void initWithPublicKey(BigInteger x, BigInteger y, byte[] idmd5) {
        byte[] xData = Sm2Utils.toBytes32(x);
        byte[] yData = Sm2Utils.toBytes32(y);
        byte[] zValue = computeZ(xData, yData, idmd5);
        reset();
        System.arraycopy(zValue, 0, buffer, bufferLength, DIGEST_LENGTH);
        bufferLength = DIGEST_LENGTH;
    }
}
