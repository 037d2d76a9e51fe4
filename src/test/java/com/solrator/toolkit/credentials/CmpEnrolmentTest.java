/*
 * Runs enrolment, refused enrolment, key recovery, key update and RA certification of PKCS#10
 * requests against a local CmpAuthority server. Each test opens its own authority with a distinct
 * CA name in try-with-resources, registers accounts by reference number and authorization code,
 * and logs a User in through a CredentialCreator or CredentialRecoverer. Results are checked by
 * signing, encrypting and decrypting with the returned keys and by logging a fresh User in from
 * the written profile with the same password. The user helper gives each User the authority's port
 * and a profile writer before login, which is what lets the profile be read back afterwards.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.extensions.KeyUsage;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.CmpAuthority;

class CmpEnrolmentTest {


    /**
     * Subject the CA issues for the end-user accounts; it is compared as an RFC 2253 string, so
     * RDN order matters.
     */
    static final String DN = "CN=Alice Example,O=Example,C=CA";

    @TempDir
    Path dir;

    /** A user connected to the CA, writing its profile to the file. */
    static User user(CmpAuthority ca, String profile) throws Exception {
        User user = new User();
        // Only the second connection, the transport to the authority's port, is supplied; the
        // first is left null.
        user.setConnections(null, new ManagerTransport("127.0.0.1", ca.getPort()));
        user.setCredentialWriter(new FilenameProfileWriter(profile));
        return user;
    }

    @Test
    void enrolWithReferenceNumberAndAuthorizationCodeWritesTheProfile() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA 1,O=Example,C=CA")) {
            // The client writes this code with dashes at 389 and without them in the later tests,
            // and both forms are accepted.
            ca.addUser("30571", "AAAAAAAAAAA", DN);
            String profile = dir.resolve("alice.epf").toString();
            User user = user(ca, profile);
            user.login(new CredentialCreator(new SecureStringBuffer("30571"), new AuthorizationCode(new StringBuffer("AAAA-AAAA-AAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));

            X509Certificate verification = user.getVerificationCertificate();
            X509Certificate encryption = user.getEncryptionCertificate();
            assertEquals(DN, verification.getSubjectDN_2().getRFC2253String());
            // The issuer must be the subject of the authority's own CA certificate.
            assertEquals(ca.getCaCertificate().getSubjectX500Principal(), verification.getIssuerX500Principal());
            Signature s = Signature.getInstance("SHA256withRSA", "Entrust");
            s.initSign(user.getSigningKey());
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            s.initVerify(verification.getPublicKey());
            s.update(new byte[] {1, 2, 3});
            assertTrue(s.verify(sig));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
            byte[] secret = c.doFinal(new byte[] {4, 5, 6});
            // Decrypting what was encrypted under the encryption certificate shows the returned
            // decryption key is its partner.
            c.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
            assertArrayEquals(new byte[] {4, 5, 6}, c.doFinal(secret));
            assertEquals(ca.getCaCertificate(), user.getCaCertificate());

            User again = new User();
            // Reading the profile back with the enrolment password shows the writer stored the
            // verification certificate and the decryption key under it.
            again.login(new FilenameProfileReader(profile), new SecureStringBuffer("Enrol-Pass1"));
            assertEquals(verification, again.getVerificationCertificate());
            assertNotNull(again.getDecryptionKey());
        }
    }

    @Test
    void wrongAuthorizationCodeIsRefusedByTheCaAndReported() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA 2,O=Example,C=CA")) {
            ca.addUser("30572", "AAAAAAAAAAA", DN);
            String profile = dir.resolve("refused.epf").toString();
            User user = user(ca, profile);
            // The code differs from the registered one, so the CA rejects the request and login
            // fails with a UserFatalException whose cause is the CMP error.
            UserFatalException e = assertThrows(UserFatalException.class, () -> user.login(
                new CredentialCreator(new SecureStringBuffer("30572"), new AuthorizationCode(new StringBuffer("BBBB-BBBB-BBBE"))),
                new SecureStringBuffer("Enrol-Pass1")));
            EntrustPKIXCMPException cmp = (EntrustPKIXCMPException) e.getCause();
            // causedBySecurityManagerError marks the error as reported by the CA, and its message
            // text carries the reason.
            assertTrue(cmp.causedBySecurityManagerError());
            assertTrue(cmp.getErrorMessage().toMessageString().contains("authorization code is not valid"));
            // A refused enrolment leaves the user logged out and writes no profile file.
            assertFalse(user.isLoggedIn());
            assertFalse(new java.io.File(profile).exists());
        }
    }

    @Test
    void recoveryReturnsTheBackedUpDecryptionKeyAndANewSigningKey() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA 3,O=Example,C=CA")) {
            // Key backup is on from the start, so the CA already holds the encryption key from
            // enrolment when recovery is requested.
            ca.setKeyBackup(true);
            CmpAuthority.Account alice = ca.addUser("30573", "AAAAAAAAAAA", DN);
            User first = user(ca, dir.resolve("first.epf").toString());
            first.login(new CredentialCreator(new SecureStringBuffer("30573"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));
            X509Certificate encryption = first.getEncryptionCertificate();

            // Recovery gives the same account a new reference number and code, which the recoverer
            // presents at 447.
            ca.recoverUser(alice, "30574", "BBBBBBBBBBB");
            String profile = dir.resolve("recovered.epf").toString();
            User recovered = user(ca, profile);
            // The recovered profile is protected with a new password, which the re-read at 457
            // uses.
            recovered.login(new CredentialRecoverer(new SecureStringBuffer("30574"), new AuthorizationCode(new StringBuffer("BBBBBBBBBBBE"))),
                new SecureStringBuffer("Recover-Pass2"));
            // The encryption certificate comes back unchanged and old ciphertext still decrypts,
            // while 455 expects a different verification certificate: only the encryption key is
            // restored and the signing key is new.
            assertEquals(encryption, recovered.getEncryptionCertificate());
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, encryption.getPublicKey());
            byte[] secret = c.doFinal(new byte[] {4, 5, 6});
            c.init(Cipher.DECRYPT_MODE, recovered.getDecryptionKey());
            assertArrayEquals(new byte[] {4, 5, 6}, c.doFinal(secret));
            assertNotEquals(first.getVerificationCertificate(), recovered.getVerificationCertificate());
            User again = new User();
            again.login(new FilenameProfileReader(profile), new SecureStringBuffer("Recover-Pass2"));
            assertEquals(encryption, again.getEncryptionCertificate());
        }
    }

    @Test
    void raRecoversAUserWhoseEncryptionKeyIsBackedUp() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example Recovery CA,O=Example,C=CA")) {
            ca.setKeyBackup(true);
            ca.addUser("30578", "AAAAAAAAAAA", "CN=Registrar,O=Example,C=CA");
            User ra = user(ca, dir.resolve("ra6.epf").toString());
            ra.login(new CredentialCreator(new SecureStringBuffer("30578"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));
            CmpAuthority.Account alice = ca.addUser("30579", "BBBBBBBBBBB", DN);
            user(ca, dir.resolve("alice6.epf").toString()).login(new CredentialCreator(new SecureStringBuffer("30579"),
                new AuthorizationCode(new StringBuffer("BBBBBBBBBBBE"))), new SecureStringBuffer("Enrol-Pass1"));

            // Certificate types are switched on only after both enrolments; the PKCS#10 request
            // below asks for the "Verification" type.
            ca.setCertificateTypes(true);
            // The RA later presents this new reference number and code on the recovered account's
            // behalf.
            ca.recoverUser(alice, "30580", "AAAAAAAAAAA");
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair next = g.generateKeyPair();
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Anyone"), next.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(next.getPrivate())).getEncoded();
            // The request's subject CN=Anyone does not reach the certificate: 486 expects the
            // account's DN, while 487 expects the request's public key.
            EntrustP10CertReqInfo info = new EntrustP10CertReqInfo(new CertificateRequest(p10), "Verification");
            // the answer also returns Alice's backed-up decryption key, which the RA client decrypts with its protocol key
            new EntrustP10CertRetriever(new ManagerTransport("127.0.0.1", ca.getPort()), ra)
                .retrieveUserCert(new SecureStringBuffer("30580"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC")), info);

            assertEquals(DN, info.getUserCertificate().getSubjectDN_2().getRFC2253String());
            assertEquals(next.getPublic(), info.getUserCertificate().getPublicKey());
        }
    }

    @Test
    void keyUpdateReplacesTheSigningAndEncryptionKeysOfALoggedInUser() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA 4,O=Example,C=CA")) {
            ca.addUser("30575", "AAAAAAAAAAA", DN);
            User user = user(ca, dir.resolve("before.epf").toString());
            user.login(new CredentialCreator(new SecureStringBuffer("30575"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));
            X509Certificate verification = user.getVerificationCertificate();
            X509Certificate encryption = user.getEncryptionCertificate();
            // Right after enrolment no signing key update is due.
            assertFalse(user.signingKeyUpdateRequired());

            assertTrue(user.updateSigningKeys());
            String profile = dir.resolve("after.epf").toString();
            // The new writer is set between the two updates; since the re-read at 514 finds the
            // verification certificate from the update at 502, what is written to after.epf
            // includes the earlier signing update.
            user.setCredentialWriter(new FilenameProfileWriter(profile));
            assertTrue(user.updateEncryptionKeys());
            X509Certificate newVerification = user.getVerificationCertificate();
            assertNotEquals(verification, newVerification);
            assertNotEquals(encryption, user.getEncryptionCertificate());
            assertEquals(DN, newVerification.getSubjectDN_2().getRFC2253String());
            // the old decryption key stays for what was encrypted for it
            assertNotNull(user.getDecryptionKey(encryption.getIssuerDN_2(), encryption.getSerialNumber()));

            User again = new User();
            again.login(new FilenameProfileReader(profile), new SecureStringBuffer("Enrol-Pass1"));
            assertEquals(newVerification, again.getVerificationCertificate());
        }
    }

    @Test
    void raCertifiesAPkcs10RequestWithItsProofOfRa() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Example CA 5,O=Example,C=CA")) {
            ca.addUser("30576", "AAAAAAAAAAA", "CN=Registrar,O=Example,C=CA");
            User ra = user(ca, dir.resolve("ra.epf").toString());
            ra.login(new CredentialCreator(new SecureStringBuffer("30576"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))),
                new SecureStringBuffer("Enrol-Pass1"));

            // Certificate types are enabled after the RA's own enrolment and before the request
            // that names the "Verification" type.
            ca.setCertificateTypes(true);
            ca.addUser("30577", "BBBBBBBBBBB", DN);
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair bob = g.generateKeyPair();
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Anyone"), bob.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(bob.getPrivate())).getEncoded();
            EntrustP10CertReqInfo info = new EntrustP10CertReqInfo(new CertificateRequest(p10), "Verification");
            new EntrustP10CertRetriever(new ManagerTransport("127.0.0.1", ca.getPort()), ra)
                .retrieveUserCert(new SecureStringBuffer("30577"), new AuthorizationCode(new StringBuffer("BBBBBBBBBBBE")), info);

            X509Certificate issued = info.getUserCertificate();
            assertEquals(DN, issued.getSubjectDN_2().getRFC2253String());
            assertEquals(bob.getPublic(), issued.getPublicKey());
            // The "Verification" type yields a certificate whose key usage includes
            // digitalSignature.
            assertTrue(((KeyUsage) issued.getExtension(KeyUsage.oid)).isSet(KeyUsage.digitalSignature));
            // With no intermediates, the issuing CA is also the root, so both getters return the
            // authority's certificate.
            assertEquals(ca.getCaCertificate(), info.getCACertificate());
            assertEquals(ca.getCaCertificate(), info.getRootCACertificate());
            assertTrue(info.getIntermediateCACertificates().isEmpty());
        }
    }
}
