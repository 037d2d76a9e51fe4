/*
 * Holds the shared state and helpers for repository-backed credential readers. Subclasses supply
 * read, loadPrivateKey, getType and getRepositoryType, while this class builds and records
 * certificate chains and decides whether key management is allowed. A reader built with an
 * identity copies that identity's chain to root. buildChain later orders that chain leaf to root
 * and puts the user certificate at the front when it is absent. addChain then splits such a list
 * into CA, intermediate and root entries in the inherited credential state. Only the ENTRUST_V2
 * and ENTRUST_V6 identity formats pass verifyManageable.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The RepositoryReader class provides credential reading logic common to all
 * repositories.
 *
 */
abstract class RepositoryReader extends AbstractCredentialReader
{
    static final TraceLog LOG; 
    static 
    {
        TraceLogFactory tfactory = TraceLogFactory.getInstance();
        LOG = tfactory.getTraceLogInstance(
        		"com.solrator.toolkit.credentials.RepositoryReader", "RepositoryReader");
    }

    /**
     * User's formatted identity
     */
    Identity identity;
    /**
     * Certificates taken from the identity; it stays null when no identity was given, and
     * buildChain then throws.
     */
    X509Certificate[] chainToRoot;
    /**
     * Name of profile
     */
    String name;
    /**
     * Modified flag
     */
    boolean modified;
    /**
     * Name of object type 
     */
    String type = "Repository";

    RepositoryReader()
    {
    }

    /**
     * Package-private constructor.
     * 
     * @param identity
     *            User identity
     */
    RepositoryReader(Identity identity)
    {
        // A null identity leaves both identity and chainToRoot null, so verifyManageable treats
        // the reader as NON_ENTRUST and refuses key management.
        if (identity != null) {
            this.identity = identity;
            this.chainToRoot = identity.getChainToRoot();
        }
    }

    @Override
    abstract void read(User user, SecureStringBuffer password) throws UserFatalException ;


    @Override
    void changePassword(User user, SecureStringBuffer password)
    {
    }


    abstract EntrustPrivateKey loadPrivateKey(CertificateAndKeyInfo info) throws Exception;


    /**
     * Expects a leaf-to-root list with at least two entries, as buildChain returns; with fewer,
     * the iterator throws NoSuchElementException. Example: for [user, issuing CA, intermediate,
     * root], the second entry becomes the CA, the intermediate becomes a chain certificate and the
     * last becomes the root. With exactly two entries no root is set.
     */
    void addChain(List<X509Certificate> certificates)
    {
    	Iterator<X509Certificate> itr = certificates.iterator();

        // skip the end-entity certificate
        itr.next();
        
        // add CA
        credentialState.setCaCertificate(itr.next());
        
        // add all other certificates; the last one is the root
        while (itr.hasNext())
        {
        	X509Certificate certificate = itr.next();
        	if (itr.hasNext()) {
        		credentialState.addChainCertificate(certificate);
        	} else {
        		credentialState.setRootCertificate(certificate);
        	}
        }
    }

    /**
     * Orders the injected chainToRoot leaf to root and copies it into a list. userCert is added at
     * the front only when the ordered chain does not already contain it, so the user certificate
     * appears exactly once.
     */
    List<X509Certificate> buildChain(X509Certificate userCert) throws Exception
    {
        if (this.chainToRoot == null)
        {
            throw new Exception("No chain to root exists for this "+this.getRepositoryType()+" User.   "+
                     "Roots should be injected for this "+this.getRepositoryType()+" User");
        }
            
        // Sort the chain into leaf to root form
        X509Certificate certs[] = Util.arrangeCertificateChain(chainToRoot, false);
        // A null result means the injected certificates could not be linked into one chain.
        if(certs == null)
        {
            throw new Exception("The injected certificates for the unverified profile do not form a chain");
        }
        List<X509Certificate> chain = new LinkedList<X509Certificate>();
        for (int i = 0; i < certs.length; i++) 
        {
        	chain.add(certs[i]);
        }

        if (chain.contains(userCert))
        {
            return chain;
        }

        // prepend the certificate to the chain
        chain.add(0, userCert);

        return chain;
    }

    String getName()
    {
        return name;
    }

    /**
     * Returns the type of CredentialReader.
     */
    @Override
    abstract CredentialReaderType getType();


    abstract String getRepositoryType();

    /**
     * Verifies whether or not the user's digital identity can be managed.
     * 
     * @throws UserKeyManagementException
     *             if the user's digital identity cannot be managed.
     */
    @Override
    void verifyManageable() throws UserKeyManagementException
    {
    	// A missing identity is handled as NON_ENTRUST, which falls to the default branch and
    	// throws.
    	Identity.Format format = (this.identity == null) ? Identity.Format.NON_ENTRUST : this.identity.getFormat();

    	switch (format) 
        {
	        case ENTRUST_V2:
	        case ENTRUST_V6:
	        	//
	        	// these formats support key management
	        	//
	        	break;
	        default:
	        	throw new UserKeyManagementException(
		            "The user's digital identity was read from a "+this.getRepositoryType()+" digital identity store "+
		            "in " + format + " format; digital identity management is not supported for repository based digital identities of this format");
        }    
    }
    
    boolean isModified() 
    {
        return this.modified;
    }

    void clearModified() 
    {
       modified = false;
    }    

    /**
     * Builds a debug string such as {[subject A]-->[subject B]}. A certificate whose subject
     * cannot be read shows as [null], so one bad entry does not abort the description. A null or
     * empty list yields {null}.
     */
    static String describeChain(List<X509Certificate> chain)
    {
    	if(chain == null || chain.size() <= 0)
    	{
    		return "{null}";
    	}
        StringBuffer buffer = new StringBuffer();
        Iterator<X509Certificate> itr = chain.iterator();

        buffer.append("{");
        for (; itr.hasNext();)
        {
        	X509Certificate cert = itr.next();
            try 
            {
                buffer.append("["+cert.getSubjectDN().toString()+"]");
            }
            catch (Exception e)
            {
                buffer.append("[null]");
            }
            if (itr.hasNext())
            {
                buffer.append("-->");
            }
        }
        buffer.append("}");

        return buffer.toString();
    }
}
