package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.KeychainKey;
import com.solrator.toolkit.tracing.TraceLevel;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * A <b>KeychainEcPrivateKey</b> implements the <b>ECPrivateKey</b> interface
 * {@code java.security.interfaces.ECPrivateKey} to store the Elliptic Curve private key data
 * obtained from the keychain.
 *
 * @see java.security.interfaces.ECPrivateKey
 */
public class KeychainEcPrivateKey extends KeychainPrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new KeychainEcPrivateKey with an associated keychain private key.
     *
     * @param key - The associated keychain private key
     * @throws KeychainException - If the key associated with the key pair is null
     */
    public KeychainEcPrivateKey(KeychainKey key) throws KeychainException {
        super(key);
    }

    /**
     *
     * {@inheritDoc}
     */
    public ECParameterSpec getParams() {
        // Returns null instead of throwing, both when the keychain fails and when its parameters
        // are not EC. Both cases are traced only at FINEST, so callers must check for null.
        try {
            AlgorithmParameterSpec params = keychainKey.getParams();
            if (params instanceof ECParameterSpec) {
                return (ECParameterSpec) params;
            }
        } catch (KeychainException kce) {
            traceLog.trace("Could not retrieve parameters from this KeychainEcPrivateKey: " + kce.getMessage(),
                    TraceLevel.FINEST);
        }
        traceLog.trace("Could not retrieve an ECParameterSpec from this KeychainEcPrivateKey: ", TraceLevel.FINEST);
        return null;
    }

    /**
     *
     * {@inheritDoc}
     * @throws SecurityException
     */
    @Override
    public BigInteger getS() {
        // The private value stays in the keychain. Callers needing S get a SecurityException and
        // must use keychain-backed operations instead.
        throw new SecurityException("Caught attempt to access private key " +
                "material from a Mac Keychain based EC private key");
    }

    /**
     * {@inheritDoc}
     *
     * @return 0, not used at present
     */
    public int getKeyLength() {
        // 0 is a fixed value and is not the curve size, so callers must not derive key strength
        // from it.
        return 0;
    }

    /**
     * Return the key algorithm of this key.
     *
     * @return a String with the value "EC"
     */
    public String getAlgorithm() {
        return "EC";
    }

}
