/*
 * Extends PolicyCert; the constructor keeps nothing from its ASN.1 argument, and getAttribute and
 * getEncoded both return null.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

/**
 * Wraps the policy certificate of a certificate-definition policy.
 *
 */
public class PolicyCertificate extends PolicyCert {

    public PolicyCertificate(ASN1Object obj) {
    }

    public Attribute getAttribute(ObjectID oID) {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

}
