/*
 * Runs RoamingUser and the roaming credential reader and writer against a local CMP authority and
 * a roaming profile server. Both are started fresh before each test and closed after it. An
 * entrust.ini written in the temporary folder points at both, and every flow reads its settings
 * from it. Each test makes a user through the CA's reference number and authorization code. It
 * then checks the server-side state after login, password change, key update, recovery, and
 * register and deregister. It compares the profile stored on the server, or the CA's last issued
 * certificate, with what a fresh login sees.
 */
package com.solrator.toolkit.roaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.CredentialRecoverer;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.CmpAuthority;
import servers.RoamingServer;

class RoamingUserTest {

    /**
     * Static so the count survives across test instances; each CA gets a distinct name, for
     * example "Roaming CA 3" on the third set-up.
     */
    static int cas;

    @TempDir
    Path dir;
    /**
     * The CA, server and ini path are replaced before every test, so no state is shared between
     * tests.
     */
    CmpAuthority ca;
    RoamingServer server;
    String ini;

    @BeforeEach
    void servers() throws Exception {
        ca = new CmpAuthority("CN=Roaming CA " + (++cas) + ",O=Example,C=CA");
        // Key backup is on for every CA here; the recovery test recovers an account of this CA.
        ca.setKeyBackup(true);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair key = rsa.generateKeyPair();
        // The server certificate is issued by the same CA, with the OID given; its chain lists the
        // server certificate first, then the CA, and the CA certificate also serves the server as
        // its trust root.
        X509Certificate cert = ca.issueServerCertificate("CN=Roaming Server,O=Example,C=CA", key.getPublic(), "1.2.840.113533.7.74.1");
        server = new RoamingServer(key.getPrivate(), new X509Certificate[] {cert, ca.getCaCertificate()}, ca.getCaCertificate());
        Path file = dir.resolve("entrust.ini");
        Files.write(file, ("[Entrust Settings]\nAuthority=127.0.0.1+" + ca.getPort() + "\nProfileServer=127.0.0.1+" + server.getPort()
            + "\nRoamingSSLPort=" + server.getSslPort() + "\nRoamSearchBase=o=Example,c=CA\nRoamGetFilesFromServer=1\nProfileServerKeyType=AES-128\n").getBytes());
        ini = file.toString();
    }

    @AfterEach
    void stop() throws Exception {
        // The profile server is stopped before the CA it was issued from.
        server.close();
        ca.close();
    }

    /** A roaming user made with the CA's reference number and authorization code. */
    RoamingUser create(String id, String ref, String password) throws Exception {
        // Every user is registered with the same authorization code; only the reference number and
        // DN differ.
        ca.addUser(ref, "AAAAAAAAAAA", "CN=" + id + ",O=Example,C=CA");
        RoamingUser user = new RoamingUser(ini);
        user.create(id, new SecureStringBuffer(password), new CredentialCreator(new SecureStringBuffer(ref), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))));
        return user;
    }

    @Test
    void createThenLogInFromTheServer() throws Exception {
        RoamingUser user = create("alice", "50001", "Roam-Pass1");
        // The account already holds a roaming profile file after create, before any login.
        assertNotNull(server.getAccount("alice").getFile(EntrustFileContentType.entrustRoamingProfile.getID()));
        user.login("alice", new SecureStringBuffer("Roam-Pass1"));
        assertTrue(user.isLoggedIn());
        assertNotNull(user.getProfile());
        RoamingUser other = new RoamingUser(ini);
        // A second RoamingUser with a wrong password is refused with UserBadPasswordException, not
        // a general failure.
        assertThrows(UserBadPasswordException.class, () -> other.login("alice", new SecureStringBuffer("Wrong-Pass1")));
    }

    @Test
    void changePasswordThenLogInWithTheNewOne() throws Exception {
        RoamingUser user = create("carol", "50002", "Roam-Pass1");
        user.login("carol", new SecureStringBuffer("Roam-Pass1"));
        user.changePassword(new SecureStringBuffer("Roam-Pass1"), new SecureStringBuffer("Roam-Pass2"));
        // The profile bytes the user now holds must open locally with the new password.
        new com.solrator.toolkit.User().login(new com.solrator.toolkit.credentials.StreamProfileReader(
            new java.io.ByteArrayInputStream(user.getProfile())), new SecureStringBuffer("Roam-Pass2"));
        user.logout();
        // After the change, the server refuses the old password.
        assertThrows(UserBadPasswordException.class, () -> new RoamingUser(ini).login("carol", new SecureStringBuffer("Roam-Pass1")));
        RoamingUser again = new RoamingUser(ini);
        again.login("carol", new SecureStringBuffer("Roam-Pass2"));
        assertTrue(again.isLoggedIn());
    }

    @Test
    void updateSigningKeysStoresTheNewProfileOnTheServer() throws Exception {
        RoamingUser user = create("dave", "50003", "Roam-Pass1");
        user.login("dave", new SecureStringBuffer("Roam-Pass1"));
        assertTrue(user.updateSigningKeys());
        // The CA's list is in issue order, so its last entry is the certificate from the update.
        java.util.List<X509Certificate> issued = ca.getAccount("50003").getCertificates();
        RoamingUser again = new RoamingUser(ini);
        again.login("dave", new SecureStringBuffer("Roam-Pass1"));
        com.solrator.toolkit.User fromServer = new com.solrator.toolkit.User();
        fromServer.login(new com.solrator.toolkit.credentials.StreamProfileReader(new java.io.ByteArrayInputStream(again.getProfile())), new SecureStringBuffer("Roam-Pass1"));
        // The profile fetched by a fresh roaming login carries the updated certificate, so the
        // update reached the server.
        assertEquals(issued.get(issued.size() - 1), fromServer.getVerificationCertificate());
    }

    @Test
    void recoverReplacesTheProfileOnTheServer() throws Exception {
        create("erin", "50004", "Roam-Pass1");
        byte[] before = server.getAccount("erin").getFile(EntrustFileContentType.entrustRoamingProfile.getID());
        // Recovery at the CA gives the account the new reference 50005 and a new authorization
        // code.
        ca.recoverUser(ca.getAccount("50004"), "50005", "BBBBBBBBBBB");
        RoamingUser user = new RoamingUser(ini);
        user.recover("erin", new SecureStringBuffer("Roam-Pass3"),
            new CredentialRecoverer(new SecureStringBuffer("50005"), new AuthorizationCode(new StringBuffer("BBBBBBBBBBBE"))));
        // The stored profile must differ from the one saved before recovery.
        assertNotEquals(new String(before), new String(server.getAccount("erin").getFile(EntrustFileContentType.entrustRoamingProfile.getID())));
        user.login("erin", new SecureStringBuffer("Roam-Pass3"));
        assertTrue(user.isLoggedIn());
    }

    @Test
    void registerADesktopProfileThenDeregister() throws Exception {
        // The desktop profile is made first, through a plain User that writes to a file, so the
        // server has no account for frank yet.
        ca.addUser("50006", "AAAAAAAAAAA", "CN=frank,O=Example,C=CA");
        com.solrator.toolkit.User desktop = new com.solrator.toolkit.User();
        desktop.setConnections(ini);
        String profile = dir.resolve("frank.epf").toString();
        desktop.setCredentialWriter(new com.solrator.toolkit.credentials.FilenameProfileWriter(profile));
        desktop.login(new CredentialCreator(new SecureStringBuffer("50006"), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))),
            new SecureStringBuffer("Roam-Pass1"));
        desktop.logout();

        RoamingUser user = new RoamingUser(ini);
        // register uploads the local profile under the name frank.
        user.register(profile, "frank", new SecureStringBuffer("Roam-Pass1"));
        user.login("frank", new SecureStringBuffer("Roam-Pass1"));
        user.deregister();
        assertNull(server.getAccount("frank"));
        // Once the account is removed, login fails with RoamingException rather than a
        // bad-password error.
        assertThrows(RoamingException.class, () -> new RoamingUser(ini).login("frank", new SecureStringBuffer("Roam-Pass1")));
    }

    @Test
    void credentialReaderAndWriterLogInChangeThePasswordUpdateKeysAndDeregister() throws Exception {
        create("gina", "50007", "Roam-Pass1");
        com.solrator.toolkit.User user = new com.solrator.toolkit.User();
        user.setConnections(ini);
        // The reader also yields the writer set below, so the password change and key update are
        // written back to the server.
        com.solrator.toolkit.credentials.RoamingCredentialReader reader = new com.solrator.toolkit.credentials.RoamingCredentialReader("gina", ini);
        user.login(reader, new SecureStringBuffer("Roam-Pass1"));
        user.setCredentialWriter(reader.getRoamingCredentialWriter());
        user.changePassword(new SecureStringBuffer("Roam-Pass1"), new SecureStringBuffer("Roam-Pass2"));
        // The new password reached the server, because a separate RoamingUser now fails with the
        // old one.
        assertThrows(UserBadPasswordException.class, () -> new RoamingUser(ini).login("gina", new SecureStringBuffer("Roam-Pass1")));
        assertTrue(user.updateSigningKeys());
        java.util.List<X509Certificate> issued = ca.getAccount("50007").getCertificates();
        com.solrator.toolkit.User again = new com.solrator.toolkit.User();
        again.login(new com.solrator.toolkit.credentials.RoamingCredentialReader("gina", ini), new SecureStringBuffer("Roam-Pass2"));
        assertEquals(issued.get(issued.size() - 1), again.getVerificationCertificate());
        // Deregistering through the reader removes the whole server account.
        reader.deregister();
        assertNull(server.getAccount("gina"));
    }
}
