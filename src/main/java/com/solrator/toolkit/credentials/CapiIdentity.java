package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a complete Digital Identity including the public/private key pairs and certificate chain
 * existing in Crypto API store of Microsoft Windows.
 *
 */
public class CapiIdentity extends Identity {

    /**
     * The list is never empty after construction. The constructor adds the first entry, and
     * getContainerName reads element 0.
     */
    List<CapiCertificateAndKeyInfo> certificateAndKeyInfos = new LinkedList<CapiCertificateAndKeyInfo>();

    /**
     * Constructs a new Identity using the data specified in the given CapiCertificateAndKeyInfo instance.
     * The reference to the CertificateAndKeyInfo instance is adopted directly by this instance so
     * the caller should not modify the CertificateAndKeyInfo instance once it's been adopted by this instance.
     * @param certificateAndKeyInfo The underlying certificate and key info 
     */
    CapiIdentity(CapiCertificateAndKeyInfo certificateAndKeyInfo){
        certificateAndKeyInfos.add(certificateAndKeyInfo);
        
        // The name starts as this certificate's subject DN. addCertificateAndKeyInfo replaces it
        // when a certificate that is not older is added.
        m_idenityName = certificateAndKeyInfo.getCertificate().getSubjectDN_2();
        m_identityIssuer = certificateAndKeyInfo.getCertificate().getIssuerDN_2();
        if (certificateAndKeyInfo.getChainToRoot() == null)
        {
            // A missing chain to a root marks the identity unverified. Later additions never reset
            // this flag.
            m_unverifiedIdentity = true;
        }
    }
    
    /*
     * The certificate and key info is added as a new element in the certificateAndKeyInfos list unless an element
     * with the same key container is already present. If no cert in the list is newer than the new cert then the
     * name of the identity is set to the subject DN of the new cert.
     */
    protected void addCertificateAndKeyInfo(CertificateAndKeyInfo certAndKeyInfo)
    {
        Iterator<CapiCertificateAndKeyInfo> itr = certificateAndKeyInfos.iterator();
        boolean foundNewestCerts = true;
        Date newCertDate = certAndKeyInfo.getCertificate().getNotBefore();
        while (itr.hasNext())
        {
            CapiCertificateAndKeyInfo capiCertAndKeyInfo = itr.next();
            
            /*
             * Ensure that entries sharing the same key container are not grouped twice in the same Identity.
             */
            CertificateAndKeyInfo thisCapiInfo = (CertificateAndKeyInfo)capiCertAndKeyInfo;
            // An entry with the same key container name is dropped, and the list and the name stay
            // unchanged.
            if (thisCapiInfo instanceof CapiCertificateAndKeyInfo
                    && ((CapiCertificateAndKeyInfo)thisCapiInfo).getKeyProvInfo().getContainerName()
                            .equals(((CapiCertificateAndKeyInfo)certAndKeyInfo).getKeyProvInfo().getContainerName()))
            {
                return;
            }
                
            // no need to check subsequent certs. If we have a newer cert then that is good enough
            if (foundNewestCerts == true)
            {
                Date existingCertDate = thisCapiInfo.getCertificate().getNotBefore();
                // Only a strictly later notBefore counts as newer. On equal dates the added
                // certificate still supplies the identity name.
                if (existingCertDate.after(newCertDate))
                {
                    foundNewestCerts = false;
                }
            }
        }
        
        // The entry is appended only after the whole list has been checked for a duplicate
        // container.
        certificateAndKeyInfos.add((CapiCertificateAndKeyInfo)certAndKeyInfo);
        if (foundNewestCerts)
        {
            m_idenityName = certAndKeyInfo.getCertificate().getSubjectDN_2();
        }
    }
    
    /**
     * The collection of CertificateAndKeyInfo instances associated with this
     * Digital Identity.
     *   
     * @return An unmodifiable collection of the CertificateAndKeyInfo instances associated with this
     * Digital Identity.
     */
    public Collection<CapiCertificateAndKeyInfo> getCertificateAndKeyInfo()
    {
        // This is a read-only view over the live list, so entries added later appear through it.
        return Collections.unmodifiableList(certificateAndKeyInfos);
    }

    /**
     * @return The CAPI container name for this associated identity
     */
    @Override
    public CapiContainerName getContainerName()
    {
        // Element 0 is always the constructor's entry, so that entry alone decides the container
        // name and the format.
        return certificateAndKeyInfos.get(0).getContainerName();
    }
    
    /**
     * Returns the format of the identity. It is derived from the container name format. 
     */
    public Format getFormat()
    {
        return getContainerName().getIdentityFormat();
    }
}
