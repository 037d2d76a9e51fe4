/*
 * Decodes and encodes an issued certificate with an optionally returned private key and
 * publication info. decode hands the first component to CertOrEncCert, then reads tagged optionals
 * whose tags pick EncryptedValue or PKIPublicationInfo; toASN1Object writes them back in tag
 * order.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * CertifiedKeyPair ::= SEQUENCE { certOrEncCert CertOrEncCert, privateKey [0] EncryptedValue OPTIONAL,
 * publicationInfo [1] PKIPublicationInfo OPTIONAL } (RFC 4210 5.3.4; EXPLICIT tags).
 */
public class CertifiedKeyPair implements ASN1Type {

    private static final int privateKeyTag = 0;
    private static final int publicationInfoTag = 1;

    private CertOrEncCert certOrEncCert;
    private EncryptedValue privateKey;
    private PKIPublicationInfo publicationInfo;

    public CertifiedKeyPair(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public CertOrEncCert getCertOrEncCert() {
        return certOrEncCert;
    }

    /** The server-generated private key, or null. */
    public EncryptedValue getPrivateKey() {
        return privateKey;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Cleared first so that optionals missing from the new input do not keep earlier values.
        privateKey = null;
        publicationInfo = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            if (count < 1 || count > 3) {
                throw new CodingException("must have one to three components");
            }
            certOrEncCert = new CertOrEncCert(seq.getComponentAt(0));
            // lastTag tracks the previous tag, so the optionals must come in strictly increasing
            // tag order: 0 then 1 is accepted, while 1 then 0, or a repeated 0, is rejected.
            int lastTag = -1;
            for (int i = 1; i < count; i++) {
                CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i);
                int tag = tagged.getAsnType().getTag();
                // The tagged content is taken as the inner object, matching the wrapping that
                // toASN1Object builds.
                ASN1Object value = (ASN1Object) tagged.getValue();
                if (tag == privateKeyTag && lastTag < tag) {
                    privateKey = new EncryptedValue(value);
                } else if (tag == publicationInfoTag && lastTag < tag) {
                    publicationInfo = new PKIPublicationInfo(value);
                } else {
                    throw new CodingException("invalid component tag " + tag);
                }
                lastTag = tag;
            }
        } catch (ClassCastException e) {
            throw new CodingException("CertifiedKeyPair decode error - wrong component type");
        } catch (CodingException e) {
            // Nested errors from CertOrEncCert, EncryptedValue or PKIPublicationInfo are re-thrown
            // with this prefix in front.
            throw new CodingException("CertifiedKeyPair decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // The mandatory choice is written first, since decode expects it at index 0.
        seq.addComponent(certOrEncCert.toASN1Object());
        if (privateKey != null) {
            seq.addComponent(new CON_SPEC(privateKeyTag, privateKey.toASN1Object()));
        }
        if (publicationInfo != null) {
            seq.addComponent(new CON_SPEC(publicationInfoTag, publicationInfo.toASN1Object()));
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
