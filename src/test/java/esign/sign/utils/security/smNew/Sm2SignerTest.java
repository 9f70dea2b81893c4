/*
 * Tests Sm2Signer and Sm2Utils directly. Key pairs must lie on the curve, and signatures must
 * verify only for the signed data and key. Encoded public keys must decode to the same point, the
 * two Z computations must match, and the byte helpers must round-trip. Each test makes its own key
 * pair, so the tests share no key state.
 */
package esign.sign.utils.security.smNew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import esign.sign.utils.security.smNew.ec.EsECKeyPair;
import esign.sign.utils.security.smNew.ec.EsECPublicKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class Sm2SignerTest {

    private final Sm2Signer signer = new Sm2Signer();
    private final byte[] data = "message digest".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void generatesKeyPairsOnTheCurve() {
        EsECKeyPair pair = signer.generateKeyPair();
        assertTrue(pair.privateKey.signum() > 0);
        // Private keys must lie in 1 to n - 2, where n is signer.order.
        assertTrue(pair.privateKey.compareTo(signer.order.subtract(BigInteger.ONE)) < 0);
        BigInteger x = pair.publicKey.getX().toBigInteger();
        BigInteger y = pair.publicKey.getY().toBigInteger();
        BigInteger p = Sm2Signer.prime;
        // Checks the curve equation y^2 = x^3 + a*x + b mod p on the public point's coordinates.
        assertEquals(y.pow(2).mod(p), x.pow(3).add(signer.curveA.multiply(x)).add(signer.curveB).mod(p));
    }

    @Test
    public void verifiesOnlyTheSignedDataWithTheSignersKey() throws Throwable {
        EsECKeyPair pair = signer.generateKeyPair();
        byte[] signature = signer.sign(data, pair.privateKey);
        assertEquals(64, signature.length);
        assertTrue(signer.verify(data, pair.publicKey, signature));

        byte[] changedData = data.clone();
        changedData[0] ^= 1;
        assertFalse(signer.verify(changedData, pair.publicKey, signature));
        byte[] changedSignature = signature.clone();
        // Byte 40 lies in the second 32 bytes of the signature, so this changes its later half.
        changedSignature[40] ^= 1;
        assertFalse(signer.verify(data, pair.publicKey, changedSignature));
        assertFalse(signer.verify(data, signer.generateKeyPair().publicKey, signature));
        // A 63-byte signature must give false rather than an exception.
        assertFalse(signer.verify(data, pair.publicKey, java.util.Arrays.copyOf(signature, 63)));
    }

    @Test
    public void decodesTheEncodedPublicKey() throws Throwable {
        EsECKeyPair pair = signer.generateKeyPair();
        ECPoint decoded = signer.decodePublicKey(new EsECPublicKey(pair.publicKey).getEncoded()).getQ();
        // The two points may be held in different coordinate forms, so both are normalized before
        // comparing.
        assertEquals(pair.publicKey.normalize(), decoded.normalize());
        assertTrue(signer.verify(data, decoded, signer.sign(data, pair.privateKey)));
    }

    @Test
    public void bothZComputationsAgreeAndSignWithZ() throws Throwable {
        EsECKeyPair pair = signer.generateKeyPair();
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        BigInteger x = pair.publicKey.getX().toBigInteger();
        BigInteger y = pair.publicKey.getY().toBigInteger();
        byte[] z = signer.computeUserZ(id, pair.publicKey);
        // computeUserZ must equal Sm3Digest.computeZ when that is fed the 32-byte big-endian
        // coordinates and the same id.
        assertArrayEquals(z, new Sm3Digest().computeZ(Sm2Utils.toBytes32(x), Sm2Utils.toBytes32(y), id));

        byte[] signature = signer.signWithZ(data, 0, data.length, z, pair.privateKey);
        assertTrue(signer.verifyWithZ(data, 0, data.length, z, pair.publicKey, signature));
        // verify does not accept a signature made over this caller-supplied Z.
        assertFalse(signer.verify(data, pair.publicKey, signature));

        Sm3Digest withKey = new Sm3Digest();
        withKey.initWithPublicKey(x, y, id);
        withKey.update(data);
        Sm3Digest plain = new Sm3Digest();
        plain.update(z);
        plain.update(data);
        // initWithPublicKey must leave the digest as if Z had been hashed before the data.
        assertArrayEquals(plain.digest(), withKey.digest());
    }

    @Test
    public void utilsConvertValues() {
        assertEquals(-123456789, Sm2Utils.littleEndianToInt(Sm2Utils.intToLittleEndian(-123456789)));
        long value = 0x0102030405060708L;
        // Reads the bytes back through a little-endian buffer, so longToLittleEndian must put the
        // lowest byte first.
        assertEquals(value, ByteBuffer.wrap(Sm2Utils.longToLittleEndian(value)).order(ByteOrder.LITTLE_ENDIAN).getLong());

        assertArrayEquals(new byte[] {0, 0, 1}, Sm2Utils.toFixedBytes(BigInteger.ONE, 3));
        assertArrayEquals(new byte[] {(byte) 0xFF}, Sm2Utils.toFixedBytes(BigInteger.valueOf(255), 1));
        // toFixedBytes left-pads to the width and gives null when the value needs more bytes: 256
        // needs two.
        assertNull(Sm2Utils.toFixedBytes(BigInteger.valueOf(256), 1));
        assertEquals(Sm2Signer.prime, new BigInteger(1, Sm2Utils.getCurveP()));
        assertEquals(signer.order, new BigInteger(1, Sm2Utils.getCurveN()));
        assertEquals(32, Sm2Utils.getBaseY().length);
    }
}
