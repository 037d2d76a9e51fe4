package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.KeychainKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * A <b>KeychainRsaPrivateKey</b> implements the <b>RSAPrivateKey</b> interface
 * {@code java.security.interfaces.RSAPrivateKey} to store the RSA private key data
 * obtained from the keychain. The private exponent is never exposed.
 *
 * @see java.security.interfaces.RSAPrivateKey
 */
public class KeychainRsaPrivateKey extends KeychainPrivateKey implements RSAPrivateKey {

    private static final long serialVersionUID = 1L;
    
    /**
     * Filled on the first getModulus call and reused after that.
     */
    private BigInteger modulus;

    /**
     * Creates a new KeychainRsaPrivateKey with an associated keychain private key.
     *
     * @param key The associated keychain private key
     * @throws KeychainException If a null keychain key is provided
     */
    public KeychainRsaPrivateKey(KeychainKey key) throws KeychainException {
        super(key);
    }
    
    /**
     * {@inheritDoc}.
     * The modulus is taken from the exported public key and cached.
     * @throws EntrustLogicError if the exported public key is not an RSA key
     */
    public BigInteger getModulus() {
        try {
            // Exports the public key only once. Later calls return the cached value without
            // touching the keychain.
            if (modulus == null) {
                modulus = ((RSAPublicKey) (keychainKey.exportPublicKey())).getModulus();
            }
        }  catch (ClassCastException cce) {
            throw new EntrustLogicError(cce);
        } catch (KeychainException ke) {
            throw new RuntimeException("Unable to extract the modulus from the Keychain RSA private key", ke);
        }

        return modulus;
    }

    /**
     * Return the key algorithm of this key.
     *
     * @return String containing "RSA"
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * {@inheritDoc}
     * @throws RuntimeException if an attempt is made to access private key material from the keychain
     */
    public BigInteger getPrivateExponent() {
       // The private exponent never leaves the keychain, so callers must use keychain-backed
       // operations.
       throw new RuntimeException("Caught attempt to access private key " +
                "material from a Keychain RSA private key");

    }
}
