package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Identity built from token certificates that share subject and issuer. Certificates are kept in
 * the order they were added.
 */
public class GenericIdentity extends Identity {
    List<GenericCertificateAndKeyInfo> certificateAndKeyInfos;

    /**
     * The first certificate fixes the issuer and the unverified flag. Later additions never change
     * either.
     */
    public GenericIdentity(GenericCertificateAndKeyInfo certAndKeyInfo) {
        if (certAndKeyInfo == null) {
            throw new IllegalArgumentException("certAndKeyInfo should not be null");
        }
        certificateAndKeyInfos = new LinkedList<GenericCertificateAndKeyInfo>();
        certificateAndKeyInfos.add(certAndKeyInfo);
        m_idenityName = certAndKeyInfo.getCertificate().getSubjectDN_2();
        m_identityIssuer = certAndKeyInfo.getCertificate().getIssuerDN_2();
        if (certAndKeyInfo.getChainToRoot() == null) {
            m_unverifiedIdentity = true;
        }
    }


    /**
     * Token identities have no container name, so callers must handle null.
     */
    public ContainerName getContainerName() {
        return null;
    }


    /**
     * Adds a PKCS11 CertificateAndKeyInfo to this identity. The identity name is taken from the added certificate unless an
     * existing certificate has a later not-before date.
     *
     * @param certAndKeyInfo
     */
    void addCertificateAndKeyInfo(CertificateAndKeyInfo certAndKeyInfo) {

        // The name is taken from the new certificate unless an existing one has a strictly later
        // notBefore; ties go to the new one. With existing 2020 and 2022 certificates, adding 2021
        // keeps the name, while adding 2022 or 2023 replaces it.
        boolean isNotBeforeEarliestDate = true;

        Iterator iterator = certificateAndKeyInfos.iterator();
        Date cert_not_before_date = certAndKeyInfo.getCertificate().getNotBefore();

        while (iterator.hasNext()) {
            GenericCertificateAndKeyInfo existingInfo = (GenericCertificateAndKeyInfo) iterator.next();

            // Once a later certificate is found, the rest are not compared.
            if (isNotBeforeEarliestDate == true) {
                Date certAndKeyInfo_not_before_date = existingInfo.getCertificate().getNotBefore();
                if (certAndKeyInfo_not_before_date.after(cert_not_before_date)) {
                    // an existing certificate has a later not-before date
                    isNotBeforeEarliestDate = false;
                }
            }
        }
        // Any other CertificateAndKeyInfo subtype fails this cast before the list changes.
        certificateAndKeyInfos.add((GenericCertificateAndKeyInfo) certAndKeyInfo);

        if (isNotBeforeEarliestDate == true) {
            m_idenityName = certAndKeyInfo.getCertificate().getSubjectDN_2();
        }
    }

    /**
     * Token identities report no format.
     */
    public Format getFormat() {
        return null;
    }

    /**
     * Returns a collection of the PKCS11 CertificateAndKeyInfo associated with identity. The user can access the certificate
     * using getCertificate on the CertificateAndKeyInfo object. Also see GenericCertificateFilter callback interface to filter
     * out certificates that should not be returned.
     *
     * @return an unmodifiable collection of CertificateAndKeyInfo associated with identity
     */
    public Collection<GenericCertificateAndKeyInfo> getCertificateAndKeyInfo() {

        List<GenericCertificateAndKeyInfo> certsKeys = certificateAndKeyInfos;
        // A read-only view of the live list, so certificates added later are visible to anyone
        // holding the returned collection.
        return Collections.unmodifiableList(certsKeys);
    }
}
