package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeychainException;

import iaik.x509.X509Certificate;

import java.security.Principal;

/**
 * Used by the KeychainCredentialReader to filter the identities provided
 * by the reader.
 *
 */
public class KeychainIdentityCertFilter implements KeychainCertFilter {

    /**
     * Each constructor sets exactly one of these two fields and leaves the other null.
     */
    private Principal subjectDN;
    private ContainerName containerName;

    /**
     * A null cert throws NullPointerException here, before the Principal constructor's null check.
     */
    public KeychainIdentityCertFilter(X509Certificate cert) throws KeychainException {
        this(cert.getSubjectDN());
    }
    /**
     * Construct a Filter with the Subject Name.
     *
     * @param principal The Subject Name used to filter certificates.
     */
    public KeychainIdentityCertFilter(Principal principal) throws KeychainException {
        if (principal == null) {
            throw new KeychainException("The specified Subject DN may not be null");
        }
        this.subjectDN = principal;
    }

    /**
     * Construct a Filter with the Subject KeychainContainerName
     *
     * @param containerName The Keychain Container Name associated with this filter
     */
    public KeychainIdentityCertFilter(ContainerName containerName) throws KeychainException {
        if (containerName == null) {
            throw new KeychainException("The specified KeychainContainerName may not be null");
        }
        this.containerName = containerName;
    }

    /**
     * {@inheritDoc}
     */
    public boolean acceptCertificate(X509Certificate acert) {

        //If neither subject name filter nor KeychainContainerName filter were provided, then fire an error and return false
        if ((subjectDN == null) && (containerName == null)) {
            KeychainCredentialWriter.traceLog.trace("Could not determine if Certificate was acceptable " +
                    "because Subject Name and KeychainContainer " +
                    "name were null!");
            return false;

            //Otherwise, filter based on subject name if one was provided
        } else if (subjectDN != null) {
            // Matching is Principal equality of the certificate's subject against the stored DN.
            if (!acert.getSubjectDN().equals(subjectDN)) {
                return false;
            }
        }
        //Only a container name was given: the certificate is accepted
        else if (containerName != null) {
        }
        // With only a container name set, every certificate passes, because the name is never
        // compared with the certificate.
        return true;
    }
}
