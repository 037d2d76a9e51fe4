/*
 * Represents a private key whose material is held masked and never handed out. Each constructor
 * builds a MaskedPrivateKey, then bindImpl attaches an algorithm-specific ConfinedKeyImpl holding
 * the masked part and its random mask. Key-material accessors and Java serialization throw. Size,
 * algorithm and signing-flag accessors run the SecurityEngine check before reading keyState.
 * wipeKeyMaterial clears both the state and the impl.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.ConfinedEcKey;
import com.solrator.toolkit.security.crypto.rsa.ConfinedRsaKey;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;

final public class ConfinedKey implements java.security.PrivateKey, RSAPrivateKey, KeyWithConfinedImpl, KeyWithLength {
	private ConfinedKeyImpl keyImpl;

	/**
	 * Key type codes are passed unchanged as keyType into MaskedPrivateKey.
	 */
	public final static int KeyTypeUnspecified = 0;
	public final static int KeyTypeRSA = 1;
	public final static int KeyTypeDSA = 2;
	public final static int KeyTypeECDSA = 3;

	private MaskedPrivateKey keyState = null;

	/**
	 * Builds the masked state from an encrypted blob; an InvalidKeyException from bindImpl reaches
	 * the caller.
	 */
	public ConfinedKey(int keyType, byte[] encryptedBlob, boolean signingKey, boolean keyDecipherment, X509Certificate associatedCert)
			throws InvalidKeyException {
	    
	        this.keyState = new MaskedPrivateKey(keyType,encryptedBlob,signingKey,keyDecipherment,associatedCert);
                bindImpl(keyState);
	}

    /**
     * Wraps another key's keyMaterial. bindImpl's InvalidKeyException is rethrown unchecked, so
     * this constructor declares no checked exception.
     */
    public ConfinedKey(EntrustPrivateKey theRealKey)
    {

        this.keyState = new MaskedPrivateKey(theRealKey.keyMaterial);

        try {
            bindImpl(keyState);
        }
        catch(InvalidKeyException ike)
        {
            throw new RuntimeException("Logic Error: "+ike.toString(),ike);
        }
    }

    /**
     * Matches the algorithm name ignoring case: "RSA", "EC" or "ECDSA", and "DSA". Any other name
     * leaves keyImpl null, so getConfinedKeyImpl then returns null. The parameter and
     * this.keyState are the same object at both call sites.
     */
    private void bindImpl(MaskedPrivateKey keyState) throws InvalidKeyException {
        if(keyState.getAlgorithm().equalsIgnoreCase("RSA")) {
            keyImpl = new ConfinedRsaKey(this.keyState.maskedKeyPart,this.keyState.randomMask);
        } else if((keyState.getAlgorithm().equalsIgnoreCase("EC")) ||
                (this.keyState.getAlgorithm().equalsIgnoreCase("ECDSA"))) {
            keyImpl = new ConfinedEcKey(keyState.getKeySize(),this.keyState.maskedKeyPart,this.keyState.randomMask);
        } else if(keyState.getAlgorithm().equalsIgnoreCase("DSA")) {
            keyImpl = new MaskedDsaKeyImpl(keyState.getKeySize(),this.keyState.maskedKeyPart,this.keyState.randomMask);
        }

    }
    
	/**
	 * The RSAPrivateKey accessors always throw, so neither the exponent nor the modulus can be
	 * read from this object.
	 */
	final public BigInteger getPrivateExponent() {
            throw new RuntimeException("Caught an attempt to access private key material.");

	}

	final public BigInteger getModulus() {
            throw new RuntimeException("Caught an attempt to access key material in a confined key.");
	}

	final public byte[] getEncoded() {
	    SecurityEngine.assertCryptoOperationsAllowed();
	    throw new RuntimeException("Caught attempt to access private key material.");
	}

	/**
	 * Per the Key contract, a null format means the key offers no encoding.
	 */
	public synchronized String getFormat() {
	    SecurityEngine.assertCryptoOperationsAllowed();
	    return null;
	}

	public int getKeyLength() {
	    SecurityEngine.assertCryptoOperationsAllowed();
	    return keyState.getKeySize();
	}

    public synchronized String getAlgorithm() {
	SecurityEngine.assertCryptoOperationsAllowed();

	return keyState.getAlgorithm();
    }

    /**
     * After wiping, keyImpl is set to null, so later getConfinedKeyImpl calls return null.
     */
    final void wipeKeyMaterial() {
	keyState.wipe();
	if(keyImpl != null) {
	    keyImpl.wipe();
	    keyImpl = null;
	}
    }

    final boolean isSigningKey() {
	SecurityEngine.assertCryptoOperationsAllowed();
	
	return keyState.isSigningKey();
    }

     /**
      * Both serialization hooks always throw, so the key can be neither written to nor restored
      * from an object stream.
      */
     private void writeObject(ObjectOutputStream out)
     throws IOException {
    	 // you can't serialize confined keys
         throw new IOException("Caught attempt to serialize private key material.");
     }

     private void readObject(ObjectInputStream in)
     throws IOException {
    	 // you can't deserialize confined keys
         throw new IOException("Caught attempt to deserialize private key material.");
     }

     public ConfinedKeyImpl getConfinedKeyImpl() {
	 return keyImpl;
     }

    
}
