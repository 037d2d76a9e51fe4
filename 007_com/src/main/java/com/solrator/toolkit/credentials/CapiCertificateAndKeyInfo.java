package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * Instances of this class encapsulate the key material related to a single
 * certificate chain located in the Microsoft WinCrypt Store.  This material includes the user
 * certificate, its key provider and the chain up to the root CA certificate.
 *
 *
 */
public class CapiCertificateAndKeyInfo {
    /**
     * Fields are filled through package-private setters after the no-argument constructor. Until
     * set, the getters return null or false.
     */
    private boolean archived;
    private CapiContainerName containerName;
    private CryptKeyProvInfo keyProvInfo;
    private List chainToRoot;
    private X509Certificate certificate;

    void setArchived(boolean archived)
    {
        this.archived = archived;
    }

    void setKeyProvInfo(CryptKeyProvInfo keyProvInfo)
    {
        this.keyProvInfo = keyProvInfo;
        // The container name is derived again whenever the provider info is set, which keeps the
        // two consistent. keyProvInfo must be non-null here.
        this.containerName = CapiContainerName.getContainerName(keyProvInfo.getContainerName());
    }

    void setChainToRoot(List chainToRoot)
    {
        this.chainToRoot = chainToRoot;
    }

    void setCertificate(X509Certificate certificate)
    {
        this.certificate = certificate;
    }
    
    /**
     * This method returns a value indicating whether the certificate was archived or not.
     */
    
    
    public boolean isArchived()
    {
        return this.archived;
    }

    /**
     * This method returns the container name of the CSP key container with
     * which the certificate has an association.
     */
    
    
    public CapiContainerName getContainerName()
    {
        return this.containerName;
    }

    /**
     * This method returns a key provider info object that can be used to access the CSP key
     * container that is associated with the certificate.
     */
    
    
    public CryptKeyProvInfo getKeyProvInfo()
    {
        return this.keyProvInfo;
    }

    /**
     * This method returns the list of certificates from the current certificate
     * up to the root CA certificate.
     */
    
    public List getChainToRoot()
    {
        // Returns the stored list itself, so changes to it affect this object.
        return this.chainToRoot;
    }

    /**
     * This method returns the user certificate that this object represents.
     */
    
    
    public X509Certificate getCertificate()
    {
        return this.certificate;
    }

    CapiCertificateAndKeyInfo()
    {
    }
}
