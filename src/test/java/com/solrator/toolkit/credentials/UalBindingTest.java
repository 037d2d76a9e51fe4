/*
 * Checks unattended login: a logged-in user binds the profile password with UALCreator into a byte
 * stream, and UALCredentialReader later logs a fresh User in from the profile file plus that
 * stream, with no password given. The first test imports a user into a profile file. The second
 * enrols through a CMP authority, logs in again online from the profile and binds. It then proves
 * the unattended login holds the same signing key. Finally, binding for the same profile logged in
 * without connections fails on the client policy.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.CmpAuthority;

/** Job: unattended login, the profile password bound to this machine through the machine-binding library. */
class UalBindingTest {

    /**
     * JUnit gives each test a fresh folder, so the profile files of the two tests never meet.
     */
    @TempDir
    Path dir;

    @Test
    void boundPasswordLogsTheUserInOnThisMachine() throws Exception {
        String profile = dir.resolve("carol.epf").toString();
        User imported = TokenCredentialsTest.importedUser(new NativeTestPki(), new FilenameProfileWriter(profile, "pbeWithSHA256AndAES-CBC", 0));
        // Kept before logout, so the unattended login can be compared with it afterwards.
        Certificate verification = imported.getVerificationCertificate();
        ByteArrayOutputStream ual = new ByteArrayOutputStream();
        new UALCreator(imported, new SecureStringBuffer(TokenCredentialsTest.PWD)).bind(ual);
        imported.logout();
        // ISO-8859-1 maps every byte to one char, so any run of bytes in the bound stream that
        // matches the password is found.
        assertFalse(new String(ual.toByteArray(), StandardCharsets.ISO_8859_1).contains(TokenCredentialsTest.PWD));

        User user = new User();
        // The password argument is null because the reader takes it from the bound stream.
        user.login(new UALCredentialReader(new FileInputStream(profile), new ByteArrayInputStream(ual.toByteArray())), null);
        assertArrayEquals(verification.getEncoded(), user.getVerificationCertificate().getEncoded());
        user.logout();
    }

    @Test
    void enrolledUserLoggedInOnlineFromTheProfileSetsUpUnattendedLoginAndOfflineIsRefused() throws Exception {
        try (CmpAuthority ca = new CmpAuthority("CN=Unattended Login CA,O=Example,C=CA")) {
            // The CA registers reference number 32101 with its authorization code and DN; the
            // login below uses that reference to enrol.
            ca.addUser("32101", "AAAAAAAAAAA", CmpEnrolmentTest.DN);
            String profile = dir.resolve("dave.epf").toString();
            SecureStringBuffer pwd = new SecureStringBuffer("Enrol-Pass1");
            User user = CmpEnrolmentTest.user(ca, profile);
            user.login(new CredentialCreator(new SecureStringBuffer("32101"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))), pwd);
            user.logout();
            User later = new User();
            // A second User needs its connections set again to log in online; the directory and
            // the CA's CMP port are given directly.
            later.setConnections(new JNDIDirectory("127.0.0.1", 1), new ManagerTransport("127.0.0.1", ca.getPort()));
            later.login(new FilenameProfileReader(profile), pwd);
            ByteArrayOutputStream ual = new ByteArrayOutputStream();
            new UALCreator(later, pwd).bind(ual);
            User unattended = new User();
            unattended.login(new UALCredentialReader(new FileInputStream(profile), new ByteArrayInputStream(ual.toByteArray())), null);
            // One byte signed with the unattended user's key must verify under the certificate of
            // the online login, which shows both logins hold the same key pair.
            Signature s = Signature.getInstance("SHA256withRSA", "Entrust");
            s.initSign(unattended.getSigningKey());
            s.update(new byte[] {1});
            byte[] sig = s.sign();
            s.initVerify(later.getVerificationCertificate().getPublicKey());
            s.update(new byte[] {1});
            assertTrue(s.verify(sig));

            // This login sets no connections, unlike the one whose profile was bound above.
            User defaults = new User();
            defaults.login(new FilenameProfileReader(profile), pwd);
            UserFatalException e = assertThrows(UserFatalException.class, () -> new UALCreator(defaults, pwd).bind(new ByteArrayOutputStream()));
            // The refusal comes as the cause of the UserFatalException, and its message starts
            // with the policy wording.
            assertTrue(e.getCause().getMessage().startsWith("Invalid client policy settings"));
        }
    }
}
