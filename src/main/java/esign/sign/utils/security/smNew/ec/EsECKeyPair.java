/*
 * Pairs a private scalar with its public point in public mutable fields, with no check that they
 * match.
 */
package esign.sign.utils.security.smNew.ec;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

public class EsECKeyPair {

    public BigInteger privateKey;
    public ECPoint publicKey;

    public EsECKeyPair(BigInteger privateKey, ECPoint publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}
