/*
 * Implements SM2-style signing and verification over a prime-field curve built from the six hex
 * constants, hashing with Sm3Digest. The constructor parses the constants and builds the curve,
 * base point and a Bouncy Castle key generator. It also fixes byteLength, the width of every
 * encoded coordinate and of each signature half. sign and verify derive the user hash Z from an
 * empty ID and the public key via computeUserZ, then delegate to signWithZ and verifyWithZ, which
 * hash Z followed by the message. prime and curve are static, so every new instance reassigns
 * them, and decodePublicKey reads whatever the latest constructor set.
 */
package esign.sign.utils.security.smNew;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import esign.sign.utils.security.smNew.ec.ByteUtil;
import esign.sign.utils.security.smNew.ec.EsECKeyPair;
import esign.sign.utils.security.smNew.ec.EsECPublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sm2Signer {
	
    private static final Logger logger = LoggerFactory.getLogger(Sm2Signer.class);
    /**
     * Parsed in this order by the constructor as prime, a, b, order, base x and base y.
     */
    public static String[] curveHexParams = {
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"};
    /**
     * Indexed by the count of unused high bits in the leading random byte; entry i keeps only the
     * low 8 - i bits.
     */
    private static final byte[] bitMasks = {(byte) 0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};

    public String[] paramStrings = curveHexParams;
    public static BigInteger prime;
    public BigInteger curveA;
    public BigInteger curveB;
    public BigInteger order;
    public BigInteger baseX;
    public BigInteger baseY;
    public static ECCurve curve;
    public ECPoint basePoint;
    public ECDomainParameters domainParams;
    public ECKeyPairGenerator keyPairGenerator;
    public ECFieldElement baseXElement;
    public ECFieldElement baseYElement;
    public int byteLength;

    public static Sm2Signer getInstance() {
        return new Sm2Signer();
    }

    public Sm2Signer() {
        prime = new BigInteger(paramStrings[0], 16);
        curveA = new BigInteger(paramStrings[1], 16);
        curveB = new BigInteger(paramStrings[2], 16);
        order = new BigInteger(paramStrings[3], 16);
        baseX = new BigInteger(paramStrings[4], 16);
        baseY = new BigInteger(paramStrings[5], 16);

        baseXElement = new ECFieldElement.Fp(prime, baseX);
        baseYElement = new ECFieldElement.Fp(prime, baseY);

        curve = new ECCurve.Fp(prime, curveA, curveB);
        basePoint = new ECPoint.Fp(curve, baseXElement, baseYElement);
        domainParams = new ECDomainParameters(curve, basePoint, order);

        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(domainParams, new SecureRandom());
        this.keyPairGenerator = new ECKeyPairGenerator();
        this.keyPairGenerator.init(keyGenParams);

        // Rounds bits up to whole bytes, e.g. a 256-bit prime gives (256 + 7) >> 3 = 32.
        this.byteLength = (prime.bitLength() + 7) >> 3;
    }

    // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
    public byte[] computeUserZ(byte[] userId, ECPoint publicKey) throws Throwable {
        Sm3Digest md = new Sm3Digest();

        // ENTL is the ID length in bits, written as two big-endian bytes; a 16-byte ID gives 128,
        // written as 0x00 then 0x80.
        int idBitLength = userId.length << 3;
        md.update((byte) (idBitLength >> 8));
        md.update((byte) idBitLength);
        md.update(userId);

        // Each curve value is written at exactly byteLength bytes, so Z does not shift with
        // leading zeros of a value.
        byte[] curveA = bigIntegerToBytes(this.curveA);
        md.update(curveA);

        byte[] curveB = bigIntegerToBytes(this.curveB);
        md.update(curveB);

        byte[] baseXArray = bigIntegerToBytes(baseX);
        md.update(baseXArray);

        byte[] baseYArray = bigIntegerToBytes(baseY);
        md.update(baseYArray);

        byte[] publicKeyXArray = fieldToBytes(publicKey.getX());
        md.update(publicKeyXArray);

        byte[] publicKeyYArray = fieldToBytes(publicKey.getY());
        md.update(publicKeyYArray);

        return md.digest();
    }

    /**
     * Derives the public key as privateKey times the base point, so Z matches what verify computes
     * from the public key; the user ID is empty, so both sides must use this path or pass the same
     * Z.
     */
    public byte[] sign(byte[] data, BigInteger privateKey) throws Throwable {
        byte[] userId = "".getBytes();
        byte[] z = computeUserZ(userId, basePoint.multiply(privateKey));
        return signWithZ(data, 0, data.length, z, privateKey);
    }

    public byte[] signWithZ(byte[] data, int offset, int length, byte[] z, BigInteger privateKey) throws Throwable {
        // Z must be a 32-byte digest; any other length yields null rather than a signature.
        if (z.length != 32) {
            return null;
        }
        Sm3Digest md = new Sm3Digest();
        md.update(z);
        md.update(data, offset, length);
        byte[] md_digest = md.digest();
        BigInteger e = new BigInteger(1, md_digest);
        EsECKeyPair kp = null;
        BigInteger r = null;
        BigInteger s = null;
        BigInteger randomK, pointX;
        ECPoint randomPoint;
        // Each pass draws a fresh ephemeral pair (k, kG) and sets r = (e + x(kG)) mod n; passes
        // with r = 0 or r + k = n restart with a new k before s is computed, which also keeps the
        // loop condition from reading a null s.
        do {
            kp = generateKeyPair();
            randomK = kp.privateKey;
            randomPoint = kp.publicKey;
            pointX = randomPoint.getX().toBigInteger();

            r = e.add(pointX).mod(this.order);
            if (r.equals(BigInteger.ZERO) || r.add(randomK).equals(this.order)) {
                continue;
            }

            // s = (1 + d)^-1 · (k - r·d) mod n; the mod after the subtraction brings a negative
            // difference back into [0, n).
            BigInteger da_1 = privateKey.add(BigInteger.ONE);
            da_1 = da_1.modInverse(this.order);
            s = r.multiply(privateKey);
            s = randomK.subtract(s).mod(order);
            s = da_1.multiply(s).mod(this.order);
        } while (r.equals(BigInteger.ZERO) || r.add(randomK).equals(this.order) || s.equals(BigInteger.ZERO));

        // Output is r then s, each left-padded to byteLength, so a 32-byte field gives a 64-byte
        // signature.
        byte[] signature = new byte[this.byteLength << 1];
        byte[] rBytes = bigIntegerToBytes(r);
        byte[] sBytes = bigIntegerToBytes(s);
        System.arraycopy(rBytes, 0, signature, 0, rBytes.length);
        System.arraycopy(sBytes, 0, signature, this.byteLength, sBytes.length);
        return signature;
    }

    /**
     * Recomputes Z from the supplied public key with an empty user ID, mirroring sign.
     */
    public boolean verify(byte[] data, ECPoint publicKey, byte[] signature) throws Throwable {
        byte[] userId = "".getBytes();
        byte[] z = computeUserZ(userId, publicKey);
        return verifyWithZ(data, 0, data.length, z, publicKey, signature);
    }

    public boolean verifyWithZ(byte[] data, int offset, int length, byte[] z, ECPoint publicKey, byte[] signature) throws Throwable {
        // Rejects any signature that is not exactly two byteLength halves before parsing it.
        if (signature.length != this.byteLength << 1) {
            return false;
        }
        if (z.length != 32) {
            return false;
        }
        byte[] rBytes = Arrays.copyOfRange(signature, 0, this.byteLength);
        BigInteger r = new BigInteger(1, rBytes);
        // r and s must both lie in [1, n - 1]; out-of-range values fail without any curve
        // arithmetic.
        if (!(r.compareTo(BigInteger.ZERO) == 1 && r.compareTo(this.order) == -1)) {
            return false;
        }
        byte[] sBytes = Arrays.copyOfRange(signature, this.byteLength, this.byteLength << 1);
        BigInteger s = new BigInteger(1, sBytes);
        if (!(s.compareTo(BigInteger.ZERO) == 1 && s.compareTo(this.order) == -1)) {
            return false;
        }
        Sm3Digest md = new Sm3Digest();
        md.update(z);
        md.update(data, offset, length);
        byte[] md_digest = md.digest();
        BigInteger e = new BigInteger(1, md_digest);

        // t = (r + s) mod n; t = 0 is rejected because it would cancel the public-key term.
        BigInteger t = r.add(s).mod(this.order);
        if (t.equals(BigInteger.ZERO)) {
            return false;
        }
        // Computes s·G + t·P and accepts only when (e + x) mod n reproduces r.
        ECPoint sG = basePoint.multiply(s);
        ECPoint tP = publicKey.multiply(t);
        ECPoint resPoint = sG.add(tP);
        BigInteger x = resPoint.getX().toBigInteger();
        BigInteger u = e.add(x).mod(this.order);
        return u.equals(r);
    }

    public byte[] fieldToBytes(ECFieldElement fe) {
        BigInteger bigInteger = fe.toBigInteger();
        return bigIntegerToBytes(bigInteger);
    }

    /**
     * Normalizes to exactly byteLength bytes: longer encodings from ByteUtil.toBytes keep their
     * trailing byteLength bytes, and shorter ones are left-padded with zeros, e.g. a 31-byte value
     * gains one leading 0x00.
     */
    public byte[] bigIntegerToBytes(BigInteger bigInteger) {
        byte[] bytes = ByteUtil.toBytes(bigInteger);
        if (bytes.length > byteLength) {
            byte[] arr = new byte[byteLength];
            System.arraycopy(bytes, bytes.length - byteLength, arr, 0, byteLength);
            return arr;
        }
        if (bytes.length < byteLength) {
            byte[] arr = new byte[byteLength];
            System.arraycopy(bytes, 0, arr, byteLength - bytes.length, bytes.length);
            return arr;
        }
        return bytes;
    }

    /**
     * Draws d by rejection sampling: nByteLength random bytes with the top xBits bits masked off,
     * retried until 0 < d < n - 1. For a 250-bit order, nByteLength is 32, xBits is 6, and mask
     * 0x03 keeps 2 bits of the first byte.
     */
    public EsECKeyPair generateKeyPair() {
        BigInteger d = null;
        BigInteger maxDValue = this.order.subtract(BigInteger.ONE);
        int nBitLength = order.bitLength();
        int nByteLength = (nBitLength + 7) >> 3;
        int xBits = (nByteLength << 3) - nBitLength;
        byte[] bytes = null;
        for (; ; ) {
            bytes = ByteUtil.randomBytes(nByteLength);
            bytes[0] &= bitMasks[xBits];
            d = new BigInteger(1, bytes);
            if (d.compareTo(BigInteger.ZERO) > 0 && d.compareTo(maxDValue) < 0) {
                break;
            }
        }
        return new EsECKeyPair(d, this.basePoint.multiply(d));
    }
    
    /**
     * Reads at least 65 bytes: byte 0 is skipped, bytes 1–32 are x and 33–64 are y, both unsigned
     * big-endian. The static curve and prime are set only by the constructor, so an Sm2Signer must
     * have been created first.
     */
    public EsECPublicKey decodePublicKey(byte[] d) {
        byte[] pubXArr = new byte[32];
        byte[] pubYArr = new byte[32];
        System.arraycopy(d, 1, pubXArr, 0, 32);
        System.arraycopy(d, 33, pubYArr, 0, 32);
        BigInteger bgx = new BigInteger(1, pubXArr);
        BigInteger bgy = new BigInteger(1, pubYArr);
        ECPoint pubKey = new ECPoint.Fp(Sm2Signer.curve, 
        		new ECFieldElement.Fp(Sm2Signer.prime, bgx), 
        		new ECFieldElement.Fp(Sm2Signer.prime, bgy));
        
        return new EsECPublicKey(pubKey);

    }
}
