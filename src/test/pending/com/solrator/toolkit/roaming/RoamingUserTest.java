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

    static int cas;

    @TempDir
    Path dir;
    CmpAuthority ca;
    RoamingServer server;
    String ini;

    @BeforeEach
    void servers() throws Exception {
        ca = new CmpAuthority("CN=Roaming CA " + (++cas) + ",O=Example,C=CA");
        ca.setKeyBackup(true);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair key = rsa.generateKeyPair();
        X509Certificate cert = ca.issueServerCertificate("CN=Roaming Server,O=Example,C=CA", key.getPublic(), "1.2.840.113533.7.74.1");
        server = new RoamingServer(key.getPrivate(), new X509Certificate[] {cert, ca.getCaCertificate()}, ca.getCaCertificate());
        Path file = dir.resolve("entrust.ini");
        Files.write(file, ("[Entrust Settings]\nAuthority=127.0.0.1+" + ca.getPort() + "\nProfileServer=127.0.0.1+" + server.getPort()
            + "\nRoamingSSLPort=" + server.getSslPort() + "\nRoamSearchBase=o=Example,c=CA\nRoamGetFilesFromServer=1\nProfileServerKeyType=AES-128\n").getBytes());
        ini = file.toString();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
        ca.close();
    }

    /** A roaming user made with the CA's reference number and authorization code. */
    RoamingUser create(String id, String ref, String password) throws Exception {
        ca.addUser(ref, "AAAAAAAAAAA", "CN=" + id + ",O=Example,C=CA");
        RoamingUser user = new RoamingUser(ini);
        user.create(id, new SecureStringBuffer(password), new CredentialCreator(new SecureStringBuffer(ref), new AuthorizationCode(new StringBuffer("AAAAAAAAAAAC"))));
        return user;
    }

    @Test
    void createThenLogInFromTheServer() throws Exception {
        RoamingUser user = create("alice", "50001", "Roam-Pass1");
        assertNotNull(server.getAccount("alice").getFile(EntrustFileContentType.entrustRoamingProfile.getID()));
        user.login("alice", new SecureStringBuffer("Roam-Pass1"));
        assertTrue(user.isLoggedIn());
        assertNotNull(user.getProfile());
        RoamingUser other = new RoamingUser(ini);
        assertThrows(UserBadPasswordException.class, () -> other.login("alice", new SecureStringBuffer("Wrong-Pass1")));
    }
}
