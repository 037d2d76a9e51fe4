package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.dsa.DSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

/** 
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 */
final class ExportableDsaPrivateKey extends DsaConfinedPrivateKey implements ConfinedPrivateKey.Exportable
{
	private static final long serialVersionUID = 0;
	
	
	/**
     * Internal Use Only. Instantiates and initializes an "exportable" toolkit-specific 
     * confined private key instance.
     */ 
	ExportableDsaPrivateKey(byte[][] keyData, KeyUsage usage) throws InvalidKeyException 
	{
        super(keyData, usage);

        // The key is unmasked once here only to read its domain parameters, and it is always
        // wiped. A bad encoding makes the constructor throw InvalidKeyException.
        byte[] key = DsaConfinedPrivateKey.unmask(keyData);
        try { this.params = new DSAPrivateKey(key).getParams(); }
        finally { SecureUtils.wipe(key); }
	}


    /**
     * Internal Use Only. Returns the obfuscated representation of the key.
     * @see com.solrator.toolkit.security.provider.ConfinedPrivateKey.Exportable#getObfuscated()
     */
    public byte[][] getObfuscated() { return keyData; }

    
    /**
     * Internal Use Only. Returns an unexportable copy of this key.
     * @see com.solrator.toolkit.security.provider.ConfinedPrivateKey.Exportable#toUnexportableInstance()
     */
    public ConfinedPrivateKey toUnexportableInstance() 
    {
        // The new key is built from this exportable key, and this key stays unchanged.
        return new DsaUnexportablePrivateKey(this);
    }
}
