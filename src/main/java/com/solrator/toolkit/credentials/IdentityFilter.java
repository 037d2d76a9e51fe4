package com.solrator.toolkit.credentials;

/**
 * Interface to be used to filter CAPIIdentities.
 * 
 */
public interface IdentityFilter
{
    
    /**
     * Checks to see if CAPIIdentity matches a particular criteria.
     * 
     * @return True if the CAPIIdentity matches a certain criteria else false
     */
    boolean matchIdentity(Identity certsAndKey, CertificateAndKeyInfo keyInfo);
}
