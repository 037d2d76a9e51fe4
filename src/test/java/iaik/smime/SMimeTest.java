/*
 * Round-trips the S/MIME content classes of iaik.smime through JavaMail. Each test wraps signed,
 * certs-only, encrypted, compressed or PKCS#10 content in a MimeMessage. sendAndRead serializes
 * the message and parses it back, and the test checks what was read. Keys and certificates come
 * from one CmsPki made in setUp: Bob is the shared signer and recipient, while Eve and Carol are
 * made inside their tests. The last test sends through SMimeMailer to a GreenMail SMTP server and
 * reads the mail it stored.
 */
package iaik.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solrator.toolkit.CmsPki;
import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CompressionProvider;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signed, encrypted and compressed S/MIME messages and PKCS#10 requests through JavaMail. */
class SMimeTest {
    /**
     * One session with empty properties, used both to build messages and to parse them back.
     */
    static final Session SESSION = Session.getInstance(new Properties());
    static CmsPki pki;
    static KeyAndCertificateSource bob;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new CmsPki();
        bob = pki.source("Bob");
    }

    /** Writes the message and parses it back, as a mail reader gets it. */
    static Object sendAndRead(MimeMessage m) throws Exception {
        // saveChanges updates the headers from the content before the message is written. The
        // tests cast the parsed content to the class they wrote, so parsing must map the S/MIME
        // content type back to that class.
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray())).getContent();
    }

    @Test
    void signedMessagesOpaqueAndClearAreVerified() throws Exception {
        // Opaque (true) puts the signed text inside the signature; clear (false) leaves it
        // readable beside a detached signature. Both must verify the same way.
        for (boolean opaque : new boolean[] {true, false}) {
            MimeMessage m = new MimeMessage(SESSION);
            SignedContent sc = new SignedContent(opaque);
            sc.setText("signed " + opaque);
            sc.setCertificates(new iaik.x509.X509Certificate[] {bob.getVerificationCertificate()});
            sc.addSigner(bob.getSigningKey(), bob.getVerificationCertificate());
            m.setContent(sc, sc.getContentType());
            // setHeaders follows setContent and adds the content's own headers to the message.
            sc.setHeaders(m);
            SignedContent read = (SignedContent) sendAndRead(m);
            // Checks the signer at index 0 against Bob's certificate verifier and returns the
            // signer's certificate, which must be Bob's.
            assertEquals(bob.getVerificationCertificate(), read.verifyAndValidate(0, bob.getCertVerifier()));
            assertEquals("signed " + opaque, read.getContent());
        }
    }

    @Test
    void clearSignedSha256MessageIsReadBackAndVerified() throws Exception {
        MimeMessage m = new MimeMessage(SESSION);
        SignedContent sc = new SignedContent(false);
        sc.setText("signed with SHA-256");
        sc.setCertificates(new iaik.x509.X509Certificate[] {bob.getVerificationCertificate()});
        // Names SHA-256 and RSA explicitly instead of using the defaults of the two-argument
        // addSigner.
        sc.addSigner(bob.getSigningKey(), bob.getVerificationCertificate(), AlgorithmID.sha256, AlgorithmID.rsaEncryption);
        m.setContent(sc, sc.getContentType());
        sc.setHeaders(m);
        SignedContent read = (SignedContent) sendAndRead(m);
        assertEquals(bob.getVerificationCertificate(), read.verifyAndValidate(0, bob.getCertVerifier()));
        assertEquals("signed with SHA-256", read.getContent());
    }

    @Test
    void certsOnlyMessageMadeWithoutAttachmentFlagIsReadBack() throws Exception {
        MimeMessage m = new MimeMessage(SESSION);
        // With the CERTS_ONLY type and no text or signer, the message carries only the certificate
        // list, read back through getCertificates.
        SignedContent sc = new SignedContent(false, SignedContent.CERTS_ONLY);
        sc.setCertificates(new iaik.x509.X509Certificate[] {bob.getVerificationCertificate()});
        m.setContent(sc, sc.getContentType());
        sc.setHeaders(m);
        assertEquals(bob.getVerificationCertificate(), ((SignedContent) sendAndRead(m)).getCertificates()[0]);
    }

    @Test
    void encryptedMessageOpensForItsRecipientOnly() throws Exception {
        MimeMessage m = new MimeMessage(SESSION);
        EncryptedContent ec = new EncryptedContent();
        ec.setText("for Bob");
        ec.addRecipient(bob.getEncryptionCertificate(), AlgorithmID.rsaEncryption);
        // AES-128-CBC with a 128-bit key; the later encrypted messages show the other choices
        // (class default, and triple DES in the mailer).
        ec.setEncryptionAlgorithm(AlgorithmID.aes_128_CBC, 128);
        m.setContent(ec, ec.getContentType());
        ec.setHeaders(m);
        m.saveChanges();
        EncryptedContent read = (EncryptedContent) sendAndRead(m);
        // Eve comes from the same PKI but was not added as a recipient. The failed attempt must
        // leave read usable, because Bob decrypts the same object next.
        assertThrows(NotARecipientException.class, () -> read.decryptSymmetricKey(pki.source("Eve")));
        read.decryptSymmetricKey(bob);
        assertEquals("for Bob", read.getContent());
    }

    @Test
    void aPkcs12UserSignsAndDecryptsWithItsOwnKeys() throws Exception {
        // A user object, not a KeyAndCertificateSource; it is wrapped into one at 364 for
        // decryption.
        User carol = pki.user("Carol");
        MimeMessage m = new MimeMessage(SESSION);
        SignedContent sc = new SignedContent(true);
        sc.setText("signed by Carol");
        sc.setCertificates(new iaik.x509.X509Certificate[] {carol.getVerificationCertificate()});
        sc.addSigner(carol.getSigningKey(), carol.getVerificationCertificate());
        m.setContent(sc, sc.getContentType());
        sc.setHeaders(m);
        assertEquals(carol.getVerificationCertificate(), ((SignedContent) sendAndRead(m)).verifyAndValidate(0, carol.getCertVerifier()));

        m = new MimeMessage(SESSION);
        EncryptedContent ec = new EncryptedContent();
        ec.setText("for Carol");
        ec.addRecipient(carol.getEncryptionCertificate(), AlgorithmID.rsaEncryption);
        // No encryption algorithm is set, so this exercises the class default.
        m.setContent(ec, ec.getContentType());
        ec.setHeaders(m);
        EncryptedContent read = (EncryptedContent) sendAndRead(m);
        read.decryptSymmetricKey(new KeyAndCertificateSource(carol));
        assertEquals("for Carol", read.getContent());
    }

    @Test
    void compressedMessageAndCertificateRequest() throws Exception {
        MimeMessage m = new MimeMessage(SESSION);
        CompressedContent cc = new CompressedContent();
        // 50 copies of a 12-character string, 600 characters in all, compressed with zlib.
        cc.setText("compress me ".repeat(50));
        cc.setCompressionAlgorithm(CompressionProvider.zlib_compress);
        m.setContent(cc, cc.getContentType());
        cc.setHeaders(m);
        assertEquals("compress me ".repeat(50), ((CompressedContent) sendAndRead(m)).getContent());

        // The request is built and signed by BouncyCastle and handed over as DER bytes, so the
        // iaik CertificateRequest must parse a foreign encoding.
        KeyPair k = CmsPki.keys();
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Requester"), k.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())).getEncoded();
        m = new MimeMessage(SESSION);
        PKCS10Content pc = new PKCS10Content();
        pc.setCertRequest(new CertificateRequest(p10));
        m.setContent(pc, pc.getContentType());
        pc.setHeaders(m);
        CertificateRequest read = ((PKCS10Content) sendAndRead(m)).getCertRequest();
        // Both the request's own signature and its public key must survive the MIME round trip.
        assertTrue(read.verify());
        assertEquals(k.getPublic(), read.getPublicKey());
    }

    @Test
    void encryptedMailIsSentAndReadFromTheMailServer() throws Exception {
        String host = System.getProperty("servers.smtp.host", "127.0.0.1");
        // The host and port come from system properties; with the default port 0, the real port is
        // read back from the server at 397.
        GreenMail server = new GreenMail(new ServerSetup(Integer.getInteger("servers.smtp.port", 0), host, ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            SMimeMailer mailer = new SMimeMailer(host + ":" + server.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
            mailer.setFrom("Bob", "bob@example.org", bob.getEncryptionCertificate(), AlgorithmID.rsaEncryption);
            mailer.addTo("Bob", "bob@example.org", bob.getEncryptionCertificate(), AlgorithmID.rsaEncryption);
            // Triple DES with a 192-bit key.
            mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 192);
            mailer.setText("sealed");
            assertTrue(mailer.sendMail());
            // Only one message is sent, so the server's first received message is it.
            EncryptedContent read = (EncryptedContent) server.getReceivedMessages()[0].getContent();
            read.decryptSymmetricKey(bob);
            // Trimmed so that line breaks added around the text on the way do not fail the
            // comparison.
            assertEquals("sealed", read.getContent().toString().trim());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
