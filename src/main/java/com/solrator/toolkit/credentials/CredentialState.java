package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * What a reader engine read from a credential store: the keys with their certificates, the CA
 * certificates, the options, the password history and the password the credential was opened
 * with. Writers write it back.
 */
final class CredentialState {

    private SecureStringBuffer password;
    private PasswordHistory passwordHistory;
    private final Options options = new Options();
    private final List<KeyEntry> keyEntries = new ArrayList<KeyEntry>();
    private X509Certificate caCertificate;
    private X509Certificate rootCertificate;
    private List<X509Certificate> intermediateCertificates;
    private Name x500Name;
    private boolean roaming;

    CredentialState() {
    }

    /**
     * A state opened with the password; its password history starts with it.
     */
    CredentialState(SecureStringBuffer password) {
        this.password = password;
        this.passwordHistory = new PasswordHistory(password);
    }

    SecureStringBuffer getPassword() { return password; }
    void setPassword(SecureStringBuffer password) { this.password = password; }

    PasswordHistory getPasswordHistory() { return passwordHistory; }
    void setPasswordHistory(PasswordHistory passwordHistory) { this.passwordHistory = passwordHistory; }

    Options getOptions() { return options; }

    List<KeyEntry> getKeyEntries() { return keyEntries; }

    void addKeyEntry(KeyEntry entry) { keyEntries.add(entry); }

    /**
     * The entry whose certificate has the issuer and serial number, or null.
     */
    KeyEntry findKeyEntry(Principal issuer, BigInteger serialNumber) {
        for (KeyEntry entry : keyEntries) {
            X509Certificate c = entry.getCertificate();
            if (c != null && c.getSerialNumber().equals(serialNumber) && c.getIssuerDN().equals(issuer)) {
                return entry;
            }
        }
        return null;
    }

    KeyEntry findEntryByName(Name issuer, BigInteger serialNumber) {
        return findKeyEntry(issuer, serialNumber);
    }

    List<KeyEntry> getEntries() { return keyEntries; }

    /**
     * The last signing entry, or null.
     */
    KeyEntry getSigningEntry() {
        for (int i = keyEntries.size() - 1; i >= 0; i--) {
            if (keyEntries.get(i).isSigning() && keyEntries.get(i).getCertificate() != null) {
                return keyEntries.get(i);
            }
        }
        return null;
    }

    /**
     * The last current decryption entry with a certificate, or null.
     */
    KeyEntry getDecryptionEntry() {
        for (int i = keyEntries.size() - 1; i >= 0; i--) {
            if (keyEntries.get(i).isDecryption() && keyEntries.get(i).getCertificate() != null) {
                return keyEntries.get(i);
            }
        }
        return null;
    }

    X509Certificate getCaCertificate() { return caCertificate; }
    void setCaCertificate(X509Certificate caCertificate) { this.caCertificate = caCertificate; }

    X509Certificate getRootCaCertificate() { return rootCertificate; }
    void setRootCertificate(X509Certificate rootCertificate) { this.rootCertificate = rootCertificate; }

    List<X509Certificate> getIntermediateCaCertificates() { return intermediateCertificates; }
    void setIntermediateCertificates(List<X509Certificate> certificates) { this.intermediateCertificates = certificates; }

    /**
     * The user's name: the one set, else the subject of the signing or decryption certificate.
     */
    Name getX500Name() {
        if (x500Name != null) {
            return x500Name;
        }
        KeyEntry entry = getSigningEntry() != null ? getSigningEntry() : getDecryptionEntry();
        return entry == null ? null : (Name) entry.getCertificate().getSubjectDN();
    }

    void setX500Name(Name name) { this.x500Name = name; }

    boolean isRoaming() { return roaming; }
    void setRoaming(boolean roaming) { this.roaming = roaming; }

    /**
     * Wipes the password and forgets the keys.
     */
    void clear() {
        if (password != null) {
            password.wipe();
        }
        password = null;
        keyEntries.clear();
    }

    /**
     * Key container names of version 2 are made of the certificate type and definition ids of the
     * keys; without them on every key, version 1 names are used.
     */
    boolean usesV1ContainerNames() {
        for (KeyEntry entry : keyEntries) {
            CertDefinitionInfo d = entry.getCertDefinition();
            if (d == null || d.getCertTypeId() == null || d.getCertDefnId() == null) {
                return true;
            }
        }
        return false;
    }
}
