/*
 * Runs one UnboundID in-memory directory with four LDAPS listeners, each serving a sound or a
 * differently flawed server certificate. Each test reads the user entry's certificate through
 * JNDIDirectory to see which connections succeed. start() must run first: it mints the
 * certificates, adds the entries, starts listening and puts the root into the LDAPS trust store
 * through LDAPSConfig. Failures surface as a NamingException whose root cause tells a hostname
 * mismatch apart from a rejected TLS handshake. The last test instead takes its server list and
 * trust from an INI text and a PEM file.
 */
package com.solrator.toolkit.x509;

import static com.solrator.toolkit.x509.CertVerifierTest.cert;
import static com.solrator.toolkit.x509.CertVerifierTest.keyPair;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.exceptions.HostnameVerificationException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.LDAPSConfig;
import com.solrator.toolkit.x509.directory.LDAPSTrustStoreSingleton;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.SSLUtil;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.NamingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLHandshakeException;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LDAPS through the toolkit's socket factory: the server's chain is validated to the LDAPS trust
 * store and the host connected to must be named in the server's certificate.
 */
class LdapsTest {

    private static final long NOW = System.currentTimeMillis();
    /**
     * The listeners bind this host and the client connects to it. The server certificates name it
     * as an IP address alternative name, so it must be an IP literal.
     */
    private static final String HOST = System.getProperty("servers.ldap.host", "127.0.0.1");
    private static InMemoryDirectoryServer ldap;
    /**
     * Set by start(): userCert is the value stored in the directory, and rootCert is both the
     * trust anchor and the content of the PEM file.
     */
    private static X509Certificate userCert, rootCert;

    /** A listener whose server certificate (issued by the given root) names the given host. */
    private static InMemoryListenerConfig listener(String name, KeyPair root, String rootDn, GeneralName host)
        throws Exception {
        return listener(name, root, rootDn, host, NOW + 3600000);
    }

    /** As above, valid until notAfter; the server sends the given issuer certificates after its own. */
    private static InMemoryListenerConfig listener(String name, KeyPair root, String rootDn, GeneralName host, long notAfter,
        java.security.cert.Certificate... issuers) throws Exception {
        KeyPair keys = keyPair();
        // notBefore lies 3,660,000 ms (61 minutes) before notAfter. With the default notAfter of
        // NOW plus one hour, that is one minute before NOW. For the expired listener's NOW minus
        // one hour, it is two hours and one minute before NOW, so that certificate is entirely in
        // the past.
        X509Certificate cert = cert("CN=" + name + ",O=LS", keys.getPublic(), rootDn, root.getPrivate(), root.getPublic(),
            false, notAfter - 3660000, notAfter,
            new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded()),
            new Extension(Extension.subjectAlternativeName, false, new GeneralNames(host).getEncoded()));
        // load(null, null) initialises an empty in-memory PKCS12 store. The key entry holds the
        // server certificate first, then any extra issuers, all under the password pw.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        List<java.security.cert.Certificate> chain = new ArrayList<>(List.of(cert));
        chain.addAll(List.of(issuers));
        ks.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), chain.toArray(new java.security.cert.Certificate[0]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        // Port 0 binds a free port; the tests ask the server for it by listener name.
        return InMemoryListenerConfig.createLDAPSConfig(name, InetAddress.getByName(HOST), 0,
            new SSLUtil(kmf.getKeyManagers(), null).createSSLServerSocketFactory(), null);
    }

    @BeforeAll
    static void start() throws Exception {
        // the provider's AES-GCM takes no caller IV when encrypting (it makes its own), which TLS
        // records can't use: the servers speak ChaCha20-Poly1305
        SSLUtil.setEnabledSSLCipherSuites(List.of("TLS_CHACHA20_POLY1305_SHA256"));
        KeyPair root = keyPair(), other = keyPair();
        // Trusted by the client; it issues the user certificate and every listener certificate
        // except the untrusted one.
        rootCert = cert("CN=LdapsRoot,O=LS", root.getPublic(), "CN=LdapsRoot,O=LS", root.getPrivate(),
            root.getPublic(), true, NOW - 60000, NOW + 3600000);
        GeneralName ip = new GeneralName(GeneralName.iPAddress, HOST);
        List<InMemoryListenerConfig> listeners = new ArrayList<>();
        listeners.add(listener("good", root, "CN=LdapsRoot,O=LS", ip));
        listeners.add(listener("wronghost", root, "CN=LdapsRoot,O=LS", new GeneralName(GeneralName.dNSName, "elsewhere.test")));
        // Signed by a key whose root certificate the client never receives.
        listeners.add(listener("untrusted", other, "CN=OtherRoot,O=LS", ip));
        // This server sends rootCert after its own certificate, so the chain is complete and only
        // the dates are wrong.
        listeners.add(listener("expired", root, "CN=LdapsRoot,O=LS", ip, NOW - 3600000, rootCert));
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=LS");
        // A null schema turns off schema checking, so the bare entries below need not carry
        // attributes their object classes would otherwise require.
        cfg.setSchema(null);
        cfg.setListenerConfigs(listeners);
        ldap = new InMemoryDirectoryServer(cfg);
        KeyPair user = keyPair();
        userCert = cert("CN=User,O=LS", user.getPublic(), "CN=LdapsRoot,O=LS", root.getPrivate(), root.getPublic(), false,
            NOW - 60000, NOW + 3600000);
        ldap.add(new Entry("o=LS", new Attribute("objectClass", "organization")));
        ldap.add(new Entry("cn=User,o=LS", new Attribute("objectClass", "person"),
            new Attribute("userCertificate;binary", userCert.getEncoded())));
        ldap.startListening();
        // Puts the root into the LDAPS trust store; read() builds a new LDAPSConfig each time and
        // needs the root to be found there.
        new LDAPSConfig().addTrustCerts(new X509Certificate[] {rootCert});
    }

    @AfterAll
    static void stop() {
        ldap.shutDown(true);
    }

    private static byte[][] read(String listener) throws NamingException {
        // Opens a directory on the named listener's port and returns the attribute's values as
        // byte arrays, one per value.
        JNDIDirectory directory = JNDIDirectory.getInstance(HOST, ldap.getListenPort(listener), new LDAPSConfig(true));
        return directory.getAttr("cn=User,o=LS", "userCertificate");
    }

    @Test
    void readsACertificateOverLdapsFromATrustedServerNamedInItsCertificate() throws Exception {
        assertArrayEquals(userCert.getEncoded(), read("good")[0]);
        // A trusted chain naming another host must fail on the hostname check. A chain to an
        // unknown root fails earlier, in the TLS handshake.
        assertInstanceOf(HostnameVerificationException.class,
            assertThrows(NamingException.class, () -> read("wronghost")).getRootCause());
        assertInstanceOf(SSLHandshakeException.class,
            assertThrows(NamingException.class, () -> read("untrusted")).getRootCause());
    }

    @Test
    void refusesAnExpiredServerCertificateThatComesWithItsTrustedRoot() throws Exception {
        assertInstanceOf(SSLHandshakeException.class,
            assertThrows(NamingException.class, () -> read("expired")).getRootCause());
    }

    @Test
    void failsOverToTheNextLdapsDirectoryOfAnIniTrustingItsPemFile(@TempDir Path dir) throws Exception {
        // Empties the shared trust store, so the PEM file named in the INI is the only source of
        // trust.
        LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().clearTrustStore();
        Path pem = dir.resolve("ca.pem");
        // A PEM wrapper around MIME base64, whose lines are at most 76 characters long.
        Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(rootCert.getEncoded())
            + "\n-----END CERTIFICATE-----\n");
        int closed;
        // Binding and then closing a socket on port 0 yields a port with nothing listening, so the
        // first configured server refuses the connection.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            closed = s.getLocalPort();
        }
        // SecureLDAPServer lists host+port pairs in order: the closed port first, then the good
        // listener, which MultipleDirectories must fail over to. SecureLDAP=1 and the PEM path set
        // up LDAPS and its trust.
        String ini = "[Entrust Settings]\nSecureLDAPServer=" + HOST + "+" + closed + "," + HOST + "+" + ldap.getListenPort("good")
            + "\n[Directory Connection Settings]\nSecureLDAP=1\nSecureLDAPCACertPEMFile=" + pem + "\n";
        MultipleDirectories directories = new MultipleDirectories(new IniFile(new ByteArrayInputStream(ini.getBytes())));
        assertArrayEquals(userCert.getEncoded(), directories.getAttr("cn=User,o=LS", "userCertificate")[0]);
    }
}
