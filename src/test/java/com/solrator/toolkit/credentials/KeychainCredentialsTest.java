package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a user's identity written to the keychain (stand-in) and read back from it. */
class KeychainCredentialsTest {

    @TempDir
    Path dir;

    @Test
    void identityWrittenToTheKeychainLogsTheUserIn() throws Exception {
        System.setProperty("native.standin.dir", dir.toString());
        JniKeychain.initializeKeychain();
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new KeychainCredentialWriter("dave"));
        X509Certificate verification = imported.getVerificationCertificate();
        imported.logout();

        X509Certificate[] mine = JniKeychain.getMyCertificates();
        assertEquals(2, mine.length);
        KeychainIdentity identity = null;
        for (X509Certificate cert : mine) {
            KeychainCertificateAndKeyInfo info = new KeychainCertificateAndKeyInfo(cert, JniKeychain.buildCertificateChain(cert));
            if (identity == null) {
                identity = new KeychainIdentity(info);
            } else {
                identity.addCertificateAndKeyInfo(info);
            }
        }
        assertFalse(identity.isUnverifiedIdentity());

        User user = new User();
        user.login(new KeychainCredentialReader(identity), new SecureStringBuffer("unused"));
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        KeychainPrivateKey key = (KeychainPrivateKey) CredentialAccess.getSigningKey(user.getCredentialReader());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {4, 5, 6});
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(verification.getPublicKey());
        verifier.update(new byte[] {4, 5, 6});
        assertTrue(verifier.verify(JniKeychain.createSignature(key, digest)));
        user.logout();
    }
}
