package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertFindType;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * Filter used by CertStore methods to find certificates.
 * 
 * This implementation allows for finding the certificates by matching the subjectDN
 * or the container name or the certificate fingerprint.
 * 
 * If the subject name is specified, it is used for matching; otherwise the container name is used.
 * 
 */
public class CertIdentityCertFilter implements CapiCertFilter {

    // the subject DN to match
    private Principal subjectName;

    // the container name to match, used when no subject DN is set
    private CapiContainerName containerName;
    
    /**
     * CertIdentityCertFilter Constructor.
     * 
     * @param certificateToMatch The subject DN of certificateToMatch will be used to match the subject DN of all certificates in CAPI.
     * @throws CapiException
     */
    public CertIdentityCertFilter(X509Certificate certificateToMatch) throws CapiException
    {
        // Only the subject DN is kept. Any certificate with that subject matches, whatever its
        // issuer or serial number.
        this(certificateToMatch.getSubjectDN());
    }
    
    /**
     * CertIdentityCertFilter Constructor.
     * 
     * @param subjectNameToFind
     * @throws CapiException
     */
    public CertIdentityCertFilter(Principal subjectNameToFind) throws CapiException
    {
        // A subject DN is required. Once it is set, acceptCertificate matches by subject only.
        if (subjectNameToFind == null)
        {
            throw new CapiException("The specified Subject DN may not be null");
        }
        this.subjectName = subjectNameToFind;
    }
    
    /**
     * CertIdentityCertFilter Constructor.
     * @param certContext The CertContext whose container name is used for matching
     * @throws CapiException
     */
    public CertIdentityCertFilter(CertContext certContext) throws CapiException
    {
        // load the containername
        loadContainerName(certContext);
    }
    
    /**
     * CertIdentityCertFilter Constructor.
     * 
     * @param containerNameToFind The container name to use for matching the containerName
     * @throws CapiException
     */
    public CertIdentityCertFilter(CapiContainerName containerNameToFind) throws CapiException
    {
        if (containerNameToFind == null)
        {
            throw new CapiException("The specified CapiContainerName may not be null");
        }
        this.containerName = containerNameToFind;
    }
    
    /**
     * CertIdentityCertFilter Constructor.
     * 
     * @param algID The digest algorithm of the digestValue.
     * @param digestValue The digest value to look for when searching for the certificate.
     * @throws CapiException
     */
    public CertIdentityCertFilter(AlgorithmID algID, byte[] digestValue) throws CapiException
    {
        // Both the algorithm and the expected digest are required before the store is opened.
        if ((algID == null) || (digestValue == null))
        {
            throw new CapiException("DigestAlgID or digestValue cannot be null");
        }

        CertStore mySt = null;
        CertContext cert = null;
        try
        {
            // Only the MY store is searched for the digest.
            mySt = CapiIdentities.getIdentityCertStore("MY");
            if (mySt == null)
            {
                throw new CapiException("Could not open \"MY\" certificate store");
            }
    
            // we only use the algorithmID and the digest value to find the cert in the MY store.
            if (algID.equalOIDs(AlgorithmID.MessageDigestAlgs.id_sha1))
            {
                // first look with the SHA-1 selector
                CertContext sha1Cert = mySt.findCertificateInStore(0, CertFindType.CERT_FIND_SHA1_HASH, digestValue, null);
                
                // if we found a cert then use it, if not then compute
                if ((sha1Cert != null) && (sha1Cert.getCertBytes() != null))
                {
                    cert = sha1Cert;
                    // load the containerName from the certificate.
                    loadContainerName(sha1Cert);
                    // return immediately
                    return;
                }
                if (sha1Cert != null)
                    sha1Cert.close();
            }
            
            // otherwise enumerate all cert contexts in the MY store, decode them and compare their fingerprints
            while ((cert = mySt.enumCertificatesInStore(cert)) != null)
            {
                // A certificate that fails to decode or hash is skipped and does not end the
                // search.
                try
                {
                    // The fingerprint is computed with algID's JCA name, so it is comparable only
                    // to a digest made with the same algorithm.
                    if (Arrays.equals(new X509Certificate(cert.getCertBytes()).getFingerprint(algID.getJCAAlgName()), digestValue))
                    {
                        // we have a positive match, then load and break out
                        loadContainerName(cert);
                        // Breaking leaves cert non-null, which the check below reads as a match.
                        break;
                    }
                }
                catch (Exception ex) { /* ignore */ }
            }
    
            // the enumeration ended without a match
            if (cert == null)
            {
                // The enumeration returns null once it is exhausted, so reaching here with null
                // means no certificate matched.
                throw new CapiException("There is no Certificate in CAPI with matching digestAlgID '" + algID + "' and value '" + Util.toASCIIString(Util.Base64Encode(digestValue)) + "'");
            }
        } finally {
        	// On a match, cert still holds the matched context and is closed here. The store is
        	// closed last.
        	if(cert != null)
        		cert.close();
        	
        	if(mySt != null)
        		mySt.close();
        }
    }
    
    /*
     * loads the containername using the certContext
     */
    private void loadContainerName(CertContext cert) throws CapiException
    {
        // When no key info is found, containerName stays null. With no subject set either,
        // acceptCertificate then rejects every certificate.
        CapiCertificateAndKeyInfo capiCertKeyInfo = CapiIdentities.getCertificateAndKeyInfo(cert);
        if (capiCertKeyInfo != null)
        {
            containerName = (CapiContainerName)capiCertKeyInfo.getContainerName();
        }
    }

    @Override
    public boolean acceptCertificate(CertContext certToMatch, CertStore certStore)
    {
        // A filter whose container lookup found nothing rejects every certificate instead of
        // accepting all of them.
        if ((subjectName == null) && (containerName==null))
        {
            CapiCredentialWriter.traceLog.trace("Could not determine if Certificate was acceptable because Subject Name and CapiContainer name were null!");
            return false;
        }
        
        // The subject DN takes precedence. When it is set, the container name is never consulted.
        if (subjectName != null ) 
        {
            try
            {
                // decode the certificate return false if the subject names mismatch
                X509Certificate x509Cert = new X509Certificate(certToMatch.getCertBytes());
                // The match relies on Principal.equals, so its DN comparison rules decide
                // equality.
                if (x509Cert.getSubjectDN().equals(subjectName))
                {
                    return true;
                }
                return false;
            }
            catch (CertificateException ex)
            {
                // A certificate that cannot be decoded counts as non-matching instead of failing
                // the search.
                CapiCredentialWriter.traceLog.trace("Could not decode certificate from CAPI: " + ex.getMessage());
                return false;
            }
        } 
        else if (containerName != null)
        {
            // get the keyprovinfo
            CryptKeyProvInfo keyProv = CapiIdentities.getKeyProvInfo(certToMatch);
            // A certificate without key provider info has no container and cannot match by
            // container name.
            if (keyProv == null)
            {
                return false;
            }
                
            // match the container name
            if (!containerName.matches(keyProv.getContainerName()))
            {
                // matches parses this raw container name with the same version dispatch
                // before comparing identities.
                return false;
            }
        }

        // In container mode, this is reached only after both container checks pass.
        return true;
    }
}
