/*
 * Starts one plain-LDAP in-memory directory, then builds a fresh root, CA and end-entity hierarchy
 * per test through Pki. Each test checks that CertVerifier.validate accepts the good certificate
 * and throws RevocationException for the revoked one. Revocation data arrives along different
 * paths: CRLs in the directory found by distribution point, by issuer name or via a
 * cross-certificate pair, and CRLs served by HttpFileServer, including a delta CRL. The other
 * paths are an OcspResponder configured through UserRevocationInfo, and CRL caches written to disk
 * and reloaded. Each Pki tag yields its own DNs, so the entries one test adds to the shared
 * directory sit apart from the others'.
 */
package com.solrator.toolkit.x509;

import static com.solrator.toolkit.x509.CertVerifierTest.cert;
import static com.solrator.toolkit.x509.CertVerifierTest.keyPair;
import static com.solrator.toolkit.x509.CertVerifierTest.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.revocation.ArchiveBinaryCRLCache;
import com.solrator.toolkit.x509.revocation.ArchiveCRLCache;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePair;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.HttpFileServer;
import servers.OcspResponder;

/**
 * Revocation of a certificate found by CertVerifier: CRLs from the directory (UnboundID's
 * in-memory server) and from an HTTP distribution point, and OCSP.
 */
class RevocationTest {

    private static final long DAY = 86400000L;
    private static final long NOW = System.currentTimeMillis();

    private static InMemoryDirectoryServer ldap;
    /**
     * Handed to the verifiers that read CRLs from the directory; the OCSP and empty-cache tests
     * pass null instead.
     */
    private static JNDIDirectory directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=RT");
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName(System.getProperty("servers.ldap.host", "127.0.0.1")),
            Integer.getInteger("servers.ldap.port", 0), null));
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.add(new Entry("o=RT", new Attribute("objectClass", "organization")));
        ldap.startListening();
        directory = new JNDIDirectory(System.getProperty("servers.ldap.host", "127.0.0.1"), ldap.getListenPort());
    }

    @AfterAll
    static void stopDirectory() {
        ldap.shutDown(true);
    }

    /**
     * Shorthand using the keyCompromise reason and CRL number 1.
     */
    private static byte[] crl(String issuer, KeyPair keys, BigInteger revoked) throws Exception {
        return crl(issuer, keys, revoked, CRLReason.keyCompromise, 1);
    }

    /**
     * The CRL is issued one minute before NOW and due for update an hour after it. It has a single
     * entry, revoked 30 seconds before NOW. The CRL number is its only fixed extension; extra adds
     * others such as freshestCRL or deltaCRLIndicator.
     */
    private static byte[] crl(String issuer, KeyPair keys, BigInteger revoked, int reason, long number, Extension... extra) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(name(issuer), new Date(NOW - 60000));
        b.setNextUpdate(new Date(NOW + 3600000));
        b.addCRLEntry(revoked, new Date(NOW - 30000), reason);
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        for (Extension e : extra) {
            b.addExtension(e);
        }
        return b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
    }

    /**
     * Wraps one general name as the full name of the only distribution point.
     */
    private static Extension distributionPoint(GeneralName where) throws Exception {
        return distributionPoint(new DistributionPointName(new GeneralNames(where)));
    }

    /**
     * The point names neither reasons nor a CRL issuer, so by X.509 the CRL there comes from the
     * certificate's own issuer.
     */
    private static Extension distributionPoint(DistributionPointName where) throws Exception {
        return new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(where, null, null)}).getEncoded());
    }

    /** Root, CA (whose CRL is found at caPoint) and two end entities of the CA. */
    private static final class Pki {
        /**
         * good and revoked share the keys pair; only their serials and names differ.
         */
        final KeyPair rootKeys = keyPair(), caKeys = keyPair(), keys = keyPair();
        final X509Certificate root, ca, good, revoked;
        final String rootDn, caDn;

        Pki(String tag, GeneralName rootPoint, GeneralName caPoint) throws Exception {
            // The root's point goes into the CA certificate, and the CA's point into both end
            // entities.
            this(tag, distributionPoint(rootPoint), distributionPoint(caPoint));
        }

        Pki(String tag, Extension rootPoint, Extension caPoint) throws Exception {
            rootDn = "CN=" + tag + "Root,O=RT";
            caDn = "CN=" + tag + "CA,O=RT";
            root = cert(rootDn, rootKeys.getPublic(), rootDn, rootKeys.getPrivate(), rootKeys.getPublic(), true, NOW - DAY, NOW + DAY);
            ca = cert(caDn, caKeys.getPublic(), rootDn, rootKeys.getPrivate(), rootKeys.getPublic(), true, NOW - DAY, NOW + DAY,
                rootPoint);
            good = cert("CN=" + tag + "Good,O=RT", keys.getPublic(), caDn, caKeys.getPrivate(), caKeys.getPublic(), false, NOW - DAY, NOW + DAY,
                caPoint);
            revoked = cert("CN=" + tag + "Revoked,O=RT", keys.getPublic(), caDn, caKeys.getPrivate(), caKeys.getPublic(), false, NOW - DAY, NOW + DAY,
                caPoint);
            // Only the CA goes into the graph: the end entities are passed to validate, and the
            // root is given to CertVerifier.
            CertificateGraph.Graph().addCertificate(ca);
        }

        byte[] rootCrl() throws Exception {
            // SERIAL starts above 1000, so serial 7 is never issued. This CRL revokes nothing
            // here, yet gives the CA certificate a status from its issuer.
            return crl(rootDn, rootKeys, BigInteger.valueOf(7));
        }

        byte[] caCrl() throws Exception {
            // Revokes the actual serial of the revoked certificate.
            return crl(caDn, caKeys, revoked.getSerialNumber());
        }
    }

    @Test
    void refusesACertificateRevokedByACrlInTheDirectory() throws Exception {
        // The distribution points are directory names matching the LDAP entries added next.
        Pki pki = new Pki("Ldap", new GeneralName(name("CN=LdapRoot,O=RT")), new GeneralName(name("CN=LdapCA,O=RT")));
        ldap.add(new Entry("cn=LdapRoot,o=RT", new Attribute("objectClass", "certificationAuthority"),
            new Attribute("certificateRevocationList;binary", pki.rootCrl())));
        ldap.add(new Entry("cn=LdapCA,o=RT", new Attribute("objectClass", "certificationAuthority"),
            new Attribute("certificateRevocationList;binary", pki.caCrl())));
        CertVerifier verifier = new CertVerifier(pki.root, directory, null);

        assertEquals(3, verifier.validate(pki.good).length);
        // The exception carries the certificate that was found revoked.
        RevocationException e = assertThrows(RevocationException.class, () -> verifier.validate(pki.revoked));
        assertEquals(pki.revoked, e.getCertificate());
        // Reads the directory directly: the first CRL returned for the CA entry lists the revoked
        // certificate. With true, the same lookup returns null for this entry, which holds only a
        // certificateRevocationList value.
        assertTrue(directory.getCRLs("cn=LdapCA,o=RT", false)[0].isRevoked(pki.revoked));
        assertNull(directory.getCRLs("cn=LdapCA,o=RT", true));
    }

    @Test
    void buildsThePathThroughACrossCertificatePairInTheDirectory() throws Exception {
        // the CA certificate is in no graph: only the forward certificate of the CA's entry gives it
        KeyPair rk = keyPair(), ck = keyPair(), lk = keyPair();
        X509Certificate root = cert("CN=XRoot,O=RT", rk.getPublic(), "CN=XRoot,O=RT", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        X509Certificate ca = cert("CN=XCA,O=RT", ck.getPublic(), "CN=XRoot,O=RT", rk.getPrivate(), rk.getPublic(), true, NOW - DAY, NOW + DAY);
        X509Certificate leaf = cert("CN=XLeaf,O=RT", lk.getPublic(), "CN=XCA,O=RT", ck.getPrivate(), ck.getPublic(), false, NOW - DAY, NOW + DAY);
        // Both entries hold a CRL revoking serial 10, which no certificate here carries, so the
        // checks along the path find no revocation.
        ldap.add(new Entry("cn=XRoot,o=RT", new Attribute("objectClass", "certificationAuthority"),
            new Attribute("certificateRevocationList;binary", crl("CN=XRoot,O=RT", rk, BigInteger.TEN))));
        // The pair's forward element is the CA certificate, and its reverse element is empty.
        ldap.add(new Entry("cn=XCA,o=RT", new Attribute("objectClass", "certificationAuthority"),
            new Attribute("certificateRevocationList;binary", crl("CN=XCA,O=RT", ck, BigInteger.TEN)),
            new Attribute("crossCertificatePair;binary", new CertificatePair(Certificate.getInstance(ca.getEncoded()), null).getEncoded())));

        // Index 1 of the returned chain shows that the CA certificate was taken from the
        // cross-certificate pair.
        assertEquals(ca, new CertVerifier(root, directory, null).validate(leaf)[1]);
    }

    @Test
    void findsTheCrlAtADistributionPointNamedRelativeToTheIssuer() throws Exception {
        // The CA's point is the relative name CN=CRL1. Joined to the CA's DN CN=RelCA,O=RT, it
        // names cn=CRL1,cn=RelCA,o=RT, the only entry holding the CA's CRL.
        Pki pki = new Pki("Rel", distributionPoint(new GeneralName(name("CN=RelRoot,O=RT"))), distributionPoint(
            new DistributionPointName(DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER, new RDN(BCStyle.CN, new DERUTF8String("CRL1")))));
        ldap.add(new Entry("cn=RelRoot,o=RT", new Attribute("objectClass", "certificationAuthority"),
            new Attribute("certificateRevocationList;binary", pki.rootCrl())));
        // The CA's own entry holds no CRL, so the CA's CRL is found only through the relative
        // name.
        ldap.add(new Entry("cn=RelCA,o=RT", new Attribute("objectClass", "certificationAuthority")));
        ldap.add(new Entry("cn=CRL1,cn=RelCA,o=RT", new Attribute("objectClass", "cRLDistributionPoint"),
            new Attribute("certificateRevocationList;binary", pki.caCrl())));
        CertVerifier verifier = new CertVerifier(pki.root, directory, null);

        assertEquals(3, verifier.validate(pki.good).length);
        assertThrows(RevocationException.class, () -> verifier.validate(pki.revoked));
    }

    @Test
    void refusesACertificateRevokedByACrlAtAnHttpDistributionPoint() throws Exception {
        // The server lives for this block. The certificates embed its URLs, so the files only need
        // to be in place before validate runs.
        try (HttpFileServer http = new HttpFileServer()) {
            Pki pki = new Pki("Http", new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/root.crl")),
                new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/ca.crl")));
            http.put("/root.crl", pki.rootCrl());
            http.put("/ca.crl", pki.caCrl());
            CertVerifier verifier = new CertVerifier(pki.root, directory, null);

            assertEquals(3, verifier.validate(pki.good).length);
            assertThrows(RevocationException.class, () -> verifier.validate(pki.revoked));
        }
    }

    @Test
    void releasesACertificateOnHoldThatADeltaCrlRemovesFromTheCrl() throws Exception {
        try (HttpFileServer http = new HttpFileServer()) {
            Pki pki = new Pki("Hold", new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/root.crl")),
                new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/ca.crl")));
            http.put("/root.crl", pki.rootCrl());
            // Base CRL: the revoked certificate is on hold, and freshestCRL points to /delta.crl.
            // The freshestCRL value reuses the encoded distribution-point list, since both
            // extensions share that syntax.
            http.put("/ca.crl", crl(pki.caDn, pki.caKeys, pki.revoked.getSerialNumber(), CRLReason.certificateHold, 1, new Extension(
                Extension.freshestCRL, false, distributionPoint(new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/delta.crl"))).getExtnValue())));
            // Delta CRL number 2, based on CRL number 1, lists the same serial with removeFromCRL,
            // which lifts the hold.
            http.put("/delta.crl", crl(pki.caDn, pki.caKeys, pki.revoked.getSerialNumber(), CRLReason.removeFromCRL, 2,
                new Extension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.ONE).getEncoded())));

            // The base CRL alone leaves the serial on hold; validation yields three certificates
            // only once the delta's removeFromCRL is applied.
            assertEquals(3, new CertVerifier(pki.root, directory, null).validate(pki.revoked).length);
        }
    }

    @Test
    void asksAnOcspResponderForGoodRevokedAndUnknown() throws Exception {
        // CN=None,O=RT names no entry, and the verifier below is built without a directory; status
        // comes from the OCSP responder configured here.
        Pki pki = new Pki("Ocsp", new GeneralName(name("CN=None,O=RT")), new GeneralName(name("CN=None,O=RT")));
        // The responder takes a JCA certificate, so the CA's IAIK certificate is converted through
        // its DER encoding.
        java.security.cert.X509Certificate caCert = (java.security.cert.X509Certificate) CertificateFactory
            .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pki.ca.getEncoded()));
        // Responses are signed with the CA key, and addResponderCertificate names the CA
        // certificate as the accepted responder.
        try (OcspResponder responder = new OcspResponder(caCert, pki.caKeys.getPrivate())) {
            // The CA's serial is marked good as well as the end entity's. The revoked serial gets
            // keyCompromise, dated one second before NOW.
            responder.good(pki.ca.getSerialNumber());
            responder.good(pki.good.getSerialNumber());
            responder.revoked(pki.revoked.getSerialNumber(), new Date(NOW - 1000), CRLReason.keyCompromise);
            OCSPConfiguration config = new OCSPConfiguration(new URL(responder.url()));
            config.setUseNonce(true);
            config.addResponderCertificate(pki.ca);
            UserRevocationInfo info = new UserRevocationInfo();
            info.addOCSPRevocationChecking(config);
            CertVerifier verifier = new CertVerifier(pki.root, null, null, info);

            assertEquals(3, verifier.validate(pki.good).length);
            assertThrows(RevocationException.class, () -> verifier.validate(pki.revoked));
            // Issued by the CA but never registered with the responder, so its status is unknown.
            X509Certificate unknown = cert("CN=OcspUnknown,O=RT", pki.keys.getPublic(), pki.caDn, pki.caKeys.getPrivate(),
                pki.caKeys.getPublic(), false, NOW - DAY, NOW + DAY);
            CertificationException e = assertThrows(CertificationException.class, () -> verifier.validate(unknown));
            // The exact class is checked: an unknown status must not surface as
            // RevocationException or any other subclass.
            assertEquals(CertificationException.class, e.getClass());
        }
    }

    @Test
    void asksTheOcspResponderWithCertIdsOfTheConfiguredHash() throws Exception {
        Pki pki = new Pki("HashOcsp", new GeneralName(name("CN=None,O=RT")), new GeneralName(name("CN=None,O=RT")));
        java.security.cert.X509Certificate caCert = (java.security.cert.X509Certificate) CertificateFactory
            .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pki.ca.getEncoded()));
        try (OcspResponder responder = new OcspResponder(caCert, pki.caKeys.getPrivate())) {
            responder.good(pki.ca.getSerialNumber());
            responder.good(pki.good.getSerialNumber());
            OCSPConfiguration config = new OCSPConfiguration(new URL(responder.url()));
            // The certificate IDs in the request are hashed with this algorithm; the responder
            // records the OID it receives.
            config.setCertIDHashAlgorithm("SHA256");
            config.addResponderCertificate(pki.ca);
            UserRevocationInfo info = new UserRevocationInfo();
            info.addOCSPRevocationChecking(config);

            assertEquals(3, new CertVerifier(pki.root, null, null, info).validate(pki.good).length);
            assertEquals("2.16.840.1.101.3.4.2.1", responder.certIDHashAlgorithm()); // SHA-256
        }
    }

    @Test
    void reusesTheCrlsOfACacheOnDiskOnceTheDistributionPointIsGone(@TempDir Path dir) throws Exception {
        // Assigned inside the try block and used after the HTTP server has closed.
        Pki pki;
        Path text = dir.resolve("crls.ini"), binary = dir.resolve("crls.der");
        try (HttpFileServer http = new HttpFileServer()) {
            pki = new Pki("Disk", new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/root.crl")),
                new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/ca.crl")));
            http.put("/root.crl", pki.rootCrl());
            http.put("/ca.crl", pki.caCrl());
            // While validating the good certificate, this verifier fetches both CRLs over HTTP
            // into its memory cache.
            CertVerifier first = new CertVerifier(pki.root, directory, null);
            first.validate(pki.good);
            // The same memory cache is written twice: as text to crls.ini and as binary to
            // crls.der.
            for (ArchiveCRLCache archive : new ArchiveCRLCache[] {new ArchiveCRLCache(first), new ArchiveBinaryCRLCache(first)}) {
                archive.addMemoryCache(first.getRevocationStore().getMemoryCRLCache());
                try (OutputStream out = Files.newOutputStream(archive instanceof ArchiveBinaryCRLCache ? binary : text)) {
                    archive.write(out, ArchiveCRLCache.CRL_AND_ARL);
                }
            }
        }
        for (Path file : new Path[] {text, binary}) {
            // offline: no directory, so no distribution point is asked
            CertVerifier later = new CertVerifier(pki.root, null, null);
            // Each file seeds the memory cache of a fresh verifier. Comparing with == works
            // because file comes from the same array that holds text.
            try (InputStream in = Files.newInputStream(file)) {
                (file == text ? new ArchiveCRLCache(in, later) : new ArchiveBinaryCRLCache(in, later))
                    .initMemoryCache(later.getRevocationStore().getMemoryCRLCache());
            }
            // Both formats must restore the CRLs: the good certificate passes, and the revoked one
            // is refused with its certificate named.
            assertEquals(3, later.validate(pki.good).length);
            assertEquals(pki.revoked, assertThrows(RevocationException.class, () -> later.validate(pki.revoked)).getCertificate());
        }
    }

    @Test
    void reloadsABinaryCacheWrittenWhileEmpty(@TempDir Path dir) throws Exception {
        // This verifier never loads a CRL, so the archive written below holds none.
        Pki pki = new Pki("EmptyDisk", new GeneralName(name("CN=None,O=RT")), new GeneralName(name("CN=None,O=RT")));
        CertVerifier verifier = new CertVerifier(pki.root, null, null);
        Path binary = dir.resolve("empty.der");
        try (OutputStream out = Files.newOutputStream(binary)) {
            new ArchiveBinaryCRLCache(verifier).write(out, ArchiveCRLCache.CRL_AND_ARL);
        }
        try (InputStream in = Files.newInputStream(binary)) {
            // Constructing the archive from the empty file is the check: it must read back without
            // throwing.
            new ArchiveBinaryCRLCache(in, verifier);
        }
    }

    @Test
    void signsOcspRequestsForAResponderThatRequiresThem() throws Exception {
        Pki pki = new Pki("SignedOcsp", new GeneralName(name("CN=None,O=RT")), new GeneralName(name("CN=None,O=RT")));
        java.security.cert.X509Certificate caCert = (java.security.cert.X509Certificate) CertificateFactory
            .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pki.ca.getEncoded()));
        // The requester signs with a 2048-bit RSA key certified by the CA, matching the
        // sha256WithRSAEncryption request signature chosen below.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair requesterKeys = rsa.generateKeyPair();
        KeyAndCertificateSource requester = new KeyAndCertificateSource();
        requester.setSigningInfo(requesterKeys.getPrivate(), cert("CN=Requester,O=RT", requesterKeys.getPublic(), pki.caDn,
            pki.caKeys.getPrivate(), pki.caKeys.getPublic(), false, NOW - DAY, NOW + DAY));
        try (OcspResponder responder = new OcspResponder(caCert, pki.caKeys.getPrivate())) {
            responder.good(pki.ca.getSerialNumber());
            responder.good(pki.good.getSerialNumber());
            // From here on the responder refuses unsigned requests.
            responder.requireSignedRequests();
            UserRevocationInfo info = new UserRevocationInfo();
            OCSPConfiguration config = new OCSPConfiguration(new URL(responder.url()));
            config.addResponderCertificate(pki.ca);
            info.addOCSPRevocationChecking(config);
            // Unsigned, the request is refused, and validation fails with a
            // CertificationException.
            assertThrows(CertificationException.class, () -> new CertVerifier(pki.root, null, null, info).validate(pki.good));

            // The same config is changed in place: signing is switched on, the requester's
            // certificate is included for verification, and the key comes from requester. A new
            // verifier then succeeds.
            config.setSignRequest(true, OCSPConfiguration.INCLUDE_VERIFICATION_CERT, "sha256WithRSAEncryption");
            info.setSigningKeyAndCertificate(requester);
            assertEquals(3, new CertVerifier(pki.root, null, null, info).validate(pki.good).length);
        }
    }
}
