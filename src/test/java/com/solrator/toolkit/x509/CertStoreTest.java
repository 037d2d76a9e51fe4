/*
 * Builds small certificate hierarchies with the helpers of CertVerifierTest and checks two stores.
 * HTTPCS reads a single DER certificate or a PKCS#7 certificate path from an HTTP URL on a local
 * file server and raises CertificationException for a URL the server lacks. ArchiveCertCache
 * writes its certificates to a stream and reads them back; the tests cover restoring a CA
 * certificate for path building, refusing a changed file, parsing a file into a cache that already
 * holds a certificate of the same subject, and a subject name with an accented letter.
 */
package com.solrator.toolkit.x509;

import static com.solrator.toolkit.x509.CertVerifierTest.cert;
import static com.solrator.toolkit.x509.CertVerifierTest.keyPair;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.certstore.ArchiveCertCache;
import com.solrator.toolkit.x509.certstore.HTTPCS;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.junit.jupiter.api.Test;

import servers.HttpFileServer;

/** Certificates fetched from HTTP (.cer, .p7c) and kept in the archive certificate cache. */
class CertStoreTest {

    /**
     * Shared time base: each certificate here is valid from one minute before NOW to one hour
     * after it.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    void fetchesCertificateFilesOverHttp() throws Exception {
        KeyPair rk = keyPair(), ck = keyPair();
        // Self-signed: subject and issuer names match and the root's own private key signs.
        X509Certificate root = cert("CN=HttpRoot,O=CS", rk.getPublic(), "CN=HttpRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        X509Certificate ca = cert("CN=HttpCA,O=CS", ck.getPublic(), "CN=HttpRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        try (HttpFileServer http = new HttpFileServer()) {
            http.put("/ca.cer", ca.getEncoded());
            // The .p7c body is the JDK's PKCS#7 encoding of the path ca, root.
            http.put("/chain.p7c", CertificateFactory.getInstance("X.509").generateCertPath(List.of(ca, root)).getEncoded("PKCS7"));
            HTTPCS store = new HTTPCS();

            // The .cer URL gives exactly one certificate, equal to ca.
            assertArrayEquals(new X509Certificate[] {ca},
                store.findCerts(new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/ca.cer"))).getCertificates());
            // The .p7c URL gives both certificates of the path.
            assertEquals(2, store.findCerts(new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/chain.p7c")))
                .getCertificates().length);
            // A missing file ends in CertificationException rather than an empty result.
            assertThrows(CertificationException.class,
                () -> store.findCerts(new GeneralName(GeneralName.uniformResourceIdentifier, http.url("/missing.cer"))));
        }
    }

    @Test
    void restoresCachedCaCertificatesForPathBuildingAndRefusesATamperedCache() throws Exception {
        KeyPair rk = keyPair(), ck = keyPair(), lk = keyPair();
        X509Certificate root = cert("CN=ArcRoot,O=CS", rk.getPublic(), "CN=ArcRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        X509Certificate ca = cert("CN=ArcCA,O=CS", ck.getPublic(), "CN=ArcRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        X509Certificate leaf = cert("CN=ArcLeaf,O=CS", lk.getPublic(), "CN=ArcCA,O=CS", ck.getPrivate(), ck.getPublic(),
            false, NOW - 60000, NOW + 3600000);
        ArchiveCertCache cache = new ArchiveCertCache();
        cache.addCertificates(new X509Certificate[] {ca, leaf});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        cache.write(file, ArchiveCertCache.CROSS_CERT_ONLY);

        ArchiveCertCache read = new ArchiveCertCache(new ByteArrayInputStream(file.toByteArray()));
        // Called on the read cache before validating; the verifier is given only the root, so a
        // path of 3 (ArcLeaf, ArcCA, ArcRoot) means ArcCA had to come from the restored cache.
        read.initMemoryCache();
        assertEquals(3, new CertVerifier(root, null, null).validate(leaf).length);

        // Inserts an A right after the first = in the file, changing the first stored value while
        // keeping it ASCII; reading must then fail with UserFatalException.
        byte[] tampered = file.toString("US-ASCII").replaceFirst("=(.)", "=A$1").getBytes("US-ASCII");
        assertThrows(UserFatalException.class, () -> new ArchiveCertCache(new ByteArrayInputStream(tampered)));
    }

    @Test
    void findsTheCertificatesOfACacheReadIntoOneHoldingTheSameName() throws Exception {
        KeyPair rk = keyPair(), k1 = keyPair(), k2 = keyPair();
        // ca1 and ca2 share the subject CN=MergeCA but have different keys: ca1 goes straight into
        // the cache, ca2 only into the file parsed into it.
        X509Certificate ca1 = cert("CN=MergeCA,O=CS", k1.getPublic(), "CN=MergeRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        X509Certificate ca2 = cert("CN=MergeCA,O=CS", k2.getPublic(), "CN=MergeRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        ArchiveCertCache saved = new ArchiveCertCache();
        saved.addCertificate(ca2);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        saved.write(file, ArchiveCertCache.CROSS_CERT_ONLY);

        ArchiveCertCache cache = new ArchiveCertCache();
        cache.addCertificate(ca1);
        // parse adds to what the cache already holds, so the lookup by the shared subject finds
        // both certificates and neither replaces the other.
        cache.parse(new ByteArrayInputStream(file.toByteArray()));
        assertEquals(2, cache.findCerts(new GeneralName(GeneralName.directoryName, ca1.getSubjectDN())).getCertificates().length);
    }

    @Test
    void readsBackACachedCertificateWhoseNameHasAnAccentedLetter() throws Exception {
        KeyPair rk = keyPair(), k = keyPair();
        // The subject CN holds a non-ASCII letter, so the name has to survive the write and read
        // unchanged.
        X509Certificate ca = cert("CN=Jos\u00e9 CA,O=CS", k.getPublic(), "CN=AccentRoot,O=CS", rk.getPrivate(), rk.getPublic(),
            true, NOW - 60000, NOW + 3600000);
        ArchiveCertCache saved = new ArchiveCertCache();
        saved.addCertificate(ca);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        saved.write(file, ArchiveCertCache.CROSS_CERT_ONLY);

        ArchiveCertCache read = new ArchiveCertCache(new ByteArrayInputStream(file.toByteArray()));
        // Finding the certificate by its own subject shows the name came back equal after writing
        // and reading.
        assertArrayEquals(new X509Certificate[] {ca},
            read.findCerts(new GeneralName(GeneralName.directoryName, ca.getSubjectDN())).getCertificates());
    }
}
