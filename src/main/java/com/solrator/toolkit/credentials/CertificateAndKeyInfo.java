package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * Holds a certificate with its chain to root, container name and store metadata. Fields are set by
 * subclasses or package code; any field never set reads as null.
 */
public class CertificateAndKeyInfo {
    protected X509Certificate m_certificate;

    protected List<X509Certificate> m_chainToRoot;

    protected ContainerName m_containerName;

    protected String m_friendlyName;

    protected Boolean m_archived;

    protected byte[] m_policyCert;

    protected Integer m_certPubPending;

    protected byte[] m_certDefinitionPolicyCert;

    protected EntrustEventIdentifier m_eventIdentifier;

    protected Byte m_eventIndicator;

    protected byte[] m_userRoleId;

    protected static String toMessageString(X509Certificate cert) {
        // Builds text for messages. cert must not be null, because the issuer DN, subject DN and
        // serial number are all read from it.
        return "Issuer DN: '" + cert.getIssuerDN() + "', Subject DN: '" + cert.getSubjectDN() + "', Serial Number: '"
               + cert.getSerialNumber() + "'";
    }

    public X509Certificate getCertificate() {
        return m_certificate;
    }

    public List<X509Certificate> getChainToRoot() {
        return m_chainToRoot;
    }

    public ContainerName getContainerName() {
        return m_containerName;
    }

    /**
     * <p>Convenience method which checks whether the certificate is archived or not.
     * 
     * @return true if the archived flag is set to {@link Boolean#TRUE}
     */
    public boolean isArchived() {
        // A null archived flag counts as not archived.
        return (getArchived() == Boolean.TRUE);
    }

    protected String getFriendlyName() {
        return m_friendlyName;
    }

    /**
     * <p>Indicates whether the certificate is archived or not.
     * 
     * @return Boolean indicating if the certificate is archived or not. 
     */
    Boolean getArchived() {
        return m_archived;
    }

    byte[] getPolicyCert() {
        return m_policyCert;
    }

    /**
     * <p>Certificate publication state.
     * 
     * @return Current publication state of the certificate
     */
    Integer getCertPubPending() {
        return m_certPubPending;
    }

    byte[] getCertDefinitionPolicyCert() {
        return m_certDefinitionPolicyCert;
    }

    protected EntrustEventIdentifier getEventIdentifier() {
        return m_eventIdentifier;
    }

    protected Byte getEventIndicator() {
        return m_eventIndicator;
    }

    byte[] getUserRoleId() {
        return m_userRoleId;
    }

    /**
     * Keeps the list reference as given; the list is not copied.
     */
    protected void setChainToRoot(List<X509Certificate> chainToRoot) {
        m_chainToRoot = chainToRoot;
    }

}
