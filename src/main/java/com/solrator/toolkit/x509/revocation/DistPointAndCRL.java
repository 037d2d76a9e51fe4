/*
 * Pairs an ASN.1 distribution point with a CRL taken from it. The constructor rejects nulls and
 * there are no setters.
 */
package com.solrator.toolkit.x509.revocation;

import iaik.asn1.ASN1Type;
import iaik.x509.X509CRL;

public class DistPointAndCRL
{

    public X509CRL getCRL()
    {
        return crl;
    }

    public ASN1Type getDistPoint()
    {
        return distPoint;
    }

    /**
     * Throws IllegalArgumentException when either argument is null.
     */
    public DistPointAndCRL(ASN1Type distPoint, X509CRL crl)
    {
        if(distPoint == null)
            throw new IllegalArgumentException("'distPoint' cannot be null");
        if(crl == null)
        {
            throw new IllegalArgumentException("'crl' cannot be null");
        } else
        {
            this.distPoint = distPoint;
            this.crl = crl;
            return;
        }
    }

    private X509CRL crl;
    private ASN1Type distPoint;
}
