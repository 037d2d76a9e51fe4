/*
 * Identifies a certificate by its issuer DN and serial number so certificates can be grouped in
 * hash-based collections. Both equals and hashCode use only these two fields.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;

/**
 * Unique key suitable for grouping certificates.
 * 
 */
class IssuerSerialKey
{
    private Principal issuerName;
    private BigInteger serialNumber;
    
    IssuerSerialKey(X509Certificate cert)
    {
        issuerName = cert.getIssuerDN();
        serialNumber = cert.getSerialNumber();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == null) return false;

        if(this == o) return true;

        if(!(o instanceof IssuerSerialKey)) return false;
       
        IssuerSerialKey that = (IssuerSerialKey)o;
        
        // A null field matches only another null.
        if (issuerName == null ? that.issuerName != null : !issuerName.equals(that.issuerName)) return false;
        if (serialNumber == null ? that.serialNumber != null : !serialNumber.equals(that.serialNumber)) return false;
       
        return true;
    }
     
    @Override
    public int hashCode()
    {
        // Same fields as equals, so certificates with equal issuer and serial always hash alike.
        int result = 7;
        result = 31 * result + (issuerName == null ? 0 : issuerName.hashCode());
        result = 31 * result + (serialNumber == null ? 0 : serialNumber.hashCode());
        return result;
    }
}
