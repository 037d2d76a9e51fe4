package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * This abstract class implements HMAC as specified in RFC 2104.
 *
 **/
public abstract class HMac extends MacSpi
{

    private MessageDigest digest;
    private int blockSize;
    private byte[] padBuffer;

    /**
     * A HMac is constructed using an underlying MessageDigest
     *
     * @param algId Algorithm ID to use for underlying message digest
     * @param blockSize block size of the underlying message digest in bytes
     */
    HMac(AlgorithmID algId, int blockSize)
    { 

        this.blockSize = blockSize;
        // The first blockSize bytes hold the inner pad (key XOR 0x36) and the second blockSize
        // bytes hold the outer pad (key XOR 0x5c).
        padBuffer = new byte[blockSize << 1];

        try {
            // A missing digest becomes an unchecked SecurityException.
            digest = algId.getMessageDigestInstance();
        } catch(NoSuchAlgorithmException nsae) {
            throw new SecurityException("This HMac algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"+algId+"' message digest algorithm: " + nsae.toString());
        }

    }


    /**
     *
     * @param key the <code>Key</code> being used to MAC the data with.
     * @param aps the <code>AlgorithmParameterSpec</code> to use with
     *        this <code>MacSpi</code>.
     */
    @Override
    protected final void engineInit(Key key,
                                    AlgorithmParameterSpec aps)
    throws InvalidKeyException
    {
        if (key == null)
            throw new InvalidKeyException("The key cannot be null");
        // Only raw key bytes can be XORed into the pads. aps is ignored.
        if (!"RAW".equalsIgnoreCase(key.getFormat()))
            throw new InvalidKeyException("Only keys that exist in 'RAW' format are supported");

        // key digest code as follows
        // encoded shared secret to a byte[]
        // apply appropriate padding to byte[] to make it block size (64 bytes for MD5)
        // then make ipad and opad as detailed in RFC2104)

        byte[] sKeyData = key.getEncoded();
        int keyLen = sKeyData.length;

        // RFC2104 explicitly states:
        //     Applications that use keys longer than B bytes will first hash the key
        if (keyLen > blockSize) {
            digest.reset();
            // A 100-byte key used with SHA-1, for example, becomes its 20-byte digest.
            sKeyData = digest.digest(sKeyData);
            keyLen = sKeyData.length; //should still be <= blockSize
        }

        int idx=0;
        for(;idx < keyLen;idx++) {
            padBuffer[idx] = (byte)(sKeyData[idx] ^ 0x36);
            padBuffer[idx+blockSize] = (byte)(sKeyData[idx] ^ 0x5c);
        }

        // Short keys are zero-padded, so the remaining pad bytes are just 0x36 and 0x5c. A 20-byte
        // key with a 64-byte block leaves bytes 20..63 of each half constant.
        for(;idx < blockSize;idx++) {
            padBuffer[idx] = (byte)(0x36);
            padBuffer[idx+blockSize] = (byte)(0x5c);
        }


        //prepare code    H(kpad1,....      as detailed in RFC2104
        digest.reset();
        // The digest is primed with the inner pad, and every message is hashed after it.
        digest.update(padBuffer,0,blockSize);
    }


    /**
     *
     * @return a <code>byte[]<code> containing the mac'd data.
     */
    @Override
    protected final byte[] engineDoFinal()
    {
        // Computes the inner hash H(ipad || message). digest() also resets, so the outer hash
        // starts fresh.
        byte[] digestRes = digest.digest();
        try {
            // outer pad
            digest.update(padBuffer,blockSize,blockSize);  
            // kpad2 +  H(kpad1,
            return digest.digest(digestRes);
        } finally {
            // prepare for next MAC
            SecureUtils.wipe(digestRes);
            digestRes = null;
            // Re-primes with the inner pad, so the next message can start without engineReset.
            digest.update(padBuffer,0,blockSize);  
        }
    }


    /**
     *
     * @param bytes the byte array of data to use for mac'ing
     * @param off the offset into bytes
     * @param len the length of data that will be mac'd
     */
    @Override
    protected final void engineUpdate(byte[] bytes, int off, int len)
    {
	digest.update( bytes, off, len );
    }

    /**
     * This method updates just one byte of data to mac'd.
     *
     * @param b the byte to include in the mac'ing.
     */
    @Override
    protected final void engineUpdate(byte b)
    {
        digest.update(b);
    }


    /**
     * This method resets the <code>HMac</code>.
     */
    @Override
    protected final void engineReset()
    {
        digest.reset();
        digest.update(padBuffer,0,blockSize);
    }

    /**
     * This method returns the message authentication code length.
     *
     * @return int the length the message authentication code.
     */
    @Override
    protected final int  engineGetMacLength()
    {
        // The full digest length with no truncation, e.g. 20 bytes for SHA-1.
        return digest.getDigestLength();
    }


    @Override
    protected void finalize() {
        // The pads are derived from the key, so they are wiped when the object is collected.
        SecureUtils.wipe(padBuffer);
	padBuffer = null;
    }

}
