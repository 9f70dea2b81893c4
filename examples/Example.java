/*
 * Reads the file named by the single argument and prints its SM3 hash. It then signs the bytes
 * through the JCA Signature API with a fresh SM2 key pair and checks the signature with the
 * matching public key. Next it uploads the file to the examplebucket store, reads the object back
 * and compares the bytes, prints a download link, and asks whether the key exists. Every step
 * throws out of main on failure, so a later line runs only if the earlier ones succeeded.
 */
import esign.sign.utils.security.smNew.Sm2Signer;
import esign.sign.utils.security.smNew.Sm3Digest;
import esign.sign.utils.security.smNew.SmSecurityProvider;
import esign.sign.utils.security.smNew.ec.EsECKeyPair;
import esign.sign.utils.security.smNew.ec.EsECPrivateKey;
import esign.sign.utils.security.smNew.ec.EsECPublicKey;
import esign.utils.ali.oss.AliyunOssStorage;
import esign.utils.constants.TimeDuration;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Hashes, signs and stores one file: java ... examples/Example.java FILE */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example FILE");
            System.exit(2);
        }
        File file = new File(args[0]);
        byte[] content = Files.readAllBytes(file.toPath());

        Sm3Digest sm3 = new Sm3Digest();
        sm3.update(content);
        // BigInteger drops leading zero bytes, so %064x pads the value back to the 64 hex digits
        // of the 32-byte digest.
        System.out.printf("SM3: %064x%n", new BigInteger(1, sm3.digest()));

        // The key pair is made on every run and never saved, so only the verify result is
        // comparable between runs.
        EsECKeyPair pair = new Sm2Signer().generateKeyPair();
        SmSecurityProvider provider = new SmSecurityProvider();
        Signature signer = Signature.getInstance("SM3withSM2", provider);
        signer.initSign(new EsECPrivateKey(pair.privateKey));
        signer.update(content);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SM3withSM2", provider);
        verifier.initVerify(new EsECPublicKey(pair.publicKey));
        verifier.update(content);
        System.out.println("SM2 signature verifies: " + verifier.verify(signature));

        AliyunOssStorage storage = new AliyunOssStorage("examplebucket", true);
        String key = storage.uploadFile(file, "example", "upload", file.getName());
        System.out.println("stored as: " + key);
        System.out.println("read back matches: " + Arrays.equals(content, storage.downloadFileByte(key)));
        // The link expires ten minutes after this call, because TimeDuration.time() adds the span
        // to the current clock.
        System.out.println("download link: " + storage.downloadFileURI(key, new TimeDuration(10, TimeUnit.MINUTES)));
        System.out.println("exists: " + storage.exist(key));
    }
}
