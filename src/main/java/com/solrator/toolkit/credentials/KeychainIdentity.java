package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The {@code KeychainIdentity} represents a user identity held in the keychain.
 */

public class KeychainIdentity extends Identity
{
    /**
     * Creates a keychain user identity object from a certificate summary object.
     *
     * @param entry the certificate and key information of the identity
     */
    public KeychainIdentity( final KeychainCertificateAndKeyInfo entry)
    {
        certificateAndKeyInfos.add( entry);
        // The name and issuer come from the first entry's certificate. An entry without a chain to
        // a root marks the identity as unverified.
        m_idenityName = entry.getCertificate().getSubjectDN_2();
        m_identityIssuer = entry.getCertificate().getIssuerDN_2();
        if( entry.getChainToRoot() == null)
        {
            m_unverifiedIdentity = true;
        }
    }


    @Override
    protected void addCertificateAndKeyInfo( final CertificateAndKeyInfo info)
    {
        // The new certificate becomes the identity name only if no stored certificate has a later
        // notBefore. A tie also counts as latest.
        Iterator<KeychainCertificateAndKeyInfo> iter = certificateAndKeyInfos.iterator();
        boolean isEarliest = true;
        Date newCertDate = info.getCertificate().getNotBefore();
        while( iter.hasNext())
        {
            CertificateAndKeyInfo infoObj = iter.next();
            if( isEarliest)
            {
                if( infoObj.getCertificate().getNotBefore().after( newCertDate))
                {
                    isEarliest = false;
                }
            }
        }

        // Throws ClassCastException for anything other than a KeychainCertificateAndKeyInfo.
        certificateAndKeyInfos.add( (KeychainCertificateAndKeyInfo) info);

        if( isEarliest)
        {
            m_idenityName = info.getCertificate().getSubjectDN_2();
        }
    }


    @Override
    public Collection<KeychainCertificateAndKeyInfo> getCertificateAndKeyInfo()
    {
        return Collections.unmodifiableList( certificateAndKeyInfos);
    }

    @Override
    public ContainerName getContainerName()
    {
        // There may be more than one certificate present here; use the first one
        return certificateAndKeyInfos.get( 0).getContainerName();
    }

    @Override
    public Format getFormat()
    {
        return( null);
    }

    List<KeychainCertificateAndKeyInfo> certificateAndKeyInfos = new LinkedList<KeychainCertificateAndKeyInfo>();

}
