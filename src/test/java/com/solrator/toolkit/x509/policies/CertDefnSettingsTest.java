/*
 * Tests that certificate-definition settings are read from the attribute certificate attached to a
 * definition as its policy certificate. The definition helper hand-assembles that certificate with
 * Bouncy Castle, DER-encodes it, decodes it again with the IAIK coder and stores it on the
 * definition. The settings object then reads the settings from the definition, and a lifetime of
 * the wrong ASN.1 type must fail with a CodingException. A second test builds a certificate body
 * with a different field layout and checks that AttributeCertificate takes its owner from the
 * entity name.
 */
package com.solrator.toolkit.x509.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.Test;

/** The settings of a certificate definition read from its policy certificate. */
class CertDefnSettingsTest {

    /**
     * Builds one attribute as SEQUENCE { type OID, SET { value } }, converting the IAIK ObjectID
     * to a Bouncy Castle identifier through its dotted string.
     */
    private static ASN1Encodable attribute(ObjectID type, ASN1Encodable value) {
        return new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(type.getID()), new DERSet(value)});
    }

    /** A certificate-definition policy certificate (attribute certificate) with the given attributes. */
    private static EntrustCertDefnInfo definition(ASN1Encodable... attributes) throws Exception {
        // A single clock reading gives both validity bounds, so the window runs from one minute
        // before to one minute after the same instant.
        long now = System.currentTimeMillis();
        // The body holds, in order: version 1, the holder name "Encryption" under an explicit [1]
        // tag, the CA as issuer, SHA-256 with RSA, serial 7, the validity window and the caller's
        // attributes.
        DERSequence tbs = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1),
            new DERSequence(new DERTaggedObject(true, 1, new GeneralNames(new GeneralName(new X500Name("CN=Encryption,O=PC"))))),
            new DERSequence(new GeneralNames(new GeneralName(new X500Name("CN=CA,O=PC")))),
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), new ASN1Integer(7),
            new DERSequence(new ASN1Encodable[] {new DERGeneralizedTime(new Date(now - 60000)), new DERGeneralizedTime(new Date(now + 60000))}),
            new DERSequence(attributes)});
        // The certificate is the body, the signature algorithm again and a bit string of eight
        // zero bytes, encoded to DER.
        byte[] cert = new DERSequence(new ASN1Encodable[] {tbs,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), new DERBitString(new byte[8])})
            .getEncoded();
        // The definition's identifier "Encryption" matches the CN in the holder.
        EntrustCertDefnInfo info = new EntrustCertDefnInfo(new EntrustCertInfoId("Encryption"));
        // Stores the decoded IAIK form, so the settings are read from the same bytes any DER
        // reader would see.
        info.setPolicycert(DerCoder.decode(cert));
        return info;
    }

    @Test
    void readsTheSettingsOfACertificateDefinitionFromItsPolicyCertificate() throws Exception {
        // Only a lifetime and a key-usage policy are given; the publish policy is absent.
        EntrustCertDefnSettings settings = new EntrustCertDefnSettings(definition(
            attribute(ObjectID.EntrustCertDefn.lifetime, new ASN1Integer(24)),
            attribute(ObjectID.EntrustCertDefn.keyUsagePolicy, new DERUTF8String("encryption"))));
        assertEquals(24, settings.getLifetime().intValue());
        // With no publish-policy attribute present, the settings report "latest".
        assertEquals("latest", settings.getPublishPolicy());

        // A lifetime encoded as the UTF-8 string "24" instead of an integer makes the constructor
        // throw rather than yield a value.
        assertThrows(CodingException.class, () -> new EntrustCertDefnSettings(definition(
            attribute(ObjectID.EntrustCertDefn.lifetime, new DERUTF8String("24")))));
    }

    @Test
    void readsTheOwnerOfAnAttributeCertificateFromItsEntityName() throws Exception {
        long now = System.currentTimeMillis();
        // Unlike the helper, this body has no version or signature-algorithm field, carries the
        // tagged entity name directly, and uses a plain X.500 name as issuer.
        DERSequence tbs = new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(true, 1, new GeneralNames(new GeneralName(new X500Name("CN=Encryption,O=PC")))),
            new X500Name("CN=CA,O=PC"), new ASN1Integer(7),
            new DERSequence(new ASN1Encodable[] {new DERGeneralizedTime(new Date(now - 60000)), new DERGeneralizedTime(new Date(now + 60000))}),
            new DERSequence(attribute(ObjectID.EntrustCertDefn.lifetime, new ASN1Integer(24)))});
        byte[] cert = new DERSequence(new ASN1Encodable[] {tbs,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), new DERBitString(new byte[8])})
            .getEncoded();
        // The owner DN's common name is read from the [1] entity name, giving "Encryption".
        assertEquals("Encryption", new AttributeCertificate(cert).getOwnerDN().getRDN(ObjectID.commonName));
    }
}
