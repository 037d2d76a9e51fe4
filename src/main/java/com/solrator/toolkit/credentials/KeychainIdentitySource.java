package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * The engine behind KeychainCredentialReader: reads an identity kept in the keychain, a key entry
 * for each of its certificates with the keychain key that belongs to it, and its CA chain. The
 * keychain guards the keys itself, so the password plays no part in the read.
 */
final class KeychainIdentitySource extends AbstractCredentialReader {

    private final KeychainIdentity identity;

    KeychainIdentitySource(KeychainIdentity identity) {
        this.identity = identity;
    }

    @Override
    CredentialReaderType getType() {
        return CredentialReaderType.KEYCHAIN_READER;
    }

    @Override
    void loadWithPassword(User user, SecureStringBuffer password) throws UserFatalException {
        this.user = user;
        this.state = new CredentialState();
        try {
            for (KeychainCertificateAndKeyInfo info : identity.getCertificateAndKeyInfo()) {
                X509Certificate cert = info.getCertificate();
                state.addKeyEntry(new KeyEntry(KeychainPrivateKey.getInstance(cert), cert));
                List<X509Certificate> chain = info.getChainToRoot();
                if (chain != null && chain.size() > 1) {
                    state.setCaCertificate(chain.get(1));
                    state.setRootCertificate(chain.get(chain.size() - 1));
                }
            }
        } catch (KeychainException e) {
            throw new UserFatalException("The Digital Identity cannot be read from the keychain", e);
        }
    }
}
