/*
 * Keys a certificate by its issuer and subject DNs, ignoring the serial number. Certificates from
 * one issuer for one subject therefore fall into a single group in hash-based collections.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.Principal;

/**
 * Unique key suitable for grouping certificates.
 * 
 */
class IssuerSubjectKey
{
    private Principal issuerName;
    private Principal subjectName;
    
    IssuerSubjectKey(X509Certificate cert)
    {
        issuerName = cert.getIssuerDN();
        subjectName = cert.getSubjectDN();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == null) return false;

        if(this == o) return true;

        if(!(o instanceof IssuerSubjectKey)) return false;
       
        IssuerSubjectKey that = (IssuerSubjectKey)o;
        
        // A null DN matches only another null DN.
        if (issuerName == null ? that.issuerName != null : !issuerName.equals(that.issuerName)) return false;
        if (subjectName == null ? that.subjectName != null : !subjectName.equals(that.subjectName)) return false;
       
        return true;
    }
     
    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        int result = 7;
        result = 31 * result + (issuerName == null ? 0 : issuerName.hashCode());
        result = 31 * result + (subjectName == null ? 0 : subjectName.hashCode());
        return result;
    }
}
