/*
 * Checks Certificate Transparency as RFC 6962 defines it for embedded SCTs. A leaf is built with
 * BouncyCastle without the SCT extension, a test log key signs an SCT over that TBS and the issuer
 * key hash, and the same leaf is built again carrying the SCT list.
 * SignedCertificateTimestampList.verify must return the one offered log key whose SCT verifies,
 * and must throw SignatureException when the same list is copied onto a certificate with another
 * serial.
 */
package com.solrator.toolkit.x509;

import static com.solrator.toolkit.x509.CertVerifierTest.keyPair;
import static com.solrator.toolkit.x509.CertVerifierTest.name;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.x509.extensions.SignedCertificateTimestampList;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** Certificate Transparency: the SCTs embedded in a certificate are checked against log keys (RFC 6962). */
class CertTransparencyTest {

    private static final long NOW = System.currentTimeMillis();
    /**
     * Extension carrying the embedded SCT list.
     */
    private static final String SCT_LIST = "1.3.6.1.4.1.11129.2.4.2";

    private static X509CertificateHolder leaf(BigInteger serial, PublicKey key, KeyPair ca, byte[] sctList) throws Exception {
        // Issuer CtCA, subject CtLeaf, valid one minute back to one hour ahead; with the same
        // serial and key, two calls give TBS values that differ only in the SCT extension, since
        // the dates come from the fixed NOW.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name("CN=CtCA,O=CT"), serial, new Date(NOW - 60000),
            new Date(NOW + 3600000), name("CN=CtLeaf,O=CT"), key);
        if (sctList != null) {
            // Non-critical; the list is wrapped in an OCTET STRING, which the extension value
            // wraps once more.
            b.addExtension(new ASN1ObjectIdentifier(SCT_LIST), false, new DEROctetString(sctList));
        }
        return b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate()));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** The SCT list a log with the given key issues for the pre-certificate's TBS. */
    private static byte[] sctList(KeyPair log, PublicKey issuerKey, byte[] tbs) throws Exception {
        // Signed input: 12 bytes of version 0, signature type 0 (certificate_timestamp), 8-byte
        // timestamp and 2-byte entry type 1 (precert_entry), then the 32-byte SHA-256 of the
        // issuer key, the TBS behind a 3-byte length, and an empty 2-byte extensions field.
        ByteBuffer signed = ByteBuffer.allocate(12 + 32 + 3 + tbs.length + 2);
        signed.put((byte) 0).put((byte) 0).putLong(NOW).putShort((short) 1).put(sha256(issuerKey.getEncoded()));
        // 3-byte length: the top byte by shift, the low two bytes by putShort, which keeps the low
        // 16 bits; a 300-byte TBS gives 00 01 2C.
        signed.put((byte) (tbs.length >> 16)).putShort((short) tbs.length).put(tbs).putShort((short) 0);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(log.getPrivate());
        s.update(signed.array());
        byte[] sig = s.sign();
        // The SCT: version 0, log id as SHA-256 of the log's public key, the same timestamp, empty
        // extensions, hash 4 (SHA-256) and signature 3 (ECDSA) in TLS numbering, then the
        // signature behind its 2-byte length.
        ByteBuffer sct = ByteBuffer.allocate(1 + 32 + 8 + 2 + 4 + sig.length);
        sct.put((byte) 0).put(sha256(log.getPublic().getEncoded())).putLong(NOW).putShort((short) 0);
        sct.put((byte) 4).put((byte) 3).putShort((short) sig.length).put(sig);
        // A 2-byte length of all that follows, then the one SCT behind its own 2-byte length; a
        // 120-byte SCT gives a total of 122 and a 124-byte list.
        ByteBuffer list = ByteBuffer.allocate(4 + sct.capacity());
        list.putShort((short) (2 + sct.capacity())).putShort((short) sct.capacity()).put(sct.array());
        return list.array();
    }

    private static SignedCertificateTimestampList embedded(X509Certificate cert) throws Exception {
        // getExtensionValue gives the outer OCTET STRING; its contents are the inner one added in
        // leaf, whose octets are the TLS-encoded list.
        return new SignedCertificateTimestampList(ASN1OctetString.getInstance(
            ASN1OctetString.getInstance(cert.getExtensionValue(SCT_LIST)).getOctets()).getOctets());
    }

    @Test
    void verifiesTheEmbeddedTimestampsOfALogAndRefusesThemOnAnotherCertificate() throws Exception {
        KeyPair ca = keyPair(), key = keyPair(), log = keyPair(), otherLog = keyPair();
        BigInteger serial = BigInteger.valueOf(4242);
        // The log signs the TBS of the leaf built without the extension, as it would a
        // pre-certificate; the final certificate then carries the list.
        byte[] list = sctList(log, ca.getPublic(), leaf(serial, key.getPublic(), ca, null).toASN1Structure().getTBSCertificate().getEncoded());
        X509Certificate cert = new X509Certificate(leaf(serial, key.getPublic(), ca, list).getEncoded());

        // otherLog's key is offered first but matches no SCT, so only the log's key comes back.
        assertArrayEquals(new PublicKey[] {log.getPublic()},
            embedded(cert).verify(cert, new PublicKey[] {otherLog.getPublic(), log.getPublic()}, ca.getPublic()));

        // Same key and list but serial 4243: the TBS rebuilt from this certificate no longer
        // matches what the log signed, so verification throws.
        X509Certificate other = new X509Certificate(leaf(serial.add(BigInteger.ONE), key.getPublic(), ca, list).getEncoded());
        assertThrows(SignatureException.class,
            () -> embedded(other).verify(other, new PublicKey[] {log.getPublic()}, ca.getPublic()));
    }
}
