package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.keychain.KeychainKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.security.KeyException;

/**
 * <em>KeychainPrivateKey</em> is an internal representation of a private key
 * held within the Keychain. The private key material itself is not exposed.
 *
 * @see KeychainCredentialReader
 * @see KeychainIdentity
 * @see Identity
 * @see KeychainCertificateAndKeyInfo
 */
public abstract class KeychainPrivateKey implements EntrustPrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so after deserialization this is null. destroyCriticalData checks for that.
     */
    transient KeychainKey keychainKey;

    final static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance
            ("com.solrator.toolkit.credentials.KeychainPrivateKey", "KeychainPrivateKey");

    /**
     * Creates a new KeychainPrivateKey with an associated keychain private key.
     *
     * @param keychainKey The private key that is stored in a keychain
     * @throws KeychainException If the key associated with the key pair is null
     */
    public KeychainPrivateKey(KeychainKey keychainKey) throws KeychainException {

        if (keychainKey == null) {
            throw new KeychainException("The KeychainPrivasteKey cannot be null");
        }

            this.keychainKey = keychainKey;
    }
    /**
     * Creates the private key type matching the algorithm of the given
     * keychain key.
     */
    public static KeychainPrivateKey getInstance(KeychainKey keychainKey) throws KeychainException  {
        String keychainAlg = keychainKey.getAlgorithmName();
        if (keychainAlg == null) {
            throw new KeychainException("The given Keychain key has key algorithm " +
                    keychainAlg + " which has no associated private key type");
        } else  {
            traceLog.trace("SigAlg for cert is: " + keychainAlg, TraceLevel.FINEST);
            // These are substring tests, and RSA is tested first. Any name containing "RSA"
            // becomes an RSA key even if it also contains "EC", while a name such as "ECDSA"
            // becomes EC.
            if (keychainAlg.contains("RSA")) {
                traceLog.trace("Returning KeychainRsaPrivateKey", TraceLevel.FINEST);
                return new KeychainRsaPrivateKey(keychainKey);
            } else if (keychainAlg.contains("EC")) {
                traceLog.trace("Returning KeychainEcPrivateKey", TraceLevel.FINEST);
                return new KeychainEcPrivateKey(keychainKey);
            }  else  {
                throw new KeychainException("The given Keychain key has key algorithm " +
                    keychainAlg + " which has no associated private key type");
            }
        }
    }

    public static KeychainPrivateKey getInstance(X509Certificate cert) throws KeychainException  {
        if (cert != null) {
            // The private key is looked up through the certificate and then dispatched on its
            // algorithm as above.
            return KeychainPrivateKey.getInstance(JniKeychain.getPrivateKeyChainKey(cert));
        } else {
            throw new KeychainException ("The keychainPrivateKey could not be returned because the associated certificate was null");
        }
    }

    public KeychainKey getKeychainKey() {
        return this.keychainKey;
    }
    /**
     * {@inheritDoc}
     */
    public void destroyCriticalData() {
        // Skips close when no key is held, as after deserialization.
        if (keychainKey != null) {
            keychainKey.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void delete() throws KeyException {
    }

    /**
     * {@inheritDoc}
     *
     * @return null, not used at present
     */
    public String getFormat() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @return null, not used at present
     */
    public byte[] getEncoded() {
        // The key material cannot be exported, so callers expecting an encoding receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @return "KeyChainPrivateKey"
     */
    public String getType() {
        return "KeyChainPrivateKey";
    }
    
    abstract public String getAlgorithm();
}
