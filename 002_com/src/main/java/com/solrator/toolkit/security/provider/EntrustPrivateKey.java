/*
 * Wraps a masked private key and pairs it with a confined key implementation chosen from the key's
 * algorithm. The constructor builds a MaskedPrivateKey from the masked bytes and certificate, then
 * reads its algorithm to create an RSA, EC or DSA confined key from the same masked part and
 * random mask. Callers reach the material only through getProtected, which returns the
 * concatenated masked parts, or through getConfinedKeyImpl, while getEncoded always throws.
 * destroyCriticalData wipes both holders, and most accessors first call
 * SecurityEngine.assertCryptoOperationsAllowed.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.ConfinedEcKey;
import com.solrator.toolkit.security.crypto.rsa.ConfinedRsaKey;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;

public final class EntrustPrivateKey implements PrivateKey, KeyWithConfinedImpl
{
    // ************************************************************
    //
    // Attributes
    //
    // ************************************************************

    transient MaskedPrivateKey         keyMaterial = null;

    /**
     * Null when the algorithm is none of RSA, EC, ECDSA or DSA, and again after
     * destroyCriticalData; it is transient like keyMaterial, so Java serialization leaves both
     * out.
     */
    private transient ConfinedKeyImpl confinedKey;

    // ************************************************************
    //
    // Methods
    //
    // ************************************************************

    public EntrustPrivateKey(int left_pad, byte[] masked_private, boolean pad_flag, boolean rand_flag,
            X509Certificate certificate) throws InvalidKeyException
    {

        keyMaterial = new MaskedPrivateKey(left_pad, masked_private, pad_flag, rand_flag, certificate);

        // create the confined key impl for the key type, passing the masked
        // key part and the random mask

        if (keyMaterial.getAlgorithm().equalsIgnoreCase("RSA"))
        {
            // Names are compared case-insensitively, so "rsa" also selects this branch; RSA needs
            // no key size, unlike the EC and DSA branches below.
            confinedKey = new ConfinedRsaKey(keyMaterial.maskedKeyPart, keyMaterial.randomMask);
        } else if (keyMaterial.getAlgorithm().equalsIgnoreCase("EC")
                || keyMaterial.getAlgorithm().equalsIgnoreCase("ECDSA"))
        {
            // Both "EC" and "ECDSA" map to the same confined EC key, which also takes its key size
            // from the masked key.
            confinedKey = new ConfinedEcKey(keyMaterial.getKeySize(), keyMaterial.maskedKeyPart,
                    keyMaterial.randomMask);
        } else if (keyMaterial.getAlgorithm().equalsIgnoreCase("DSA"))
        {

            // Any other algorithm name passes all branches without error and leaves confinedKey
            // null.
            confinedKey = new MaskedDsaKeyImpl(keyMaterial.getKeySize(), keyMaterial.maskedKeyPart,
                    keyMaterial.randomMask);
        }

    }

  /**
     * @return the masked key parts, concatenated
     */
    public final byte[] getProtected()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return keyMaterial.concatenateParts();
    }

    // ************************************************************
    //
    // Key methods
    //
    // ************************************************************

    /**
     * Always throws, since private key material is never exported.
     */
    public final byte[] getEncoded()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        throw new RuntimeException("Caught attempt to access private key material.");
    }

    public synchronized String getFormat()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return keyMaterial.getFormat();
    }

    public synchronized String getAlgorithm()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return keyMaterial.getAlgorithm();
    }

    public final void destroyCriticalData()
    {
        // keyMaterial stays referenced after its wipe; only confinedKey is dropped, and the null
        // check lets a second call, or a key of an unmatched algorithm, skip that step.
        keyMaterial.wipe();

        if (confinedKey != null)
        {
            confinedKey.wipe();
            confinedKey = null;
        }
    }

    public final String getType()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return "EntrustPrivateKey";
    }


//////////////////// KeyWithConfinedImpl interface ///////////////////
    public ConfinedKeyImpl getConfinedKeyImpl()
    {
        // Returns null for an unmatched algorithm or after destroyCriticalData, so callers have to
        // check before use.
        return confinedKey;
    }

}
