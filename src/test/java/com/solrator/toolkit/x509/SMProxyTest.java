/*
 * Starts an in-memory LDAP directory with one user entry whose binary certificate attribute holds
 * a freshly issued certificate, then reads that attribute back through an SMProxy server placed in
 * front of the directory. The plain test reaches the proxy by host and port. The SSL test reaches
 * it by an https URL with client credentials set, and expects a second proxy whose self-signed
 * certificate does not chain to the CA to fail the handshake. The CA key pair and certificates
 * come from start and are shared by both tests, and stop shuts the directory down afterwards.
 */
package com.solrator.toolkit.x509;

import static com.solrator.toolkit.x509.CertVerifierTest.cert;
import static com.solrator.toolkit.x509.CertVerifierTest.keyPair;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.x509.directory.SMProxyDirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.x509.X509Certificate;

import java.net.InetAddress;
import java.net.URL;
import java.security.KeyPair;

import javax.naming.NamingException;
import javax.net.ssl.SSLHandshakeException;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.SMProxyServer;

/** The directory read through the SMProxy (stand-in), plain and over SSL. */
class SMProxyTest {

    /**
     * Taken once at class load, so every validity window here (60000 ms back, 3600000 ms ahead,
     * i.e. one minute to one hour) is measured from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * The directory listener and every proxy bind to this host, which a system property can
     * override.
     */
    private static final String HOST = System.getProperty("servers.ldap.host", "127.0.0.1");
    private static InMemoryDirectoryServer ldap;
    private static KeyPair caKeys;
    private static X509Certificate ca, user;

    @BeforeAll
    static void start() throws Exception {
        caKeys = keyPair();
        // Self-signed: subject and issuer names match and the CA's own private key signs it.
        ca = cert("CN=SMProxyCA,O=SP", caKeys.getPublic(), "CN=SMProxyCA,O=SP", caKeys.getPrivate(), caKeys.getPublic(), true,
            NOW - 60000, NOW + 3600000);
        KeyPair userKeys = keyPair();
        // Issuer name and signing key are the CA's, so this certificate chains to ca.
        user = cert("CN=User,O=SP", userKeys.getPublic(), "CN=SMProxyCA,O=SP", caKeys.getPrivate(), caKeys.getPublic(), false,
            NOW - 60000, NOW + 3600000);
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=SP");
        // With no schema the in-memory server adds the person entry and the userCertificate;binary
        // attribute without schema checks.
        cfg.setSchema(null);
        // Port 0 lets the system pick a free port, which the tests read back through
        // getListenPort.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(HOST), 0, null));
        ldap = new InMemoryDirectoryServer(cfg);
        // The base entry o=SP must exist before its child cn=User,o=SP can be added.
        ldap.add(new Entry("o=SP", new Attribute("objectClass", "organization")));
        // Stores the DER bytes of the user certificate; the tests ask for plain userCertificate
        // and compare against these same bytes.
        ldap.add(new Entry("cn=User,o=SP", new Attribute("objectClass", "person"),
            new Attribute("userCertificate;binary", user.getEncoded())));
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        // true also closes client connections still open, not just the listener.
        ldap.shutDown(true);
    }

    @Test
    void readsTheDirectoryThroughThePlainSMProxy() throws Exception {
        // try-with-resources closes the proxy when the test ends, pass or fail.
        try (SMProxyServer proxy = new SMProxyServer(HOST, ldap.getListenPort())) {
            SMProxyDirectory directory = new SMProxyDirectory(proxy.host(), proxy.port());
            // getAttr returns the attribute's values as an array; the entry holds one certificate,
            // so index 0 is it.
            assertArrayEquals(user.getEncoded(), directory.getAttr("cn=User,o=SP", "userCertificate")[0]);
        }
    }

    @Test
    void readsTheDirectoryThroughTheSMProxyOverSslTrustingOnlyTheUsersCa() throws Exception {
        // TLS 1.0 only (the default compatibility mode) is refused by this JDK
        System.setProperty("com.solrator.toolkit.smproxy.compat", "false");
        KeyPair proxyKeys = keyPair(), otherKeys = keyPair();
        // Signed by the CA and carrying a non-critical serverAuth extended key usage, so a client
        // that trusts the CA can accept it as a TLS server.
        X509Certificate proxyCert = cert("CN=SMProxy,O=SP", proxyKeys.getPublic(), "CN=SMProxyCA,O=SP", caKeys.getPrivate(),
            caKeys.getPublic(), false, NOW - 60000, NOW + 3600000,
            new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth).getEncoded()));
        // Self-signed by an unrelated key pair, so it does not chain to the CA.
        X509Certificate otherCert = cert("CN=Other,O=SP", otherKeys.getPublic(), "CN=Other,O=SP", otherKeys.getPrivate(),
            otherKeys.getPublic(), true, NOW - 60000, NOW + 3600000);
        // Both proxies forward to the same directory; the two connections differ only in the
        // server certificate presented.
        try (SMProxyServer proxy = new SMProxyServer(HOST, ldap.getListenPort(), proxyKeys.getPrivate(), new X509Certificate[] {proxyCert});
            SMProxyServer impostor = new SMProxyServer(HOST, ldap.getListenPort(), otherKeys.getPrivate(), new X509Certificate[] {otherCert})) {
            SMProxyDirectory directory = new SMProxyDirectory(new URL("https://" + proxy.host() + ":" + proxy.port()));
            directory.setClientCredentials(user, ca, caKeys.getPrivate());
            assertArrayEquals(user.getEncoded(), directory.getAttr("cn=User,o=SP", "userCertificate")[0]);

            SMProxyDirectory wrong = new SMProxyDirectory(new URL("https://" + impostor.host() + ":" + impostor.port()));
            // getRootCause walks the NamingException's cause chain; the handshake refusal must sit
            // at its bottom, not some other naming error.
            assertInstanceOf(SSLHandshakeException.class,
                assertThrows(NamingException.class, () -> wrong.getAttr("cn=User,o=SP", "userCertificate")).getRootCause());
        }
    }
}
