/*
 * Wraps an SM2 private scalar as a JCA PrivateKey so the SmSecurityProvider signature can take it
 * in initSign. The value is stored as given, with no range test against the curve order.
 */
package esign.sign.utils.security.smNew.ec;

import java.math.BigInteger;
import java.security.PrivateKey;

import esign.sign.utils.security.smNew.Sm2Utils;

/** An SM2 private key: the scalar d, encoded as its 32 big-endian bytes. */
public class EsECPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;

    public EsECPrivateKey(BigInteger d) {
        this.d = d;
    }

    public BigInteger getD() {
        return d;
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return Sm2Utils.toBytes32(d);
    }
}
