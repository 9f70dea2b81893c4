/*
 * Wraps an SM2 public point as a JCA PublicKey for initVerify; Sm2Signer.decodePublicKey turns the
 * getEncoded output back into an equal point.
 */
package esign.sign.utils.security.smNew.ec;

import java.security.PublicKey;

import org.bouncycastle.math.ec.ECPoint;

/** An SM2 public key: the point Q, encoded as the uncompressed point 04 || X || Y. */
public class EsECPublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the point is not serialized, so a deserialized key has a null q and
     * getEncoded throws.
     */
    private final transient ECPoint q;

    public EsECPublicKey(ECPoint q) {
        this.q = q;
    }

    public ECPoint getQ() {
        return q;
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
        return q.getEncoded(false);
    }
}
