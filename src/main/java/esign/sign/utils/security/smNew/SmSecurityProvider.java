/*
 * Registers a JCA provider named SM whose SM3withSM2 signature, also reachable by OID alias, is
 * served by the nested Sm2SignatureSpi. The SPI buffers all update bytes and, on sign or verify,
 * hands the whole message to one Sm2Signer shared by every SPI instance, with an empty user ID.
 * Each init call clears buffered data and the other key, so an instance holds only one key at a
 * time.
 */
package esign.sign.utils.security.smNew;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import esign.sign.utils.security.smNew.ec.EsECPrivateKey;
import esign.sign.utils.security.smNew.ec.EsECPublicKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmSecurityProvider extends Provider {
	
    private static final long serialVersionUID = 1L;

    private static final String PROVIDER_INFO = "SM Security Provider v1.00";
    public static final String ALGORITHM_NAME = "SM3withSM2";
    public static final String ALGORITHM_ALIAS = "SM2";
    public static final ASN1ObjectIdentifier SIGNATURE_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    public static final ASN1ObjectIdentifier SIGNATURE_OID_ALT = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");

    public SmSecurityProvider() {
        super("SM", 1.0, PROVIDER_INFO);
        // The class name lets the JCA framework create the SPI by reflection through its public
        // no-argument constructor.
        put("Signature." + ALGORITHM_NAME, Sm2SignatureSpi.class.getName());
        // Both alias forms map to the algorithm name, so Signature.getInstance accepts the OID
        // with or without the OID. prefix.
        put("Alg.Alias.Signature." + SIGNATURE_OID, ALGORITHM_NAME);
        put("Alg.Alias.Signature.OID." + SIGNATURE_OID, ALGORITHM_NAME);
    }

    public static class Sm2SignatureSpi extends SignatureSpi {
        private static final Logger logger = LoggerFactory.getLogger(Sm2SignatureSpi.class);

        /**
         * Static and shared by all SPI instances; building it also reassigns Sm2Signer's static
         * curve and prime.
         */
        private static final Sm2Signer engine = Sm2Signer.getInstance();
        private EsECPublicKey publicKey;
        private EsECPrivateKey privateKey;
        private byte[] data;
        private int dataOffset;
        private int dataLength;
        public Sm2SignatureSpi() {
            reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            if (!(publicKey instanceof EsECPublicKey)) {
                throw new InvalidKeyException("Supplied key is not a EsECPublicKey instance");
            }
            reset();
            this.publicKey = (EsECPublicKey)publicKey;
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof EsECPrivateKey)) {
                throw new InvalidKeyException("Supplied key is not a EsECPrivateKey instance");
            }
            reset();
            this.privateKey = (EsECPrivateKey)privateKey;
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
        	// Single-byte updates are rejected, so Signature.update(byte) fails for this
        	// algorithm; callers must pass byte arrays.
        	throw new UnsupportedOperationException();
        }

        @Override
        protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {
            // Each call allocates a new array holding the earlier bytes plus the new ones, e.g. 10
            // then 5 bytes give a 15-byte array; the copying grows with the number of calls.
            byte[] joined = new byte[this.dataLength + len];
            if (this.data != null) {
                System.arraycopy(this.data, this.dataOffset, joined, 0, this.dataLength);
            }
            System.arraycopy(input, off, joined, this.dataLength, len);
            this.data = joined;
            this.dataOffset = 0;
            this.dataLength = joined.length;
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                // Copies the accumulated message and zeroes dataLength, so the next update starts
                // a new message. Without a prior update data is null, and without initSign
                // privateKey is null; either way the thrown exception is wrapped as a
                // SignatureException.
                byte[] message = Arrays.copyOfRange(this.data, this.dataOffset, this.dataOffset + this.dataLength);
                this.dataLength = 0;
                return engine.sign(message, this.privateKey.getD());
            } catch (Throwable exception) {
                logger.error("sm2 sign failed.", exception);
                throw new SignatureException(exception);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            try {
                byte[] message = Arrays.copyOfRange(this.data, this.dataOffset, this.dataOffset + this.dataLength);
                this.dataLength = 0;
                // A wrongly sized or out-of-range signature makes verify return false rather than
                // throw.
                return engine.verify(message, this.publicKey.getQ(), sigBytes);
            } catch (Throwable exception) {
                logger.error("sm2 verify failed.", exception);
                throw new SignatureException(exception);
            }
        }

        /**
         * Returns the SPI to its constructed state; both init methods call it before storing their
         * key.
         */
        private void reset() {
            this.privateKey = null;
            this.publicKey = null;
            this.data = null;
            this.dataOffset = 0;
            this.dataLength = 0;
        }

        @Override
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
            // No parameters are supported; all four parameter methods log and throw
            // UnsupportedOperationException.
            logger.error("not support this method: engineSetParameter");
            throw new UnsupportedOperationException();
        }

        @Override
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            logger.error("not support this method: engineGetParameter");
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        	logger.error("not support this method: engineSetParameter");
            throw new UnsupportedOperationException();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
        	logger.error("not support this method: engineGetParameters");
        	throw new UnsupportedOperationException();
        }
    }
}
