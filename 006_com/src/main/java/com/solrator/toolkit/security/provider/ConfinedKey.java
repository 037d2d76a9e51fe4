/*
 * Private key wrapper that keeps its key material inside a ConfinedKeyData object and never hands
 * it out. The exponent, modulus and encoding getters throw, and Java serialization is refused in
 * both directions. Package code signs digests and decrypts through the key; each call first
 * asserts that crypto operations are allowed and then delegates to the key data. For RSA keys a
 * ConfinedRsaKey view is built from the same data and returned by getConfinedKeyImpl, and wipeKey
 * clears both the data and the view.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.rsa.ConfinedRsaKey;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;


public final class ConfinedKey
	implements java.security.PrivateKey, 
			   RSAPrivateKey, 
			   KeyWithConfinedImpl {

    /**
     * Type codes passed to the first constructor and forwarded unchanged to ConfinedKeyData.
     */
    public static final int KeyTypeUnspecified = 0;
    public static final int KeyTypeRSA = 1;
    public static final int KeyTypeDSA = 2;
    public static final int KeyTypeECDSA = 3;

    private ConfinedKeyData keyData = null;
    /**
     * Set only for RSA keys and reset to null by wipeKey, so callers of getConfinedKeyImpl must
     * handle null.
     */
    private ConfinedKeyImpl confinedImpl;

    public ConfinedKey( int keyType, byte[] encryptedKeyData,
                        boolean isSigningKey, boolean isDecryptionKey,
                        X509Certificate certChain ) 
    	throws InvalidKeyException {

        keyData = new ConfinedKeyData( keyType,
                                       encryptedKeyData,
                                       isSigningKey,
                                       isDecryptionKey,
                                       certChain );
    	// The algorithm is read back from the constructed key data, so any non-RSA type leaves
    	// confinedImpl null.
    	if( keyData.getAlgorithm().equalsIgnoreCase("RSA") ) {
            confinedImpl = new ConfinedRsaKey(keyData.rsaKeyData, keyData.rsaKeyInfo);
        }
    }
    
    public ConfinedKey(EntrustPrivateKey pk) {
        // Builds new key data from the source key's data. This constructor declares no checked
        // exceptions, so a failure to build the RSA view is rethrown as an unchecked error.
        keyData = new ConfinedKeyData( pk.keyData );
        
        if( keyData.getAlgorithm().equalsIgnoreCase("RSA") ) {
            try {
                confinedImpl = new ConfinedRsaKey(keyData.rsaKeyData, keyData.rsaKeyInfo);
			}
            catch (InvalidKeyException e) {
            	throw new RuntimeException("Logic Error: " + e.toString());
			}
        }
    }

    public final BigInteger getPrivateExponent() {
        throw new RuntimeException(
            "Caught an attempt to access private key material.");
    }

    public final BigInteger getModulus() {
        throw new RuntimeException(
                "Caught an attempt to access key material in a confined key.");
    }

    public final byte[] getEncoded() {

        // The assertion runs first, so when crypto is disallowed the caller sees that failure
        // rather than the access error.
        SecurityEngine.assertCryptoOperationsAllowed();
        
        throw new RuntimeException(
            "Caught attempt to access private key material.");
    }

    public synchronized String getFormat() {

        SecurityEngine.assertCryptoOperationsAllowed();

        // Returns null because the key never offers an encoded form.
        return null;

    }

    public synchronized String getAlgorithm() {

        SecurityEngine.assertCryptoOperationsAllowed();
        
        return keyData.getAlgorithm();
    }
    
    final synchronized BigInteger[] signDigest( byte[] clearTextDigest )
    	throws InvalidKeyException {

        SecurityEngine.assertCryptoOperationsAllowed();

        return keyData.signDigest( clearTextDigest );
    }

    final synchronized byte[] decrypt(byte[] data) throws InvalidKeyException {

        SecurityEngine.assertCryptoOperationsAllowed();
        
         return keyData.decrypt( data );
    }

    /**
     * Wipes the key data first, then the RSA view. The view is then dropped, so a later
     * getConfinedKeyImpl returns null.
     */
    final void wipeKey() {
        keyData.wipe();
     	if( confinedImpl != null) {
     	    confinedImpl.wipe();
     	    confinedImpl = null;
     	}
    }


    final boolean isSigningKey() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return keyData.isSigningKey();
    }

    final boolean isDecryptionKey() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return keyData.isDecryptionKey();
    }

    /**
     * These serialization hooks always throw, which blocks both writing the key to a stream and
     * reading it back.
     */
    private  void writeObject (ObjectOutputStream os) throws IOException {
    	throw new IOException("Caught attempt to serialize private key material.");
    }

    private void readObject( ObjectInputStream is ) throws IOException {
        throw new IOException("Caught attempt to deserialize private key material.");
    }

    public ConfinedKeyImpl getConfinedKeyImpl() {
        return confinedImpl;
    }
}
