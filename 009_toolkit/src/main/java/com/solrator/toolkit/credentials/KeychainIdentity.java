package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the identity of the user. An identity object can contain multiple
 * CertificateAndKeyInfos.
 */
public class KeychainIdentity extends Identity {

    List<KeychainCertificateAndKeyInfo> certificateAndKeyInfos;

    /**
     * Constructor for KeychainIdentity.
     *
     * @param info The KeychainCertificateAndKeyInfo that is to be associated
     * with the newly created Identity object
     */
    public KeychainIdentity(KeychainCertificateAndKeyInfo info) {

        // Insertion order is kept. The constructor's info therefore stays at index 0, which
        // getContainerName relies on.
        certificateAndKeyInfos = new LinkedList<KeychainCertificateAndKeyInfo>();
        certificateAndKeyInfos.add(info);
        m_idenityName = info.getCertificate().getSubjectDN();
        m_identityIssuer = info.getCertificate().getIssuerDN();
        // The identity is marked unverified when the first info has no chain to a root. Infos
        // added later never change this flag.
        if (info.getChainToRoot() == null) {
            m_unverifiedIdentity = true;
        }
    }

    /**
     * Add the given CertificateAndKeyInfo to the KeychainIdentity.
     *
     * @param info The KeychainCertificateAndKeyInfo to associate with this
     * KeychainIdentity.
     */
    protected void addCertificateAndKeyInfo(CertificateAndKeyInfo info) {

        // The flag stays true only if no stored certificate has a later notBefore than the new
        // one. With stored days 1 and 3, a new day 2 clears it, while a new day 3 keeps it because
        // of the tie.
        Iterator iter = certificateAndKeyInfos.iterator();
        boolean isOldestKey = true;
        Date notBefore = info.getCertificate().getNotBefore();
        while (iter.hasNext()) {
            CertificateAndKeyInfo theInfo = (CertificateAndKeyInfo) iter.next();

            if (theInfo instanceof KeychainCertificateAndKeyInfo) {

            }
            if (isOldestKey == true) {

                if (theInfo.getCertificate().getNotBefore().after(notBefore)) {
                    isOldestKey = false;
                }
            }
        }
        // The cast happens after the scan. A non-keychain info therefore throws ClassCastException
        // and leaves both the list and the name unchanged.
        certificateAndKeyInfos.add((KeychainCertificateAndKeyInfo) info);
        if (isOldestKey == true) {
            m_idenityName = info.getCertificate().getSubjectDN();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<KeychainCertificateAndKeyInfo> getCertificateAndKeyInfo() {
        // This is a read-only view, not a copy. Infos added later still show through it.
        return Collections.unmodifiableList(certificateAndKeyInfos);
    }

    /**
     * Retrieves an identifier for the container for the private keys and
     * certificates.
     *
     * @return The KeychainContainerName that identifies the Keychain container
     * in which this identity is stored
     */
    @Override
    public ContainerName getContainerName() {
        // Always the container of the info passed to the constructor.
        return certificateAndKeyInfos.get(0).getContainerName();
    }

    /**
     * Keychain identities report no format.
     *
     * @return null
     */
    public Identity.Format getFormat() {

        return null;
    }

}
