/*
 * Wraps a native keychain key handle as a private key and builds the matching RSA or EC subclass
 * from either the handle or a certificate. The certificate path looks up the handle through
 * JniKeychain and then reuses the handle-based factory. Key material is not exposed here: format
 * and encoding are null, and destroyCriticalData closes the handle.
 */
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

public abstract class KeychainPrivateKey implements EntrustPrivateKey
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so a deserialized instance has a null handle, which destroyCriticalData tolerates
     * by skipping the close.
     */
    transient KeychainKey keychainKey;
    
    private static final String CLASS_NAME = KeychainPrivateKey.class.getName();
    private static final String CONTEXT_NAME = KeychainPrivateKey.class.getSimpleName();
    static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(CLASS_NAME, CONTEXT_NAME);

    /**
     * Rejects a null handle, so a constructed instance starts with one.
     */
    public KeychainPrivateKey(KeychainKey keychainKey) throws KeychainException
    {
        if(keychainKey == null)
        {
            throw new KeychainException("The KeychainPrivasteKey cannot be null");
        }
        this.keychainKey = keychainKey;
    }


    /**
     * Picks the subclass by substring, testing RSA first, so a name containing both RSA and EC
     * yields the RSA key. ECDSA yields the EC key, and a name such as DSA, or a null name, throws
     * KeychainException.
     */
    public static KeychainPrivateKey getInstance(KeychainKey keychainKey) throws KeychainException
    {
        KeychainPrivateKey centralKey = null;

        String algorithmName = keychainKey.getAlgorithmName();

        if(algorithmName == null)
        {
            throw new KeychainException("The given Keychain key has key algorithm " + algorithmName + " which has no associated private key type");
        }
        traceLog.trace("SigAlg for cert is: " + algorithmName, TraceLevel.FINEST);

        if(algorithmName.contains("RSA"))
        {
            traceLog.trace("Returning KeychainRsaPrivateKey", TraceLevel.FINEST);
            centralKey = new KeychainRsaPrivateKey(keychainKey);
        }
        else if(algorithmName.contains("EC"))
        {
            traceLog.trace("Returning KeychainEcPrivateKey", TraceLevel.FINEST);
            centralKey = new KeychainEcPrivateKey(keychainKey);
        }
        else
        {
            throw new KeychainException("The given Keychain key has key algorithm " + algorithmName + " which has no associated private key type");
        }
        return centralKey;
    }


    /**
     * A null certificate throws before any native lookup; otherwise the handle returned by
     * JniKeychain goes through the algorithm-based factory above.
     */
    public static KeychainPrivateKey getInstance(X509Certificate cert) throws KeychainException
    {
        KeychainPrivateKey keychainPrivateKey = null;

        if( cert != null)
        {
            KeychainKey keychainKey = JniKeychain.getPrivateKeyChainKey(cert);
            keychainPrivateKey = getInstance(keychainKey);
        }
        else
        {
            throw new KeychainException("The keychainPrivateKey could not be returned because the associated certificate was null");
        }



        return keychainPrivateKey;
    }


    public KeychainKey getKeychainKey()
    {
        return keychainKey;
    }


    /**
     * Releases the native handle held by this key.
     */
    @Override
    public void destroyCriticalData()
    {
        if(keychainKey != null)
        {
            keychainKey.close();
        }
    }

    public void delete() throws KeyException
    {
    }

    @Override
    public String getType()
    {
        return("KeyChainPrivateKey");
    }

    @Override
    public abstract String getAlgorithm();

    /**
     * Returns null because no encoded form is produced here; getEncoded likewise returns null.
     */
    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
}

}
