/*
 * Drives SM2 signing through the JCA Signature API, with an SmSecurityProvider instance passed
 * straight to getInstance rather than registered. JUnit builds a new instance per test, so each
 * test gets a fresh key pair from the field initializer. Results are cross-checked with
 * Sm2Signer.verify.
 */
package esign.sign.utils.security.smNew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import esign.sign.utils.security.smNew.ec.EsECKeyPair;
import esign.sign.utils.security.smNew.ec.EsECPrivateKey;
import esign.sign.utils.security.smNew.ec.EsECPublicKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class SmSecurityProviderTest {

    private final SmSecurityProvider provider = new SmSecurityProvider();
    private final EsECKeyPair pair = new Sm2Signer().generateKeyPair();
    private final byte[] message = "contract".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signsAndVerifiesThroughTheJcaApi() throws Exception {
        Signature signature = Signature.getInstance("SM3withSM2", provider);
        signature.initSign(new EsECPrivateKey(pair.privateKey));
        signature.update(message);
        byte[] signed = signature.sign();

        // The OID name must reach the same algorithm as the SM3withSM2 name used for signing.
        Signature verifier = Signature.getInstance("1.2.156.10197.1.501", provider);
        verifier.initVerify(new EsECPublicKey(pair.publicKey));
        verifier.update(message);
        assertTrue(verifier.verify(signed));

        // Calling initVerify again resets the verifier, so only the changed message is checked.
        verifier.initVerify(new EsECPublicKey(pair.publicKey));
        verifier.update("contract!".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signed));
    }

    @Test
    public void signsAMessageFedInSeveralParts() throws Throwable {
        Signature signature = Signature.getInstance("SM3withSM2", provider);
        signature.initSign(new EsECPrivateKey(pair.privateKey));
        signature.update(message, 0, 3);
        signature.update(message, 3, message.length - 3);
        assertTrue(new Sm2Signer().verify(message, pair.publicKey, signature.sign()));
        // sign() resets the object, so feeding the message once more signs it alone, not the
        // message twice.
        signature.update(message);
        assertTrue(new Sm2Signer().verify(message, pair.publicKey, signature.sign()));
    }

    @Test
    public void rejectsKeysOfOtherClasses() throws Exception {
        java.security.KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signature = Signature.getInstance("SM3withSM2", provider);
        // RSA keys must be refused at init time with InvalidKeyException, before any data is fed.
        assertThrows(InvalidKeyException.class, () -> signature.initSign(rsa.getPrivate()));
        assertThrows(InvalidKeyException.class, () -> signature.initVerify(rsa.getPublic()));
    }
}
