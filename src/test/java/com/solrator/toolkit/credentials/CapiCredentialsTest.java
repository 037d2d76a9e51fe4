/*
 * Writes an imported user's credentials through CapiCredentialWriter, logs out, then finds the
 * single stored identity and logs a new User in from it with CapiCredentialReader. The signing key
 * from that login is checked against plain JCA results: a CAPI SHA-1 hash signed by it, RSA
 * decryption through the named provider, the SHA256CAPI digest over two rounds and then empty
 * input, and SHA256withRSA signing. The native.standin.dir property is set to the JUnit temp
 * directory before anything is written, so the writer and the later search run under the same
 * setting.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CryptHash;
import com.solrator.toolkit.capi.HashAlgorithms;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs: a user's identity written to CryptoAPI (stand-in), found with findIdentities and read back;
 * its key signs through the provider's CAPI signature engine, hashing with a CAPI digest.
 */
class CapiCredentialsTest {

    @TempDir
    Path dir;

    @Test
    void identityWrittenToCapiIsFoundAndLogsTheUserIn() throws Exception {
        System.setProperty("native.standin.dir", dir.toString());
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new CapiCredentialWriter());
        X509Certificate verification = imported.getVerificationCertificate();
        // Logging out first means the login at 290 gets its certificates and keys only from what
        // was found in CryptoAPI.
        imported.logout();

        CapiIdentities identities = CapiIdentities.findIdentities();
        assertEquals(1, identities.size());
        CapiIdentity identity = (CapiIdentity) identities.iterator().next();
        assertEquals(2, identity.getCertificateAndKeyInfo().size());

        User user = new User();
        user.login(new CapiCredentialReader(identity), new SecureStringBuffer("unused"));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        CapiPrivateKey key = (CapiPrivateKey) CredentialAccess.getSigningKey(user.getCredentialReader());
        // The hash is created in the signing key's own CAPI provider, and getSignedHash signs it
        // with that key; a plain SHA1withRSA verifier over the same three bytes at 298 shows the
        // result is an ordinary PKCS#1 signature.
        CryptHash hash = CryptHash.getHashInstance(key.getCryptProvider(), HashAlgorithms.CALG_SHA1);
        hash.update(new byte[] {4, 5, 6}, 0, 3);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(new byte[] {4, 5, 6});
        assertTrue(verifier.verify(hash.getSignedHash()));
        // the CAPI decryption key decrypts through the provider
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        encrypt.init(Cipher.ENCRYPT_MODE, user.getEncryptionCertificate().getPublicKey());
        // Encryption runs in SunJCE and only decryption goes through the named provider, so the
        // round trip exercises the CAPI private key alone.
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        decrypt.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
        assertArrayEquals(new byte[] {7, 8, 9}, decrypt.doFinal(encrypt.doFinal(new byte[] {7, 8, 9})));

        byte[] data = "signed in CryptoAPI".getBytes();
        CapiDigest digest = (CapiDigest) MessageDigest.getInstance("SHA256CAPI", "Entrust");
        // createCapiHash binds the digest to the key's CAPI provider before any update.
        digest.createCapiHash(key.getCryptProvider());
        for (int i = 0; i < 2; i++) {  // the second round starts a new CAPI hash after digest()
            digest.update(data);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.digest());
        }
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest()); // no update: empty input
        digest.closeHash();

        Signature signer = Signature.getInstance("SHA256withRSA", "Entrust");
        signer.initSign(key);
        signer.update(data);
        assertThrows(SignatureException.class, () -> signer.sign(new byte[512], 0, 10)); // len below the signature's
        // The verifier at 323 sees the data only once, so the failed sign at 319 must also have
        // ended that round; this update starts the signed message afresh.
        signer.update(data);
        verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));

        user.logout();
    }
}
