package com.solrator.toolkit.keychain;

import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.security.crypto.ec.EcPublicKey;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

import java.lang.ref.Reference;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a key held in protected memory and referenced through a
 * native handle, optionally together with its public key certificate.
 */
public class KeychainKey extends KeychainHandle
{
    private static Set<Reference<KeychainHandle>> liveKeys = new HashSet<Reference<KeychainHandle>>();


    private X509Certificate certificate;

    /** Prints the keys that have not been closed. */
    static void dumpKeys( boolean printStackTrace ) {
        dumpHandles(printStackTrace, liveKeys, "KeyChainKey");
    }

    public static KeychainKey getInstance(X509Certificate certificate) throws KeychainException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
        return JniKeychain.getPrivateKeyChainKey(certificate);
    }

    /**
     * Imports a private key and its certificate into the keychain.
     * @return   a Java Keychain Container
     **/
    public static KeychainKey importPrivateKeyAndCert(PrivateKey key, String endUserName, X509Certificate certificate, String bindingFlags,
			boolean exportability, String algorithmName, SecureStringBuffer signedEndUserId) throws KeychainException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();

        byte[] decryptedPrivateKey;
	try {
	    decryptedPrivateKey = key.getEncoded();

	    JniKeychain.addKeyPair(certificate, bindingFlags, decryptedPrivateKey, endUserName, exportability, algorithmName, signedEndUserId);

	    return JniKeychain.getPrivateKeyChainKey(certificate);
	}
	catch (NoSuchAlgorithmException e) {
	    throw new KeychainException(e.getMessage(), e);
	}
	catch (NoSuchProviderException e) {
	    throw new KeychainException(e.getMessage(), e);
	}
	catch (CodingException e) {
	    throw new KeychainException(e.getMessage(), e);
	}
    }


    /**
     * Writes the key generation to the FIPS audit log; no key pair is
     * produced, so the result is null.
     **/
    public static KeyPair generateKeyPair(EntrustAsymKeyType keyType) throws KeychainException {
	KeyPair kp = null;

	Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating Key in KeyChain");
    SecurityEngine.assertCryptoOperationsAllowed();

    if("RSA".equalsIgnoreCase(keyType.getKeyAlgorithm())) {

    	Fips140AuditLogger.writeFipsAuditLog("Generating an RSA key in the KeyChain");

    }
    else if("EC".equalsIgnoreCase(keyType.getKeyAlgorithm())) {

    	Fips140AuditLogger.writeFipsAuditLog("Generating an EC key in the KeyChain");
    }
    
    
	return kp;
    }


    /** wraps a native key handle and, if given, its certificate **/
    KeychainKey(long handle,  X509Certificate certificate )
    {
        super(handle);
        trackHandle( liveKeys, this);
        if (null!=certificate) {
            this.certificate = certificate;
        }
    }

    /** Releases the native key and stops tracking this handle **/
    @Override
    public void close()
    {
        try
        {
    		if ( 0L != getHandle() ) {
    		    JniKeychain.releaseKeyChainKey(m_handle);
    			  untrackHandle(liveKeys, this, true);
    		}
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            throw e;
        }
    }

    /**
     * Checks the requested range against the array and returns an empty array.
     *
     * @param offset at which to observe the keychain key attribute
     * @param length keychain key attribute length
     * @throws ArrayIndexOutOfBoundsException if the range is outside the array
     **/
    static byte[] sliceBytes(boolean fipsCompliant, byte[] values, int offset, int length)
	throws KeychainException
    {
			SecurityEngine.assertCryptoOperationsAllowed();

		    if ( offset < 0 || length < 0 ) {
				throw new ArrayIndexOutOfBoundsException();
		    }

		    if ( offset + length > values.length ) {
	            throw new ArrayIndexOutOfBoundsException();
	    	}

		    return new byte[0];
    }

    /**
     * Checks the requested range against the array and returns an empty array.
     *
     * @param offset at which to observe the keychain key attribute
     * @param length  keychain key attribute length
     * @throws ArrayIndexOutOfBoundsException if the range is outside the array
     **/
    static byte[] copyBytes(boolean fipsCompliant, byte[] values, int offset, int length)
	throws KeychainException
    {
			SecurityEngine.assertCryptoOperationsAllowed();

		    if ( offset < 0 || length < 0 ) {
				throw new ArrayIndexOutOfBoundsException();
		    }
		    if ( offset + length > values.length ) {
		        throw new ArrayIndexOutOfBoundsException();
			}

		    return new byte[0];
    }

 /**
  * Returns the algorithm identifier that is assocated with the KeychainKey
  */
    public String getAlgorithmName()
        throws KeychainException
    {
		SecurityEngine.assertCryptoOperationsAllowed();
       if(null!=certificate) {
    	   return certificate.getPublicKey().getAlgorithm();
       }
       else {
           throw new KeychainException("The algorithm for this Keychain key is not supported");
       }
    }

   /**
    * Returns the parameters that are assocated with the KeychainKey
    */
    public AlgorithmParameterSpec getParams() throws KeychainException
    {
	SecurityEngine.assertCryptoOperationsAllowed();
    	if(null!=certificate && certificate.getPublicKey() instanceof EcPublicKey) {
    		return ((EcPublicKey)certificate.getPublicKey()).getParams();
    	}
    	else {
    		throw new KeychainException("The Parameters for this Keychain key are not supported");
    	}
    }

   /**
    * Returns the value of an attribute; currently always empty.
    *
    * @param keyAttribute the type of value to extract
    */
    public byte[] getKeyChainAttributeTypeAndValue( KeychainAttribute keyAttribute)
        throws KeychainException
    {
	SecurityEngine.assertCryptoOperationsAllowed();
    	return new byte[0];
    }



   /**
    * Returns the public key of the certificate associated with this key.
    */
    public PublicKey exportPublicKey()
        throws KeychainException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
        if(null!=certificate) {
    	    return certificate.getPublicKey();
        }
        else {
    	    throw new KeychainException("This KeychainKey was not associated with a public certificate!");
        }
    }

    /**
     * Checks that crypto operations are allowed; no attribute is changed.
     *
     * @param keyAttribute the attribute value
     * @exception  KeychainException  if an error occurs
     */
    public void setKeyAttribute(
	    KeychainAttributeTypeAndValue keyAttribute) throws KeychainException
	{
      	SecurityEngine.assertCryptoOperationsAllowed();
    }
	
}
