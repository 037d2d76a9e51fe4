package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.CmpAuthority;

class CmpEnrolmentTest {

    static final String DN = "CN=Alice Example,O=Example,C=CA";

    @TempDir
    Path dir;

    /** A user connected to the CA, writing its profile to the file. */
    static User user(CmpAuthority ca, String profile) throws Exception {
        User user = new User();
        user.setConnections(null, new ManagerTransport("127.0.0.1", ca.getPort()));
        user.setCredentialWriter(new FilenameProfileWriter(profile));
        return user;
    }

    @Test
    void enrolWithReferenceNumberAndAuthorizationCodeWritesTheProfile() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA,O=Example,C=CA")) {
            ca.addUser("30571", "AAAAAAAAAAA", DN);
            String profile = dir.resolve("alice.epf").toString();
            User user = user(ca, profile);
            user.login(new CredentialCreator(new SecureStringBuffer("30571"), new AuthorizationCode(new StringBuffer("AAAA-AAAA-AAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));

            X509Certificate verification = user.getVerificationCertificate();
            X509Certificate encryption = user.getEncryptionCertificate();
            assertEquals(DN, verification.getSubjectDN_2().getRFC2253String());
            assertEquals(ca.getCaCertificate().getSubjectX500Principal(), verification.getIssuerX500Principal());
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(user.getSigningKey());
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            s.initVerify(verification.getPublicKey());
            s.update(new byte[] {1, 2, 3});
            assertTrue(s.verify(sig));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
            byte[] secret = c.doFinal(new byte[] {4, 5, 6});
            c.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
            assertArrayEquals(new byte[] {4, 5, 6}, c.doFinal(secret));
            assertEquals(ca.getCaCertificate(), user.getCaCertificate());

            User again = new User();
            again.login(new FilenameProfileReader(profile), new SecureStringBuffer("Enrol-Pass1"));
            assertEquals(verification, again.getVerificationCertificate());
            assertNotNull(again.getDecryptionKey());
        }
    }
}
