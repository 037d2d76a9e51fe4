/*
 * Tests CMS SignedData built with SignedDataStream and SignerInfo, with the result checked both by
 * Bouncy Castle and by the streaming reader. The first test also flips one bit of the embedded
 * content and expects verification to fail. The second test signs with an empty signed-attribute
 * list.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.CmsPki;
import com.solrator.toolkit.KeyAndCertificateSource;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SignatureException;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/** CMS SignedData through the code base's SignedDataStream and SignerInfo. */
class CmsSignedDataTest {
    @Test
    void signedDataIsVerifiedHereAndByBouncyCastleAndAChangedContentRefused() throws Exception {
        KeyAndCertificateSource dave = new CmsPki().source("Dave");
        X509Certificate cert = dave.getVerificationCertificate();
        byte[] data = "CMS signed content".getBytes();
        // IMPLICIT carries the content inside the SignedData, which the bit-flip test relies on.
        SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(data), SignedDataStream.IMPLICIT);
        sds.setCertificates(new X509Certificate[] {cert});
        SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, dave.getSigningKey());
        // The signed attributes declare the content type as data.
        si.setSignedAttributes(new Attribute[] {new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.cms_data})});
        sds.addSignerInfo(si);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as a full ContentInfo, so Bouncy Castle can parse it directly.
        new ContentInfoStream(sds).writeTo(out);

        CMSSignedData bc = new CMSSignedData(out.toByteArray());
        assertTrue(bc.getSignerInfos().getSigners().iterator().next().verify(
            new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey())));
        // Component 1 of the ContentInfo is the [0] tagged field; its value is the bare SignedData
        // that the stream reader expects.
        byte[] signedData = DerCoder.encode((ASN1Object) DerCoder.decode(out.toByteArray()).getComponentAt(1).getValue());
        SignedDataStream read = new SignedDataStream(new ByteArrayInputStream(signedData));
        // The stream is read to the end before verification, since the digest is computed while
        // reading.
        assertArrayEquals(data, read.getInputStream().readAllBytes());
        // Verification returns the signer's certificate.
        assertEquals(cert, read.verifyAndValidate(0, dave.getCertVerifier()));

        int at = indexOf(signedData, data);
        // Flips the lowest bit of the first content byte, turning 'C' (0x43) into 'B' (0x42).
        signedData[at] ^= 1;
        SignedDataStream changed = new SignedDataStream(new ByteArrayInputStream(signedData));
        // The altered content must be read first as well, so verification compares against the
        // changed digest.
        changed.getInputStream().readAllBytes();
        assertThrows(SignatureException.class, () -> changed.verifyAndValidate(0, dave.getCertVerifier()));
    }

    @Test
    void signerWithAnEmptySignedAttributeListSignsTheContentDigest() throws Exception {
        KeyAndCertificateSource dave = new CmsPki().source("Dave");
        X509Certificate cert = dave.getVerificationCertificate();
        SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream("no attributes".getBytes()), SignedDataStream.IMPLICIT);
        SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, dave.getSigningKey());
        // An empty array instead of no attributes at all; Bouncy Castle must still verify the
        // signature.
        si.setSignedAttributes(new Attribute[0]);
        sds.addSignerInfo(si);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ContentInfoStream(sds).writeTo(out);
        assertTrue(new CMSSignedData(out.toByteArray()).getSignerInfos().getSigners().iterator().next().verify(
            new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey())));
    }

    /**
     * Linear search for the first index where part occurs in the array, using ranged
     * Arrays.equals; an empty part matches at 0.
     */
    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            if (java.util.Arrays.equals(in, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        // Throws rather than return an index, so a missing match fails the test instead of
        // altering the wrong byte.
        throw new IllegalArgumentException("not found");
    }
}
