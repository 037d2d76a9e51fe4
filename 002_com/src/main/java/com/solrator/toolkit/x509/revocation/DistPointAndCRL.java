package com.solrator.toolkit.x509.revocation;

import iaik.asn1.ASN1Type;
import iaik.x509.X509CRL;

/**
 * A data structure used to represent a Distribution Point Name and CRL
 * association, where the distribution point name is specified as <em>cRLDistributionPoints</em>
 * and the CRL is the corresponding contents of that location. This class
 * has been implemented as a data container for holding information regarding
 * a Distribution Point Name/CRL association.
 */
public class DistPointAndCRL {

    /** The distribution point name */
    private ASN1Type distPoint;

    /** The CRL */
    private X509CRL crl;

    /**
     * Creates a new <code>DistPointAndCRL</code> instance
     *
     * @param dpn The distribution point name instance
     * @param crl The CRL instance
     */
    public DistPointAndCRL(ASN1Type dpn, X509CRL crl) {
        // Both values are required. Any ASN1Type is accepted here, but ArchiveCRLCache.addCRL
        // accepts only a Name or GeneralNames and throws ClassCastException for others.
        if (dpn == null) {
            throw new IllegalArgumentException("'distPoint' cannot be null");
        }

        if (crl == null) {
            throw new IllegalArgumentException("'crl' cannot be null");
        }

        // References are stored as given, and no setters change them later.
        this.distPoint = dpn;
        this.crl = crl;
    }

    /**
     * Retrieves the distribution point name for this container
     *
     * @return The distribution point name
     */
    public ASN1Type getDistPoint() {
        return distPoint;
    }

    /**
     * Retrieves the CRL for this container
     *
     * @return The CRL instance
     */
    public X509CRL getCRL() {
        return crl;
    }
}
