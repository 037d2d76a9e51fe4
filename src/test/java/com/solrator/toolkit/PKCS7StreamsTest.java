/*
 * Round-trips data through PKCS7EncodeStream and PKCS7DecodeStream, then parses the encoded bytes
 * again with BouncyCastle's CMS classes to show that the output is standard CMS. The PKI and one
 * key and certificate source are built once for all tests. Each test encodes into a byte array,
 * decodes it back and checks content, operation, signature count or certificates. Further tests
 * cover detached clear signatures, PKCS#12 users, an EC signing key, the default content cipher
 * and refusal of a non-recipient.
 */
package com.solrator.toolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.SignatureException;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.misc.CAST5CBCParameters;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PKCS#7 encode and decode streams through a key and certificate source. */
class PKCS7StreamsTest {
    /**
     * 49 ASCII characters repeated 200 times gives 9,800 bytes.
     */
    static final byte[] DATA = "PKCS#7 content streamed through a worker thread. ".repeat(200).getBytes(StandardCharsets.US_ASCII);
    static CmsPki pki;
    static KeyAndCertificateSource alice;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new CmsPki();
        alice = pki.source("Alice");
    }

    /**
     * Encodes DATA with SHA-256 and AES-128-CBC for the given operation; close() comes before
     * toByteArray() so that the encoder can finish its output.
     */
    static byte[] encode(int operation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PKCS7EncodeStream enc = new PKCS7EncodeStream(alice, out, operation);
        enc.setDigestAlgorithm(AlgorithmID.sha256);
        enc.setEncryptionAlgorithm(AlgorithmID.aes_128_CBC);
        enc.write(DATA);
        enc.close();
        return out.toByteArray();
    }

    static PKCS7DecodeStream decode(KeyAndCertificateSource who, byte[] p7) throws Exception {
        return new PKCS7DecodeStream(who, new ByteArrayInputStream(p7));
    }

    @Test
    void signEncryptSignAndEncryptAndExportCertificatesRoundTrip() throws Exception {
        // By the asserts below, operations 1 and 3 carry one signature, 2 parses as enveloped
        // data, 3 parses as signed data, and 4 decodes to no content but carries certificates.
        for (int op = 1; op <= 4; op++) {
            byte[] p7 = encode(op);
            PKCS7DecodeStream dec = decode(alice, p7);
            assertArrayEquals(op == 4 ? new byte[0] : DATA, dec.readAllBytes());
            dec.close();
            // The operation and the signature count are checked only after the whole message has
            // been read and the stream closed.
            assertEquals(op, dec.getOperation());
            assertEquals(op == 1 || op == 3 ? 1 : 0, dec.getNumberOfSignatures());
            if (op == 3) {
                SignerInformation si = new CMSSignedData(p7).getSignerInfos().getSigners().iterator().next();
                // Verifies the signed data with BouncyCastle, independently of the toolkit,
                // against the source's verification public key.
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(alice.getVerificationCertificate().getPublicKey())));
            }
            if (op == 2) {
                RecipientInformation ri = new CMSEnvelopedData(p7).getRecipientInfos().getRecipients().iterator().next();
                // The decryption key is looked up by the issuer name and serial of the encryption
                // certificate; getIssuerDN returns a Principal, hence the cast to the iaik Name.
                assertArrayEquals(DATA, ri.getContent(new JceKeyTransEnvelopedRecipient(alice.getDecryptionKey(
                    (iaik.asn1.structures.Name) alice.getEncryptionCertificate().getIssuerDN(), alice.getEncryptionCertificate().getSerialNumber()))));
            }
            if (op == 4) {
                // Three matches what the source was given: the signing certificate, the encryption
                // certificate and the root from the CA chain.
                assertEquals(3, dec.getIncludedCertificates().size());
            }
        }
    }

    @Test
    void clearSignedDataIsVerifiedAndChangedDataRefused() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream(), sig = new ByteArrayOutputStream();
        // The two-stream constructor writes the content unchanged to one stream and a detached
        // signature to the other, as the next assert checks.
        PKCS7EncodeStream enc = new PKCS7EncodeStream(alice, data, sig);
        enc.write(DATA);
        enc.close();
        assertArrayEquals(DATA, data.toByteArray());
        PKCS7DecodeStream dec = new PKCS7DecodeStream(alice, new ByteArrayInputStream(DATA), new ByteArrayInputStream(sig.toByteArray()));
        assertArrayEquals(DATA, dec.readAllBytes());
        dec.close();
        assertEquals(1, dec.getNumberOfSignatures());
        byte[] changed = DATA.clone();
        // Byte 7 is 'c'; XOR with 1 turns it into 'b', a one-bit change that the signature must
        // catch.
        changed[7] ^= 1;
        PKCS7DecodeStream bad = new PKCS7DecodeStream(alice, new ByteArrayInputStream(changed), new ByteArrayInputStream(sig.toByteArray()));
        // The mismatch surfaces only when the content is read, not when the stream is constructed.
        assertThrows(SignatureException.class, bad::readAllBytes);
    }

    @Test
    void aPkcs12UserSignsEncryptsAndClearSignsWithItsOwnKeys() throws Exception {
        User frank = pki.user("Frank");
        // Covers every operation code from SIGN_AND_ENCRYPT up to SIGN_ONLY for a user whose keys
        // come from PKCS#12.
        for (int op = PKCS7EncodeStream.SIGN_AND_ENCRYPT; op <= PKCS7EncodeStream.SIGN_ONLY; op++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PKCS7EncodeStream enc = new PKCS7EncodeStream(frank, out, op);
            enc.setEncryptionAlgorithm(AlgorithmID.aes_128_CBC);
            enc.write(DATA);
            enc.close();
            PKCS7DecodeStream dec = new PKCS7DecodeStream(frank, new ByteArrayInputStream(out.toByteArray()));
            assertArrayEquals(DATA, dec.readAllBytes());
            dec.close();
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream(), sig = new ByteArrayOutputStream();
        PKCS7EncodeStream enc = new PKCS7EncodeStream(frank, data, sig);
        enc.write(DATA);
        enc.close();
        // A detached signature carries no content, so BouncyCastle is given DATA separately to
        // verify against.
        SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(DATA), sig.toByteArray()).getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(frank.getVerificationCertificate().getPublicKey())));
    }

    @Test
    void anEcKeyClearSignsWithSha256AsTheSignerInfoSays() throws Exception {
        // The EC pair uses the provider's default size, while its certificate is still issued and
        // signed by the RSA root.
        KeyPair k = KeyPairGenerator.getInstance("EC").generateKeyPair();
        KeyAndCertificateSource ec = new KeyAndCertificateSource(pki.verifier());
        ec.setSigningInfo(k.getPrivate(), pki.cert("CN=EC Signing,O=Test", k, false, KeyUsage.digitalSignature, null));
        ec.setCaChain(new iaik.x509.X509Certificate[] {pki.root});
        ByteArrayOutputStream data = new ByteArrayOutputStream(), sig = new ByteArrayOutputStream();
        PKCS7EncodeStream enc = new PKCS7EncodeStream(ec, data, sig);
        enc.setDigestAlgorithm(AlgorithmID.sha256);
        enc.write(DATA);
        enc.close();
        SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(DATA), sig.toByteArray()).getSignerInfos().getSigners().iterator().next();
        // BouncyCastle recomputes the digest named in the signer info, so success means the stated
        // algorithm matches the one actually used.
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(k.getPublic())));
    }

    @Test
    void aPkcs12UserEncryptsWithTheDefaultCast5AsRfc2144Says() throws Exception {
        User grace = pki.user("Grace");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No encryption algorithm is set, so the envelope reveals the encoder's default, asserted
        // below as CAST5-CBC with a 128-bit key.
        PKCS7EncodeStream enc = new PKCS7EncodeStream(grace, out, PKCS7EncodeStream.ENCRYPT_ONLY);
        enc.write(DATA);
        enc.close();
        PKCS7DecodeStream dec = new PKCS7DecodeStream(grace, new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(DATA, dec.readAllBytes());
        dec.close();
        CMSEnvelopedData ed = new CMSEnvelopedData(out.toByteArray());
        assertEquals(AlgorithmID.cast5_CBC.getAlgorithm().getID(), ed.getEncryptionAlgOID());
        assertEquals(128, CAST5CBCParameters.getInstance(ed.getContentEncryptionAlgorithm().getParameters()).getKeyLength());
        // BouncyCastle opens the envelope with only the user's decryption key, which shows that
        // the recipient info is readable outside the toolkit.
        assertArrayEquals(DATA, ed.getRecipientInfos().getRecipients().iterator().next().getContent(new JceKeyTransEnvelopedRecipient(grace.getDecryptionKey())));
    }

    @Test
    void onlyRecipientsOpenEnvelopedData() throws Exception {
        byte[] p7 = encode(PKCS7EncodeStream.ENCRYPT_ONLY);
        // A source with freshly made keys is not among the recipients; the exception comes from
        // the decoder's constructor, before any read.
        assertThrows(NotARecipientException.class, () -> decode(pki.source("Mallory"), p7));
    }
}
