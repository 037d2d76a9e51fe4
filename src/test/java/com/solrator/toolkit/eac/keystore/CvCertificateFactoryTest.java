/*
 * Builds a self-signed CV certificate on a P-256 key with Bouncy Castle's EAC builder. It then
 * checks that the "CV" certificate factory of the provider named "Entrust" parses the certificate
 * back byte for byte and verifies it only with the key that signed it. It also checks that the
 * factory refuses a malformed fragment.
 */
package com.solrator.toolkit.eac.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.eac.CertificateHolderAuthorization;
import org.bouncycastle.asn1.eac.CertificateHolderReference;
import org.bouncycastle.asn1.eac.CertificationAuthorityReference;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.eac.PackedDate;
import org.bouncycastle.eac.EACCertificateBuilder;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignerBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** Job: a CV (EAC) certificate read through the provider's "CV" certificate factory. */
class CvCertificateFactoryTest {

    /**
     * The Bouncy Castle provider is passed as an object and is not registered, so only key
     * generation and signing use it; parsing goes through "Entrust".
     */
    private static final Provider BC = new BouncyCastleProvider();

    @Test
    void cvCertificateIsReadBackAndVerifiedAndGarbageIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        // The CA reference and the holder reference are the same, which makes the certificate
        // self-signed; validity runs from now to 86400000 ms, that is 24 hours, later.
        byte[] encoded = new EACCertificateBuilder(
                new CertificationAuthorityReference("DE", "CVCA", "00001"),
                new JcaPublicKeyConverter().getPublicKeyDataObject(EACObjectIdentifiers.id_TA_ECDSA_SHA_256, keys.getPublic()),
                new CertificateHolderReference("DE", "CVCA", "00001"),
                new CertificateHolderAuthorization(EACObjectIdentifiers.id_EAC_ePassport, CertificateHolderAuthorization.CVCA),
                new PackedDate(new Date()), new PackedDate(new Date(System.currentTimeMillis() + 86400000L)))
            .build(new JcaEACSignerBuilder().setProvider(BC).build("SHA256withECDSA", keys.getPrivate()))
            .toASN1Structure().getEncoded();

        CertificateFactory factory = CertificateFactory.getInstance("CV", "Entrust");
        Certificate cert = factory.generateCertificate(new ByteArrayInputStream(encoded));
        assertEquals("CV", cert.getType());
        // Byte-for-byte equality shows the parsed certificate re-encodes exactly as read.
        assertArrayEquals(encoded, cert.getEncoded());
        cert.verify(keys.getPublic());
        // A second key pair from the same generator is a different key, so verification must fail
        // with SignatureException rather than return quietly.
        assertThrows(SignatureException.class, () -> cert.verify(generator.generateKeyPair().getPublic()));

        // A five-byte fragment that is no full certificate must be rejected as a
        // CertificateException.
        assertThrows(CertificateException.class,
                     () -> factory.generateCertificate(new ByteArrayInputStream(new byte[] {0x7F, 0x21, 3, 1, 2})));
    }
}
