/*
 * Runs a local time-stamp authority whose certificate comes from a test PKI and reaches it over
 * HTTP through a TimeStampClient. Each returned token is checked by a TimeStampVerifier built on
 * Carol's certificate verifier. setUp builds the shared static state once, tearDown closes the
 * authority, and every test reuses the same client. The tests cover a signed and time-stamped
 * PKCS#7 round trip, refusal of a token made for other data, a receive timeout against a server
 * that never answers, and a token built locally whose signing-certificate attribute uses SHA-512.
 */
package com.solrator.toolkit.timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.CmsPki;
import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.PKCS7DecodeStream;
import com.solrator.toolkit.PKCS7EncodeStream;
import com.solrator.toolkit.asn1.tsp.CMSTimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;

import com.solrator.toolkit.x509.testlets.ExtendedKeyUsageCertTestlet;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.TimeStampAuthority;

/** Time-stamps from the TSA stand-in, attached to a signature and verified. */
class TimeStampTest {
    /**
     * Built once in setUp and shared by all tests; the PKI issues both Carol's and the TSA's
     * certificates.
     */
    static CmsPki pki;
    static KeyAndCertificateSource carol;
    static TimeStampAuthority tsa;
    static TimeStampClient client;
    /**
     * The TSA certificate and key are kept so the last test can sign a token itself without going
     * through the server.
     */
    static X509Certificate tsaCert;
    static PrivateKey tsaKey;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new CmsPki();
        // Carol supplies the signing key for the PKCS#7 stream and the certificate verifier that
        // each TimeStampVerifier reuses.
        carol = pki.source("Carol");
        // The TSA certificate's extended key usage (critical, RFC 3161) is accepted for time-stamping.
        carol.getCertVerifier().getExtensionTester().addTestlet(new ExtendedKeyUsageCertTestlet(
            new ObjectID[] {ExtendedKeyUsage.timeStamping}, false), ExtendedKeyUsage.oid);
        KeyPair k = CmsPki.keys();
        // The TSA certificate carries digitalSignature key usage and the timeStamping purpose,
        // which the testlet added above accepts.
        tsaCert = pki.cert("CN=TSA,O=Test", k, false, KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping);
        tsaKey = k.getPrivate();
        tsa = new TimeStampAuthority(tsaCert, tsaKey);
        // Because the verifier shares Carol's certificate verifier, the timeStamping testlet
        // registered above applies to every token this client checks.
        client = new TimeStampClient(new HttpTimeStampTransport(tsa.url()), new TimeStampVerifier(carol.getCertVerifier()));
        // The request names the same policy OID the authority issues under.
        client.setTSAPolicyId(new ObjectID(TimeStampAuthority.POLICY));
    }

    @AfterAll
    static void tearDown() {
        tsa.close();
    }

    @Test
    void timeStampedSignatureIsVerified() throws Exception {
        byte[] data = "time-stamped content".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The client is attached before any data is written, and the token is later found as an
        // unauthenticated attribute of signer 0.
        PKCS7EncodeStream enc = new PKCS7EncodeStream(carol, out, PKCS7EncodeStream.SIGN_ONLY);
        enc.requestTimeStamp(client);
        enc.write(data);
        enc.close();
        PKCS7DecodeStream dec = new PKCS7DecodeStream(carol, new ByteArrayInputStream(out.toByteArray()));
        // The content must come back unchanged; signer details are read only after the whole
        // stream is consumed and closed.
        assertArrayEquals(data, dec.readAllBytes());
        dec.close();
        assertTrue(dec.getSignerInfo(0).getUnauthenticatedAttribute(ObjectID.timeStampToken) != null);
        assertEquals(carol.getVerificationCertificate(), dec.getSignerCertificate(0));
    }

    @Test
    void aTokenForOtherDataIsRefused() throws Exception {
        TimeStampVerifier verifier = new TimeStampVerifier(carol.getCertVerifier());
        // On success verify returns the TSA certificate; the second token's imprint is of "data",
        // so checking it against "other" must throw.
        assertEquals(tsaCert, verifier.verify("data".getBytes(), client.requestTimeStampToken("data".getBytes())));
        assertThrows(TimeStampException.class, () -> verifier.verify("other".getBytes(), client.requestTimeStampToken("data".getBytes())));
    }

    @Test
    void aSilentAuthorityFailsWithinTheReceiveTimeout() throws Exception {
        // Port 0 picks a free port on loopback, and accept is never called, so a connection can
        // complete while no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpTimeStampTransport transport = new HttpTimeStampTransport("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The client waits at most this receive timeout for a reply; the 20-second preemptive
            // limit below fails the test if the timeout is not honoured.
            transport.setReceiveTimeout(1000);
            TimeStampClient silentClient = new TimeStampClient(transport, new TimeStampVerifier(carol.getCertVerifier()));
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(TimeStampException.class, () -> silentClient.requestTimeStampToken("data".getBytes())));
        }
    }

    @Test
    void aTokenNamingItsTsaCertificateBySha512IsVerified() throws Exception {
        // the TSA's ESS signing-certificate attribute (ESSCertIDv2) hashes its certificate with SHA-512
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
            new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512)),
            new ASN1ObjectIdentifier(TimeStampAuthority.POLICY));
        // The TSA certificate is embedded in the token so the verifier can match it against the
        // ESS certificate hash.
        gen.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        byte[] data = "data".getBytes();
        // The request's imprint is the SHA-256 of the same bytes later passed to verify; serial 1
        // and the current time fill out the token.
        byte[] token = gen.generate(request.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)),
            BigInteger.ONE, new Date()).getEncoded();
        // The raw DER token is decoded and wrapped directly, bypassing the client, and must still
        // resolve to the TSA certificate.
        assertEquals(tsaCert, new TimeStampVerifier(carol.getCertVerifier()).verify(data, new CMSTimeStampToken(DerCoder.decode(token))));
    }
}
