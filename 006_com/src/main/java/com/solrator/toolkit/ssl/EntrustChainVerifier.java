package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.x509.X509Certificate;

/**
 *<p>
 *EntrustChainVerifier extends the IAIK Toolkit ChainVerifier 
 *class to allow direct configuration of a CertVerifier 
 *implementation.
 *</p>
 *<p>
 *The methods <i>removeTrustedCertificate</i> and 
 *<i>clearTrustedCertificates</i> have no effect. Trusted certificate 
 *operations should be done using the CertVerifier instance set in the 
 *constructor.
 *</p>
 */
public class EntrustChainVerifier extends ChainVerifier
{
    /**
     *<p>
     *Constructor for EntrustChainVerifier that is passed the Entrust 
     *User object instance.
     *</p>
     *
     * @param user the Entrust User instance
     * 
     * @exception UserNotLoggedInException if the the user is not logged in
     */
    public EntrustChainVerifier(User user)
        throws UserNotLoggedInException
    {
        // Throws UserNotLoggedInException when the user is not logged in.
        super(user);
    }

    /**
     *<p>
     *Constructor for EntrustChainVerifier that is passed a CertVerifier 
     *implementation.
     *</p>
     *<p>
     *Use this method when directly configuring a CertVerifier 
     *implementation.
     *</p>
     *
     * @param verifier verifier to be used
     * @param trustAnchor not used
     */
    public EntrustChainVerifier(CertVerifier verifier, X509Certificate trustAnchor)
    {
        // trustAnchor is ignored. All trust decisions come from the given CertVerifier, which is
        // why the trusted-certificate methods below do nothing.
        super(verifier);
    }

    /**
     *<p>
     *This method has no effect.
     *</p>
     *<p>
     * Use the CertVerifier instance set at construction.
     *</p>
     *
     * @param cert certificate to be removed
     */
    public void removeTrustedCertificate(java.security.cert.X509Certificate cert)
    {
        // use CertVerifier instance set at construction.
    }

    /**
     *<p>
     *This method has no effect.
     *</p>
     *<p>
     * Use the CertVerifier instance set at construction.
     *</p>
     */
    public void clearTrustedCertificates()
    {
        // use CertVerifier instance set at construction.
    }
}
