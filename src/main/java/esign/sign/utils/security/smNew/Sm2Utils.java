/*
 * Holds the same six curve constants as Sm2Signer and converts them, and other integers, to
 * fixed-width byte arrays. Curve values come out as 32-byte big-endian arrays; int and long become
 * 4- or 8-byte little-endian arrays.
 */
package esign.sign.utils.security.smNew;

import java.math.BigInteger;

public class Sm2Utils {
	private static BigInteger CURVE_P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	private static BigInteger CURVE_A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	private static BigInteger CURVE_B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	private static BigInteger CURVE_N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	private static BigInteger BASE_X = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	private static BigInteger BASE_Y = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	public static byte[] getCurveP() {
		return toBytes32(CURVE_P);
	}

	public static byte[] getCurveA() {
		return toBytes32(CURVE_A);
	}

	public static byte[] getCurveB() {
		return toBytes32(CURVE_B);
	}

	public static byte[] getCurveN() {
		return toBytes32(CURVE_N);
	}

	public static byte[] getBaseX() {
		return toBytes32(BASE_X);
	}

	public static byte[] getBaseY() {
		return toBytes32(BASE_Y);
	}

	/**
	 * Least significant byte first, e.g. 258 gives {0x02, 0x01, 0x00, 0x00}.
	 */
	public static byte[] intToLittleEndian(int value) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (0xFF & (value));
		buffer[1] = (byte) (0xFF & (value >> 8));
		buffer[2] = (byte) (0xFF & (value >> 16));
		buffer[3] = (byte) (0xFF & (value >> 24));
		return buffer;
	}

	/**
	 * Inverse of intToLittleEndian; reads only buffer[0..3], so the array needs at least four
	 * bytes.
	 */
	public static int littleEndianToInt(byte[] buffer) {
		int value = 0;
		value |= (0xFF & buffer[0]);
		value |= (0xFF & buffer[1]) << 8;
		value |= (0xFF & buffer[2]) << 16;
		value |= (0xFF & buffer[3]) << 24;
		return value;
	}

	public static byte[] longToLittleEndian(long value) {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Byte i holds bits 8i to 8i + 7 of the value.
			result[i] = (byte) (0xFFL & (value >> (i << 3)));
		}
		return result;
	}

	public static byte[] toBytes32(BigInteger big) {
		return toFixedBytes(big, 32);
	}

	/**
	 * Left-pads the two's-complement encoding to expect bytes. A value whose top bit is set
	 * encodes one byte longer with a leading 0x00, which is dropped. Longer encodings, or an extra
	 * leading byte that is not zero, return null, as does a null input.
	 */
	public static byte[] toFixedBytes(BigInteger big, int expect) {
		if (big == null) {
			return null;
		}
		byte[] result = new byte[expect];
		int length = big.toByteArray().length;
		if (length <= expect + 1) {
			if (length == expect + 1) {
				if (big.toByteArray()[0] != 0) {
					return null;
				}
				System.arraycopy(big.toByteArray(), 1, result, 0, expect);
			} else {
				System.arraycopy(big.toByteArray(), 0, result, expect - length, length);
			}
		} else {
			return null;
		}
		return result;
	}

}
