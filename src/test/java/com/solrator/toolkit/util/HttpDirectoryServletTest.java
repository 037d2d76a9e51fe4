/*
 * Builds an in-memory LDAP directory holding a self-signed EC CA certificate and a CRL that
 * revokes serial 7. It then hosts HttpDirectoryServlet against that directory and reads the entry
 * back through HttpDirectoryClient and HttpsDirectoryClientJSSE. Both clients must return the
 * stored bytes unchanged and answer an unknown entry with null, while the servlet replies 404 to
 * it. The second test checks that a JSSE client built with its own socket factory and hostname
 * verifier applies them to its own connections only and leaves the JVM-wide HttpsURLConnection
 * defaults unchanged. The static cert and crl fields are filled by directory() and are later
 * compared byte for byte with what the clients return.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.x509.X509CRL;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The directory servlet answers from an LDAP directory; HttpDirectoryClient reads it as an LdapDirectory. */
class HttpDirectoryServletTest {

    /**
     * The entry's DN in LDAP form, under the o=HD base; the same string is passed to the clients
     * as the entry to look up.
     */
    static final String CA = "cn=Dir CA,o=HD";
    static InMemoryDirectoryServer ldap;
    static byte[] cert, crl;

    /** An LDAP directory holding a CA entry with its certificate and CRL (serial 7 revoked). */
    static InMemoryDirectoryServer directory() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        KeyPair k = g.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate());
        X500Name ca = new X500Name("CN=Dir CA,O=HD");
        Date now = new Date();
        // The issuer and subject are the same name, so the certificate is self-signed; it has
        // serial 1 and is valid for one hour (3600000 ms from now).
        cert = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, now, new Date(now.getTime() + 3600000), ca, k.getPublic())
            .build(signer).getEncoded();
        X509v2CRLBuilder b = new X509v2CRLBuilder(ca, now);
        // Revokes serial 7 as of now, with revocation reason code 1 (keyCompromise).
        b.addCRLEntry(BigInteger.valueOf(7), now, 1);
        // The CRL is signed by the same CA key, and its encoding is kept for the byte comparison
        // below.
        crl = b.build(signer).getEncoded();
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=HD");
        // A null schema turns off schema checking, so the certificationAuthority entry and its
        // ";binary" attributes are accepted as given.
        cfg.setSchema(null);
        // Port 0 lets the listener choose a free port; the test reads it back later with
        // getListenPort.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(ServletHost.HOST), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
        // The base entry is added first because the CA entry is its child and needs a parent to
        // exist.
        server.add(new Entry("o=HD", new Attribute("objectClass", "organization")));
        server.add(new Entry(CA, new Attribute("objectClass", "certificationAuthority"),
            new Attribute("cACertificate;binary", cert), new Attribute("certificateRevocationList;binary", crl)));
        server.startListening();
        return server;
    }

    @BeforeAll
    static void start() throws Exception {
        ldap = directory();
    }

    @AfterAll
    static void stop() {
        // Passing true also closes any client connections that are still open.
        ldap.shutDown(true);
    }

    @Test
    void servesACertificateAndACrlFromTheDirectoryAndRefusesAnUnknownEntry() throws Exception {
        // The init parameters point the servlet at the LDAP listener, and try-with-resources stops
        // the host at the end of the test.
        try (ServletHost host = new ServletHost(HttpDirectoryServlet.class, "directoryIP", ServletHost.HOST,
            "directoryPort", String.valueOf(ldap.getListenPort()))) {
            HttpDirectoryClient client = new HttpDirectoryClient(host.url(), 0);
            // getAttr returns an array of values; the first must equal the stored DER, showing
            // that nothing re-encodes it along the way.
            assertArrayEquals(cert, client.getAttr(CA, "cACertificate")[0]);
            X509CRL[] crls = client.getCRLs(CA, false);
            assertArrayEquals(crl, crls[0].getEncoded());
            // The CRL's only revoked entry must carry the serial added in directory().
            assertEquals(BigInteger.valueOf(7), crls[0].getRevokedCertificates().iterator().next().getSerialNumber());

            // the servlet answers an unknown entry with 404: not found, no values
            String unknown = "cn=Nobody,o=HD";
            // The query is built by hand, with the attribute name and the Base64 of the ASCII DN,
            // to read the raw HTTP status.
            HttpURLConnection c = (HttpURLConnection) new URL(host.url() + "?attribute=userCertificate&data="
                + Base64.getEncoder().encodeToString(unknown.getBytes("US-ASCII"))).openConnection();
            assertEquals(404, c.getResponseCode());
            // Where the servlet answers 404, the client returns null rather than an empty array or
            // an exception.
            assertNull(client.getAttr(unknown, "userCertificate"));
            // The JSSE client is pointed at the same servlet URL and must give the same answers.
            HttpsDirectoryClientJSSE jsse = new HttpsDirectoryClientJSSE(host.url());
            assertArrayEquals(cert, jsse.getAttr(CA, "cACertificate")[0]);
            assertNull(jsse.getAttr(unknown, "userCertificate"));
        }
    }

    @Test
    void aJsseClientKeepsItsSocketFactoryAndVerifierToItsOwnConnections() throws Exception {
        // The JVM-wide defaults are captured so the test can prove they are left unchanged and can
        // restore them afterwards.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null arguments make the context use the default key managers, trust managers and
        // randomness.
        tls.init(null, null, null);
        SSLSocketFactory factory = tls.getSocketFactory();
        // A new delegating lambda gives a distinct object, so assertSame can tell it apart from
        // the default verifier.
        HostnameVerifier verifier = (host, session) -> defaultVerifier.verify(host, session);
        try {
            HttpsDirectoryClientJSSE jsse = new HttpsDirectoryClientJSSE("https://" + ServletHost.HOST + "/dir", factory, verifier, null);
            // Constructing the client must not replace the static defaults.
            assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
            HttpsURLConnection c = (HttpsURLConnection) jsse.openConnection(CA, "cACertificate", false);
            // The connection carries the client's own factory and verifier rather than the
            // defaults.
            assertSame(factory, c.getSSLSocketFactory());
            assertSame(verifier, c.getHostnameVerifier());
        } finally {
            // The defaults are restored even if an assertion fails, so later tests in the JVM are
            // unaffected.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        }
    }
}
