package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.HashMap;

/**
 * Routes each certificate to the OCSP checkers registered for its issuer DN. If those give no
 * answer, it falls back to the checkers registered under the null key, which come from
 * configurations with no CA names.
 */
public class MultiOCSPLocalRevocationChecker implements RevocationChecker
{
    /**
     * Maps a CA Name, or null for the default group, to an array of checkers. Lookups depend on
     * Name equality.
     */
    private HashMap caMappings = new HashMap();

    public MultiOCSPLocalRevocationChecker(OCSPConfiguration[] configs, KeyAndCertContainer sigKeyCert, ValidationInfo validationInfo)
    {
        if (configs != null)
        {
            for (int i = 0; i < configs.length; i++)
            {
                // One checker is built per configuration and shared by every CA name that
                // configuration lists.
                OCSPRevocationChecker checker = new OCSPRevocationChecker(configs[i], sigKeyCert, validationInfo);

                registerConfiguration(configs, checker, i);
            }
        }
    }

    private void registerConfiguration(OCSPConfiguration[] configs, OCSPRevocationChecker checker, int i)
    {
        // Null configuration entries are not registered under any key.
        if (configs[i] != null)
        {
            if (configs[i].getCADNList().size() > 0)
            {
                for (int j = 0; j < configs[i].getCADNList().size(); j++)
                {
                    addChecker((Name)configs[i].getCADNList().get(j), checker);
                }
            }
            else  // configuration with no CA names is 'default'
            {
                addChecker(null, checker);
            }
        }
    }

    /**
     * Checks the revocation status of every certificate in the supplied chain,
     * starting from the last one.
     *
     * @param certs
     *          the certificate chain to check; nothing is checked if null
     */   
    public void check(X509Certificate[] certs) throws CertificationException
    {
        // Certificates are checked from the end of the array toward index 0. The first exception
        // stops the loop, so entries nearer index 0 go unchecked.
        if(certs==null) return;
        
    	//Check each cert of the chain, starting from the last one
    	for(int i=certs.length-1; i>=0; i--) {
    		check(certs[i],certs);
    	}
    	return;
    }
    
	public void check(X509Certificate certToCheck, X509Certificate[] multiCertsImpl) throws CertificationException {
        if (certToCheck == null)
        {
            throw new CertificationException("No Certificate was supplied for revocation checking.");
        }
        
        //First, check what is registered for the given CA
        //If that does not succeed, perform the check on the default set, and if this succeeds, return
        OCSPRevocationChecker[] checkers = getCAMappings((Name) certToCheck.getIssuerDN());
        
        // A revoked result throws out of this call. The default group is consulted only when no
        // mapped checkers exist or none of them completed.
        if(checkWithCheckers(checkers, certToCheck, multiCertsImpl, "mapped")) return;
                
        checkers = getCAMappings(null);
        
        if(checkWithCheckers(checkers, certToCheck, multiCertsImpl, "default")) return;
        
        //If nothing succeeded, throws the exception
        throw new CertificationException("MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate could not be found using the MultiOCSPLocalRevocationChecker.");
	}

	public void check(X509Certificate certToCheck,
			X509Certificate[] multiCertsImpl, int validationDepth) throws CertificationException {
		//Just perform the same checking, ignoring the validation depth
		check(certToCheck, multiCertsImpl);
	}

	public void check(X509Certificate certToCheck) throws CertificationException {
		//Check without a certificate chain
		check(certToCheck, null);
	}
	
	/**
	 * Convenience method to execute OCSP check using a set of checkers
	 * @param checkers list of the checkers to be used
	 * @param certToCheck cert under test
	 * @param multiCertsImpl cert chain used for verification
	 * @param checkerDesc description of the checker (used for reporting purpose)
	 * @return true if a checker has worked 
	 * @throws RevocationException if the supplied cert was found to be revoked (and so, the checking chain should be interrupted)
	 */
	private boolean checkWithCheckers(OCSPRevocationChecker[] checkers, X509Certificate certToCheck, X509Certificate[] multiCertsImpl, String checkerDesc) throws RevocationException{
		if (checkers != null)
        {
            // Attempt to check with each OCSPRevocationChecker, return unless an exception was thrown
            boolean success = tryCheckers(checkers, certToCheck, multiCertsImpl);

            if (!success)
            {
                LOG.trace("MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate could not be found using the list of " + checkerDesc + " responders.", TraceLevel.FINE);          
                return false;
            }
            return true;
        }
        else
        {
            LOG.trace("MultiOCSPLocalRevocationChecker: check() - No " + checkerDesc + " OCSPConfigurations found for cert with issuer " + certToCheck.getIssuerDN(), TraceLevel.FINE);
        }
		return false;
    }
    

    private boolean tryCheckers(OCSPRevocationChecker[] checkers, X509Certificate certToCheck, X509Certificate[] multiCertsImpl)
        throws RevocationException
    {
        boolean success = false;
        int checkersIdx = 0;

        if (checkers != null)
        {
            // Checkers are tried in registration order until one completes without throwing.
            while(true)
            {
                if(checkersIdx >= checkers.length) break;

                try
                {
                    checkers[checkersIdx].check(certToCheck, multiCertsImpl);
                    success = true;
                    break;
                }
                catch (RevocationException rvke)
                {
                    // A revocation ends the search instead of moving on to the next checker. This
                    // catch must stay ahead of the CertificationException one, or revocations
                    // would be treated as failures to retry elsewhere.
                    throw new RevocationException("MultiOCSPLocalRevocationChecker: check() - Certificate with DN " + certToCheck.getSubjectDN().getName() + " is revoked: " + rvke.getMessage(), certToCheck, rvke.getDetails());
                }
                catch (CertificationException ce)
                {
                    //All other exceptions during the checking are considered transient to the current checker: go to the next one
                    LOG.trace("MultiOCSPLocalRevocationChecker: check() - CertificationException thrown when attempting to check revocation using local configuration: " + ce.getMessage(),
                        ce, TraceLevel.FINE);
                }
                
                checkersIdx++;
            }
        }
        
        return success;
    }
    
    /**
     * Utility method which determines the OCSPRevocationCheckers that are registered
     * with this MultiOCSPLocalRevocationChecker for the specified CA, if any.
     * 
     * @param caName Name of the CA, or null for the default checkers
     * @return the registered checkers, or null if there are none
     */
    public OCSPRevocationChecker[] getCAMappings(Name caName)
    {
        // Returns the stored array itself, or null when nothing is registered under caName.
        OCSPRevocationChecker[] result = (OCSPRevocationChecker[])caMappings.get(caName);
        
        return result;
    }
    
    /**
     * Adds a new OCSPRevocationChecker to the caMappings entry for caName. Will
     * not attempt to add a duplicate OCSPRevocationChecker to an existing
     * caMappings mapping.
     * 
     * @param name Name of the CA
     * @param revocationChecker The RevocationChecker to add to the mapping
     * 
     * @return true if the RevocationChecker was added, false otherwise
     */
    boolean addChecker(Name name, OCSPRevocationChecker revocationChecker)
    {
        OCSPRevocationChecker[] addedRevocationCheckers = (OCSPRevocationChecker[])caMappings.get(name);
        OCSPRevocationChecker[] newRevocationChecker;
        Object oldEntry = null;
        
        // Make sure there are no duplicates for the CA
        if (addedRevocationCheckers != null && addedRevocationCheckers.length > 0)
        {
            for (int i = 0; i < addedRevocationCheckers.length; i++)
            {
                // Duplicates are judged by the checkers' equals method.
                if (addedRevocationCheckers[i].equals(revocationChecker))
                {
                    return false;
                }
            }
            
            // Is not a duplicate, so add this RevocationCheckers to the caMappings mapping
            newRevocationChecker = (OCSPRevocationChecker[])Util.resizeArray(addedRevocationCheckers,
                addedRevocationCheckers.length + 1);
            
            newRevocationChecker[newRevocationChecker.length - 1] = revocationChecker;
        }
        else
        {
            // This is the first entry for this caMappings entry
            newRevocationChecker = new OCSPRevocationChecker[]{revocationChecker};
        }
        
        oldEntry = caMappings.put(name, newRevocationChecker);
                
        // Every path that reaches here has stored the checker, so false is returned only for a
        // duplicate.
        return oldEntry != null || newRevocationChecker.length == 1; 
    }
}
