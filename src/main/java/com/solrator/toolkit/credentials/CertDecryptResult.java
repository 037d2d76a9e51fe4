package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * What decrypting an EncryptedValue gives: a private key or a certificate, as asked for when the
 * result is made, and, when asked for, the symmetric key bits that decrypted it (the confirmation
 * of a client that decrypted its certificate is protected with them).
 */
final class CertDecryptResult {

    private final boolean expectsPrivateKey;
    private final boolean sharedSecretRequested;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private byte[] sharedSecret;

    CertDecryptResult(boolean expectsPrivateKey, boolean sharedSecretRequested) {
        this.expectsPrivateKey = expectsPrivateKey;
        this.sharedSecretRequested = sharedSecretRequested;
    }

    boolean expectsPrivateKey() {
        return expectsPrivateKey;
    }

    boolean isSharedSecretRequested() {
        return sharedSecretRequested;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    void setSharedSecret(byte[] sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    /** The key bits that decrypted the value, or null unless they were asked for. */
    byte[] getProtectionKeyBytes() {
        return sharedSecret;
    }
}
