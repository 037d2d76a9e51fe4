/*
 * Builds the certificate-and-key record for a keychain entry: it stores the certificate, copies
 * the chain to root and picks a container name. An explicit container name always wins. Otherwise
 * the name comes from the certificate's keychain properties, parsed first as a version 2 id, then
 * as version 1, and falls back to a name based on the subject DN.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeychainException;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

public class KeychainCertificateAndKeyInfo extends CertificateAndKeyInfo
{
    private KeychainCertProperties certProperties = null;

    /**
     * Delegates with a null container name, so the name is derived from the certificate.
     */
    public KeychainCertificateAndKeyInfo( final X509Certificate cert,final X509Certificate[] certChain)
    {
        this(cert, certChain, null);
    }

    public KeychainCertificateAndKeyInfo( final X509Certificate cert,final X509Certificate[] certChain,final ContainerName containerName)
    {
        m_certificate= cert;

        // A null chain leaves the chain list unset here. A non-null chain is copied element by
        // element into a fresh list, so later changes to the caller's array do not reach it.
        if( certChain != null)
        {
            m_chainToRoot = new ArrayList<X509Certificate>();
            for( int i=0; i<certChain.length; i++)
            {
                m_chainToRoot.add( certChain[i] );
            }
        }

        m_containerName = containerName;
        // Set before the keychain lookup so that a name exists even when the properties are
        // unavailable or hold no container id.
        if( containerName == null && m_certificate != null)
        {
           m_containerName = new FallbackContainerName( m_certificate.getSubjectDN().toString() );
        }

        if( null != m_certificate)
        {
            try
            {
                certProperties = new KeychainCertProperties( m_certificate );
                if( null != certProperties && containerName == null )
                {
                    String containerId = certProperties.getKeychainContainerName();
                    if(null != containerId && !containerId.isEmpty())
                    {
                        try
                        {
                            m_containerName = new KeychainContainerName.V2ContainerId( containerId);
                        }
                        catch( final ContainerNameException2 | NumberFormatException ex)
                        {
                            try
                            {
                                m_containerName = new KeychainContainerName.V1ContainerId( containerId);
                            }
                            catch( final ContainerNameException2 | NumberFormatException ex2)
                            {
                                m_containerName = new FallbackContainerName( m_certificate.getSubjectDN().toString() );
                            }
                        }
                    }
                }
            }
            catch( final KeychainException ex)
            {
                // Keychain properties unavailable; keep the current container name
            }
        }
    }
}
