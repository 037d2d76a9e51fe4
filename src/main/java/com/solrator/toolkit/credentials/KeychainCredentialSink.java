/*
 * Copies a credential into the keychain. setCredential keeps the credential's source, and write
 * then walks that source's key entries and imports each key with its certificate under the profile
 * name. It then adds the CA and root certificates as trusted, so setCredential must come before
 * write.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.keychain.KeychainKey;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The engine behind KeychainCredentialWriter: puts the keys of a Digital Identity with their
 * certificates into the keychain, under the profile's name as label, and its CA certificates as
 * trusted roots. Keys already kept in the keychain stay where they are.
 */
final class KeychainCredentialSink extends ProfileWriter {

    private final String profileName;
    private AbstractCredentialReader credential;

    KeychainCredentialSink(String profileName) {
        this.profileName = profileName;
        this.baseName = profileName;
    }

    @Override
    void setPasswords(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) {
        // the keychain guards the keys itself
    }

    @Override
    boolean canWrite() {
        return true;
    }

    @Override
    void setCredential(AbstractCredentialReader credential) {
        // Keeps the reader's source rather than the reader, so write works on the state of the
        // underlying credential.
        this.credential = credential.getSource();
    }

    @Override
    WriterType getWriterType() {
        return WriterType.CUSTOM_WRITER;
    }

    @Override
    void write(KeyEntry signingEntry, EntrustCertTypeSettings certTypeSettings, boolean logAuditEvent)
            throws UserFatalException {
        CredentialState state = credential.getStatus();
        try {
            for (KeyEntry entry : state.getKeyEntries()) {
                // Only a ConfinedPrivateKey that has a certificate is imported; entries with no
                // certificate or another kind of key are skipped.
                if (entry.getCertificate() == null || !(entry.getKey() instanceof ConfinedPrivateKey)) {
                    continue;
                }
                // The unscrambled PKCS#8 bytes are wiped in the finally block even when the key
                // factory or the import fails.
                byte[] encoded = unscrambleKey(entry.getKey());
                try {
                    String algorithm = entry.getKey().getAlgorithm();
                    PrivateKey key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
                    // The profile name becomes the keychain label, and the returned handle is
                    // closed at once because nothing else uses it.
                    KeychainKey stored = KeychainKey.importPrivateKeyAndCert(key, algorithm, entry.getCertificate(), null,
                            false, profileName, null);
                    stored.close();
                } finally {
                    SecureUtils.wipe(encoded);
                }
            }
            if (state.getCaCertificate() != null) {
                JniKeychain.addCertificate(state.getCaCertificate(), true);
            }
            // The root is added only when it differs from the CA certificate, so the same
            // certificate is not added twice.
            if (state.getRootCaCertificate() != null && !state.getRootCaCertificate().equals(state.getCaCertificate())) {
                JniKeychain.addCertificate(state.getRootCaCertificate(), true);
            }
        } catch (Exception e) {
            // Any failure, such as an unknown key algorithm or a keychain error, becomes a
            // UserFatalException, and keys imported before it stay in the keychain.
            throw new UserFatalException("The Digital Identity cannot be written to the keychain", e);
        }
    }
}
