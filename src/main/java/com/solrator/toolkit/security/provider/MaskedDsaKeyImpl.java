/*
 * Holds a DSA private key encoding only in masked form, XORed with ExtendedHasher output derived
 * from maskSeed. unmaskDsaKey recomputes that mask at the key's length, XORs it back and builds a
 * DSAPrivateKey. It wipes the mask, the hasher and the unmasked bytes in finally blocks. wipe
 * clears both stored arrays, after which the key can no longer be unmasked.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.dsa.DSAPrivateKey;

import java.security.InvalidKeyException;

final class MaskedDsaKeyImpl implements ConfinedKeyImpl {

    /**
     * The arrays are kept by reference, so wipe also zeroes the caller's arrays.
     */
    MaskedDsaKeyImpl(int keyLength, byte[] maskedKey, byte[] maskSeed) throws InvalidKeyException  {

	this.maskedKey = maskedKey;
        this.maskSeed = maskSeed;
        this.keyLength = keyLength; }

    DSAPrivateKey unmaskDsaKey() throws InvalidKeyException {

	ExtendedHasher hasher = new ExtendedHasher();
	byte[] unmaskedBytes = new byte[maskedKey.length];
        byte[] mask = null;	

	try {

	    hasher.setInput(maskSeed);

	    mask = hasher.getOutput(maskedKey.length, 1);

	    for(int i = 0; i < maskedKey.length; i++)
		unmaskedBytes[i] = (byte)((0xFF&mask[i])^(0xFF&maskedKey[i])); }

	finally {

	    hasher.wipe();            
	    hasher = null;
	    SecureUtils.wipe(mask);
	    mask = null; }
        
        try { 

	    return new DSAPrivateKey(unmaskedBytes); }
	catch(InvalidKeyException e) {

	    // Adds context to the decoding failure while keeping the original exception as the cause.
	    throw new InvalidKeyException(
		"The Entrust private key does not "
                +"represent a properly encoded "
                +"DSA private key: "+e.toString(), e); }
        finally {

	    SecureUtils.wipe(unmaskedBytes);
	    unmaskedBytes = null; }
    }

    public void wipe() {

	SecureUtils.wipe(maskedKey);
	maskedKey = null;
        SecureUtils.wipe(maskSeed);
        maskSeed = null;
    }

    public int getKeyLength() { return keyLength; }

    private byte maskedKey[];
    private byte maskSeed[];
    private int keyLength;
}
