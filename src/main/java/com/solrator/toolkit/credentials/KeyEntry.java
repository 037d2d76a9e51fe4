package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import iaik.utils.Util;

/**
 * One private key of a credential with its certificate (absent for a key kept only in the key
 * history), its key identifier and its definition (type, usage, state).
 */
final class KeyEntry {

    private EntrustPrivateKey key;
    private X509Certificate certificate;
    private String alias;
    private CertDefinitionInfo certDefinition;

    /**
     * A key with its certificate; usage and type follow the certificate's key usage: a key that
     * may decipher keys is for "Encryption", one that may sign is a "Verification" key.
     */
    KeyEntry(EntrustPrivateKey key, X509Certificate certificate) {
        this(key, computeKeyIdentifier(certificate), certificate, new CertDefinitionInfo());
        KeyUsage keyUsage = certificate.getKeyUsageExtension();
        if (keyUsage == null || keyUsage.isSet(KeyUsage.keyEncipherment) || keyUsage.isSet(KeyUsage.dataEncipherment)
                || keyUsage.isSet(KeyUsage.keyAgreement)) {
            certDefinition.setUsage("Encryption");
        }
        if (keyUsage == null || keyUsage.isSet(KeyUsage.digitalSignature) || keyUsage.isSet(KeyUsage.nonRepudiation)) {
            certDefinition.setType("Verification");
        }
    }

    /**
     * A key from the key history, known only by its key identifier.
     */
    KeyEntry(EntrustPrivateKey key, String keyIdentifier) {
        this(key, keyIdentifier, null, new CertDefinitionInfo());
    }

    KeyEntry(EntrustPrivateKey key, String alias, X509Certificate certificate, CertDefinitionInfo certDefinition) {
        this.key = key;
        this.certificate = certificate;
        this.alias = (alias == null && certificate != null) ? computeKeyIdentifier(certificate) : alias;
        this.certDefinition = certDefinition;
    }

    /**
     * The key identifier of a certificate's key: the SHA-1 hash of its public key encoding, as
     * hex.
     */
    static String computeKeyIdentifier(X509Certificate certificate) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Util.toString(sha1.digest(certificate.getPublicKey().getEncoded()), "");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("SHA-1 is required to identify keys: " + e);
        }
    }

    /**
     * The key usage a key is bound to: its certificate's, else the one its usage names, else none.
     */
    static KeyUsage keyUsageFor(X509Certificate certificate, CertDefinitionInfo certDefinition) {
        if (certificate != null) {
            return certificate.getKeyUsageExtension();
        }
        if (certDefinition != null && "Encryption".equals(certDefinition.getUsage())) {
            return new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
        }
        if (certDefinition != null && "Verification".equals(certDefinition.getType())) {
            return new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        }
        return null;
    }

    EntrustPrivateKey getKey() {
        return key;
    }

    EntrustPrivateKey getPrivateKey() {
        return key;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    String getAlias() {
        return alias;
    }

    String getKeyIdentifier() {
        return alias;
    }

    CertDefinitionInfo getCertDefinition() {
        return certDefinition;
    }

    /**
     * A signing key: one whose type is "Verification".
     */
    boolean isSigning() {
        return "Verification".equals(certDefinition.getType());
    }

    /**
     * A current decryption key: usage "Encryption" and not archived.
     */
    boolean isDecryption() {
        return "Encryption".equals(certDefinition.getUsage()) && !Boolean.TRUE.equals(certDefinition.getArchived());
    }

    /**
     * A copy of the entry: the same key and certificate, and a copy of its definition.
     */
    KeyEntry(KeyEntry other) {
        this(other.key, other.alias, other.certificate,
                other.certDefinition == null ? null : new CertDefinitionInfo(other.certDefinition));
    }

    void setCertDefinitionInfo(CertDefinitionInfo certDefinition) {
        this.certDefinition = certDefinition;
    }

    void setEncryptionCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    void setLabel(String label) {
        this.alias = label;
    }

    void setPrivateKey(EntrustPrivateKey key) {
        this.key = key;
    }

    /** Destroys the critical data of the key. */
    void clear() {
        if (key != null) {
            key.destroyCriticalData();
        }
    }
}
