package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The issuing distribution point extension of the X.509 drafts (2.5.29.26), read where a CRL
 * carries it instead of IssuingDistributionPoint; the value has the same form.
 */
public class OldIssuingDistributionPoint extends IssuingDistributionPoint {

    public static final ObjectID oid = new ObjectID("2.5.29.26", "OldIssuingDistributionPoint");

    public ObjectID getObjectID() {
        return oid;
    }
}
