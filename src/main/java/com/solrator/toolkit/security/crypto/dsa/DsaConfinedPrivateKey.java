package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.dsa.DSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/** 
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 * <br>
 * Abstract superclass for DSA private keys that are confined to the providers.
 */
public abstract class DsaConfinedPrivateKey extends ConfinedPrivateKey implements DSAKey 
{
	/* Careful about changing fields because this class is serialized */
    private static final long serialVersionUID = 0; 

    /* Package level to enable sub-classes access */
	transient byte[][] keyData;
	/**
	 * Serialized with the key, while keyData is transient, so a deserialized key keeps its
	 * parameters but has null keyData.
	 */
	DSAParams params;            // DSA parameters (P, Q, G).

	
	/**
	 * Instantiates and initializes an "exportable" {@link DsaConfinedPrivateKey} instance.
     * @param keyData The key data.
     * @param usage Defines the key usage bits that have been bound to the key.
	 */ 
	public static Exportable getExportableInstance(byte[][] keyData, KeyUsage usage) 
        throws InvalidKeyException 
    {
    	// The returned key keeps the given keyData array itself; destroyCriticalData later wipes
    	// and clears it.
    	return new ExportableDsaPrivateKey(keyData, usage);
	}
	
	
	/** Returns the key data encoded in the ASN.1 DER format.  */
	 static byte[] unmask(byte[][] keyData)
	{
 		// keyData[0] seeds the mask and keyData[1] holds the masked DER key; the result has
 		// keyData[1]'s length, so a 300-byte keyData[1] yields a 300-byte mask.
 		ExtendedHasher hsh = new ExtendedHasher();
 		byte[] key = new byte[keyData[1].length];
 		byte[] mask = null;
 		
 		try
        {
     		/* Generate a hash seed from keyData[0] */
     		hsh.setInput(keyData[0]);
     		
     		/* Generate a mask and repeat the hash as necessary */
     		mask = hsh.getOutput(key.length, 1);
     		
     		/* Xor the mask with the encrypted key to extract the unencrypted key. */
     		for (int i=0; i<key.length; i++)
     			key[i] = (byte) ((mask[i] & 0xFF) ^ (keyData[1][i] & 0xFF));
     		
     		// The caller owns the returned plaintext key and must wipe it; only the hasher and
     		// mask are wiped here.
     		return key;
        }
 		finally
        {
 			hsh.wipe();
 			SecureUtils.wipe(mask);
        }
	}

	
    /** <b>Internal Use Only.</b> */
	public DsaConfinedPrivateKey(byte[][] keyData, KeyUsage usage)
    {
		super(usage);
		this.keyData = keyData;
	}

	
	/**
     * <b>Internal Use Only.</b> Returns the DSA parameters associated with this private key.
     * @see java.security.interfaces.DSAKey#getParams()
     */
    public final DSAParams getParams() { return params; }

    
    /**
     * {@inheritDoc}
     */
    public final String getAlgorithm() { return "DSA"; }

    
     /** <b>Internal Use Only.</b> Destroys information contained in the key. */	
     public final void destroyCriticalData()
     {
    	// Each part is zeroed before its reference is dropped, so the bytes do not linger.
    	// Afterwards keyData is null, and unmask or toPrivateKey fail with a NullPointerException.
    	if (keyData == null)
    		return;
    	SecureUtils.wipe(keyData[0]);
    	keyData[0] = null;
       	
    	SecureUtils.wipe(keyData[1]);
    	keyData[1] = null;
    	
    	keyData = null;
     }
    
    
	/**
	 * Returns a decoded Java object that implements the {@link java.security.interfaces.DSAPrivateKey} 
	 * interface.
	 * @throws InvalidKeyException The key could not be converted for some reason
	 */
	final DSAPrivateKey toPrivateKey() throws InvalidKeyException
	{
        // The plaintext key exists only for this call and is wiped in the finally block, whether
        // or not parsing succeeds.
        byte[] key = DsaConfinedPrivateKey.unmask(keyData);
        try
        { return new DSAPrivateKey(key); }
        catch (InvalidKeyException e) 
            {
            throw new InvalidKeyException(
                "The Entrust private key does not represent a properly encoded DSA private key", e);
            }
        finally { SecureUtils.wipe(key); }
    }
}
