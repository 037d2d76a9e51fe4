/*
 * Wraps a native keychain library behind static Java methods that exchange DER-encoded
 * certificates, UTF-8 passphrase bytes and long key or keychain handles with private native calls.
 * One of the initializeKeychain overloads must load the library before any native method runs, and
 * the first successful load sets the shared initialized flag so later calls do nothing.
 * Certificates are located in native storage by a SHA-1 hash of their public key bits together
 * with the serial number bytes, which hashPublicKey supplies to the add, delete and login-ID
 * calls. A static omit list, filled from a directory of certificate files, makes addCertificate
 * skip matching certificates and lets deleteOmittedCertificates remove them when deletion is
 * switched on. Arrays of encodings from native enumeration are decoded back into X509Certificate
 * objects, either kept in order or reduced to one per serial number.
 */
package com.solrator.toolkit.keychain;

import com.solrator.toolkit.credentials.KeychainEcPrivateKey;
import com.solrator.toolkit.credentials.KeychainPrivateKey;
import com.solrator.toolkit.credentials.KeychainRsaPrivateKey;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JniKeychain
{
    /**
     * Library name passed to System.loadLibrary, which maps it to the platform's shared-library
     * file name.
     */
    static private final String keychainName = "EntrustKeychain";

    /**
     * Shared by both initializeKeychain overloads, so only the first successful load, by name or
     * by path, takes effect.
     */
    static private boolean initialized = false;

    /**
     * Raw list of decoded X509Certificate objects; setOmitCertificatePath appends to it,
     * addCertificate reads it, and deleteOmittedCertificates iterates it.
     */
    static private List omittedCertificates = new ArrayList();
    /**
     * When false, deleteOmittedCertificates does nothing.
     */
    static private boolean deleteOmitted = false;
    /**
     * Only stored and returned here; no method in this class reads it for its own work.
     */
    static private boolean synchronizationEnabled = false;
    /**
     * Starts as true; like the synchronization flag, it is only stored and returned by this class.
     */
    static private boolean importToDefault = true;   // Import to the default keychain
    
    /**
     * Trace channel keyed by this class's package name and simple name; every trace call here uses
     * the FINEST level.
     */
    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(JniKeychain.class.getPackage().getName(),JniKeychain.class.getSimpleName());
    
    /**
     * Loads the library by name once; if loading fails the error propagates and initialized stays
     * false, so a later call tries again.
     */
    public static void initializeKeychain() throws UnsatisfiedLinkError
    {
        try
        {
            if (false == initialized)
            {
            	traceLog.trace("Initializing with["+keychainName+"]", TraceLevel.FINEST);
            	System.loadLibrary(keychainName);
                initialized = true;
            }
        } catch (UnsatisfiedLinkError e)
        {
            throw e;
        }
    }    
    
    /**
     * Same as the by-name overload but loads from an explicit file path; it is skipped entirely
     * when either overload has already succeeded, even if the path differs.
     */
    public static void initializeKeychain(String path) throws UnsatisfiedLinkError
    {
        try
        {
            if (false == initialized)
            {
            	traceLog.trace("Initializing with["+path+"]", TraceLevel.FINEST);
                System.load(path);
                initialized = true;
            }
        } catch (UnsatisfiedLinkError e)
        {
            throw e;
        }
    }    

    /**
     * Each call appends to the omit list, so calling it for two directories omits the certificates
     * from both, and calling it twice for one directory adds duplicates.
     */
    public static void setOmitCertificatePath(String omitCertificatesPath)
    {
    	traceLog.trace("[setOmitCertificatePath] omitCertificatesPath["+omitCertificatesPath+"]", TraceLevel.FINEST);
        CerFileFilter fileFilter = new CerFileFilter();
        // File.list returns null when the path is not a readable directory, which leaves the omit
        // list unchanged.
        String[] files = (new File(omitCertificatesPath)).list(fileFilter);
        // The file names are taken from the CerFileFilter, and each is opened relative to the same
        // directory.
        if (null != files)
        {
            for (int i = 0; i < files.length; i++)
            {
                FileInputStream in = null;
                try
                {
                    /**
                     * Open certificate for reading
                     */
                    in = new FileInputStream(new File(omitCertificatesPath, files[i]));
                    /**
                     * X.509 Certificate decoded from the file
                     */
                    X509Certificate x509Certificate = new X509Certificate(in);
                	traceLog.trace("[setOmitCertificatePath] Adding certificate to omit SN["+x509Certificate.getSerialNumber().toString()+"] I["+x509Certificate.getIssuerX500Principal().getName()+"]", TraceLevel.FINEST);
                    // Only files that decode as X.509 reach this add; any failure in opening,
                    // decoding or tracing is printed and the loop moves to the next file.
                    omittedCertificates.add(x509Certificate);
                } catch (Throwable e)
                {
                    e.printStackTrace();
                } finally
                {
                    // The stream is closed whether or not decoding succeeded; a failure while
                    // closing is ignored so the remaining files are still read.
                    if (null != in)
                        try
                        {
                            /**
                             * Close file
                             */
                            in.close();
                        } catch (IOException ie)
                        {
                        }
                }
            }
        }
    }

    /**
     * Takes effect only when deleteOmittedCertificates is called later.
     */
    public static void setDeleteOmittedCertificates(boolean deleteOmittedCertificates)
    {
    	traceLog.trace("[setDeleteOmittedCertificates] deleteOmittedCertificates["+deleteOmittedCertificates+"]", TraceLevel.FINEST);
        deleteOmitted = deleteOmittedCertificates;
    }

    public static boolean isKeychainInitialized()
    {
        return initialized;
    }

    /**
     * Returns the 20-byte SHA-1 digest of the raw subject public key bits; the native store uses
     * it with the serial number bytes to identify a certificate entry.
     */
    public static byte[] hashPublicKey(X509Certificate certificate) throws NoSuchAlgorithmException, NoSuchProviderException, CodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1", "Entrust");
        // Walks the ASN.1 tree: component 0 is tbsCertificate, and in a certificate with the
        // explicit version field index 6 is subjectPublicKeyInfo, whose component 1 is the public
        // key BIT STRING whose value is hashed.
        md.update((byte[]) certificate.toASN1Object().getComponentAt(0).getComponentAt(6)
                .getComponentAt(1).getValue());
        return md.digest();

    }

    /**
     * Needs setDeleteOmittedCertificates(true) and a prior setOmitCertificatePath to have any
     * effect.
     */
    public static void deleteOmittedCertificates()
    {
        if (true == deleteOmitted)
        {
            // Each certificate is deleted on its own; a failure in hashing or in the native call
            // is printed and the loop continues with the next one.
            for (int i = 0; i < omittedCertificates.size(); i++)
            {
                X509Certificate certificate = (X509Certificate) omittedCertificates.get(i);
                try 
                {
                	traceLog.trace("[deleteOmittedCertificates] Deleting SN["+certificate.getSerialNumber().toString()+"] I["+certificate.getIssuerX500Principal().getName()+"]", TraceLevel.FINEST);
                	deleteCertificate(hashPublicKey(certificate), certificate.getSerialNumber().toByteArray());
                } catch (Throwable t) {
                	t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Stores the flag for later reads through isKeychainSynchronizationEnabled.
     */
    public static void setKeychainSynchronizationEnabled(boolean enabled) 
    {
    	traceLog.trace("[setKeychainSynchronizationEnabled] keychainSynchronizationEnabled["+enabled+"]", TraceLevel.FINEST);
    	synchronizationEnabled = enabled;
    }
    
    public static boolean isKeychainSynchronizationEnabled() 
    {
    	return synchronizationEnabled;
    }

    /**
     * Stores the flag for later reads through isImportToDefaultKeychain.
     */
    public static void setImportToDefaultKeychain(boolean importToDefaultKeychain) 
    {
    	traceLog.trace("[setImportToDefaultKeychain] ImportToDefaultKeychain["+importToDefaultKeychain+"]", TraceLevel.FINEST);
    	
    	importToDefault = importToDefaultKeychain;
    }    
    
    public static boolean isImportToDefaultKeychain() 
    {    	
    	return importToDefault;
    }
    
    /**
     * Stores one certificate natively under its public key hash and serial number; isRoot is
     * passed through unchanged to the native call.
     */
    public static void addCertificate(X509Certificate x509Certificate, boolean isRoot) throws NoSuchAlgorithmException,
            NoSuchProviderException, CodingException
    {
        try
        {
	        // Membership depends on X509Certificate.equals, and the omit list must already be
	        // loaded for the skip to apply.
	        if (false == omittedCertificates.contains(x509Certificate))
	        {
	        	traceLog.trace("[addCertificate] Adding certificate isRoot["+isRoot+"] SN["+x509Certificate.getSerialNumber().toString()+"] I["+x509Certificate.getIssuerX500Principal().getName()+"]", TraceLevel.FINEST);
	        	addCertificate(hashPublicKey(x509Certificate), x509Certificate.getSerialNumber()
	                    .toByteArray(), x509Certificate.toByteArray(), isRoot);
	        }
	        else {
	        	traceLog.trace("[addCertificate] Skipping omitted certificate isRoot["+isRoot+"] SN["+x509Certificate.getSerialNumber().toString()+"] I["+x509Certificate.getIssuerX500Principal().getName()+"]", TraceLevel.FINEST);
	        }
        } catch (NoSuchAlgorithmException nsae) {
        	throw nsae;
        }
    }
    
    /**
     * Stores a certificate with its key data; keyPath is passed as the native path argument and
     * path as the native tag argument.
     */
    public static void addKeyPair(X509Certificate cert, String keyPath, byte[] keyData, String label, boolean flag, String path, SecureStringBuffer unicodePassword) 
    		throws NoSuchAlgorithmException, NoSuchProviderException, CodingException
    {
    	traceLog.trace("[addKeyPair] Adding key pair SN["+cert.getSerialNumber().toString()+"] I["+cert.getIssuerX500Principal().getName()+"]", TraceLevel.FINEST);
    	// Holds the passphrase as UTF-8 bytes only for the duration of the native call.
    	byte[] passphraseBytes = null;
    	try
    	{
    		// A null password reaches the native call as a null byte array.
    		if (null != unicodePassword)
    		{
    			passphraseBytes = unicodePassword.toUTF8ByteArray();
    		}

    		addKeyPair(hashPublicKey(cert), cert.getSerialNumber().toByteArray(), cert.toByteArray(), keyPath, keyData, label, flag, path, passphraseBytes);
    	}
    	finally
    	{
    		// Runs even when hashing or the native call throws, so the passphrase bytes are
    		// cleared on every exit.
    		SecureUtils.wipe(passphraseBytes);
    	}
    }    
    
    /**
     * Returns false without calling native code when the password or path is missing, otherwise
     * returns the native result.
     */
    public static boolean createKeychain(String keychainPath, SecureStringBuffer unicodePassword)
    {
    	traceLog.trace("[createKeychain] Keychain["+keychainPath+"]", TraceLevel.FINEST);    	
        byte[] passphraseBytes = null;
        try
        {
        	if (null != unicodePassword)
        	{
        	    passphraseBytes = unicodePassword.toUTF8ByteArray();
        	}

        	// An empty path counts as missing: a path of length 0 returns false just like a null
        	// one.
        	if (null == passphraseBytes || null == keychainPath || keychainPath.length() <= 0) 
        		return false;
        	else    		
        		return JniKeychain.createKeychain(keychainPath, passphraseBytes);
        }
        finally
        {
        	// The converted passphrase is cleared in the finally block on both return paths.
        	SecureUtils.wipe(passphraseBytes);
        }
    }

    /**
     * Returns a native keychain handle as a long; the name indicates the native side may prompt
     * the user.
     */
    public static long createEntrustKeychainRefUserPrompt(String keychainPath)
    {
    	traceLog.trace("[createEntrustKeychainRefUserPrompt] keychainName["+keychainPath+"]", TraceLevel.FINEST);
    	return JniKeychain.createKeychainRefUserPrompt(keychainPath);
    }

    public static long openEntrustKeychainRefUserPrompt(String keychainPath)
    {
    	traceLog.trace("[openEntrustKeychainRefUserPrompt] keychainName["+keychainPath+"]", TraceLevel.FINEST);
    	return JniKeychain.openKeychainRefUserPrompt(keychainPath);
    }

    /**
     * Frees a handle obtained from createEntrustKeychainRefUserPrompt or
     * openEntrustKeychainRefUserPrompt; the number is passed through unchanged.
     */
    public static void releaseEntrustKeychainRef(long keychainRef)
    {
    	traceLog.trace("[releaseEntrustKeychainRef] KeychainRef["+keychainRef+"]", TraceLevel.FINEST);
    	JniKeychain.releaseKeychainRef(keychainRef);
    }

    public static void lockEntrustKeychain(String keychainPath) 
    {
    	traceLog.trace("[lockKeychain] Keychain["+keychainPath+"]", TraceLevel.FINEST);
    	JniKeychain.lockKeychain(keychainPath);    	
    }

    /**
     * Keeps the native order and any duplicates, which the chain builders rely on; a null input
     * yields an empty array, and entries that fail to decode are left out.
     */
    private static X509Certificate[] toCertificates(byte[][] encodedCertificates)
    {
        // create an empty list of X509Certificates:
        List x509CertificateList = new ArrayList();
        if(null != encodedCertificates)
        {
        	 // convert every element of the encodedCertificates-byte[] to a
            // X509Certificate
           for (int i = 0; i < encodedCertificates.length; i++)
            {
                // convert every element from byte[] to a X509Certificate:
                byte[] encodedCertificate = encodedCertificates[i];
                try
                {
                    X509Certificate x509Certificate = 
                        new X509Certificate(encodedCertificate);

                    // add the certificate to the List:
                    x509CertificateList.add(x509Certificate);
                } catch (CertificateException ce)
                {
                    // entries that cannot be decoded are skipped
                }
            }
        }
       

        // convert the List to a X509Certificate[]:
        return (X509Certificate[] )x509CertificateList.
            toArray(new X509Certificate[x509CertificateList.size()]);
    }


    /**
     * Collapses entries by serial number alone, so two certificates from different issuers that
     * share a serial number keep only one entry; the result order follows the HashMap, not the
     * input.
     */
    private static X509Certificate[] toUniqueCertificates(byte[][] encodedCertificates)
    {
        // certificates are considered unique by their serial numbers only
        //
        // create a map of unique X509Certificates keyed by their serial numbers:
        Map x509CertificateList = new HashMap();

        if (null != encodedCertificates)
        {
            // convert every element of the encodedCertificates-byte[] to a
            // X509Certificate,
            // A later X509Certificate with the same serial number replaces
            // the earlier one.
            for (int i = 0; i < encodedCertificates.length; i++)
            {
                // convert every element from byte[] to a X509Certificate:
                byte[] encodedCertificate = encodedCertificates[i];
                try
                {
                    // Example: encodings A (serial 5), B (serial 7) and C (serial 5) give two
                    // results, B and C, because C's put replaces A under key 5.
                    X509Certificate x509Certificate = new X509Certificate(
                            encodedCertificate);

                    // add the certificate to the map:
                    x509CertificateList.put(x509Certificate.getSerialNumber(),
                            x509Certificate);
                } catch (CertificateException ce)
                {
                    // entries that cannot be decoded are skipped
                }
            }
        }

        // convert the map values to a X509Certificate[]:
        return (X509Certificate[]) x509CertificateList.values().toArray(new X509Certificate[x509CertificateList.values().size()]);
    }

    /**
     * Passes an empty keychain path to the native query and removes duplicate serial numbers from
     * the result.
     */
    public static X509Certificate[] getMyEncryptionCertificates()
    {
    	return toUniqueCertificates(getMyEncryptionCertificates(""));
    }

    public static X509Certificate[] getMySigningCertificates()
    {
    	return toUniqueCertificates(getMySigningCertificates(""));
    }

    public static X509Certificate[] getMyCertificates()
    {
    	return toUniqueCertificates(getMyCertificates(""));
    }

    public static X509Certificate[] enumerateCertificates()
    {
    	return toUniqueCertificates(enumerateCertificates(""));
    }

    /**
     * Anchor certificates come from a native call that takes no keychain path; duplicates by
     * serial number are removed as in the other enumerations.
     */
    public static X509Certificate[] enumerateRootCertificates()
    {
    	return toUniqueCertificates(enumerateAnchorCertificates());
    }
    
	/**
	 * Hands only the DER encoding to native code; the Java object itself does not cross the
	 * boundary.
	 */
	public static void viewCertificate(X509Certificate certificate)
	{
		viewCertificate(certificate.toByteArray());
	}

	/**
	 * Uses toCertificates so the chain order returned by native code is kept.
	 */
	public static X509Certificate[] buildCertificateChain(X509Certificate certificate)
	{
		return toCertificates(buildCertificateChain(certificate.toByteArray()));
	}

	/**
	 * The anchors are encoded one by one in the same order; a null anchors array is passed to
	 * native code as null rather than as an empty array.
	 */
	public static X509Certificate[] buildCertificateChainWithRoots(X509Certificate certificate, X509Certificate[] anchors)
	{
		byte[][] encodedAnchors = null;
		if(null != anchors){
			encodedAnchors = new byte[anchors.length][];
			for (int i=0; i < anchors.length; i++){
				encodedAnchors[i] = anchors[i].toByteArray();
			}
		}
		
		return toCertificates(buildCertificateChainWithAnchors(certificate.toByteArray(), encodedAnchors));
	}    
	
    /**
     * Wraps the native private key handle together with the certificate it was looked up by.
     */
    public static KeychainKey getPrivateKeyChainKey(X509Certificate certificate) 
    {
        return new KeychainKey(JniKeychain.getPrivateKeyRef(certificate.toByteArray()), certificate);
	}

    /**
     * Returns the raw handle; callers pass it to releaseKeyChainKey when done.
     */
    public static long getPublicKeyChainKey(X509Certificate certificate) 
    {
    	return JniKeychain.getPublicKeyRef(certificate.toByteArray());
	}    

    public static void releaseKeyChainKey(long keychainKey) 
    {
    	JniKeychain.releaseKeyRef(keychainKey);
	}  
    
	/**
	 * Generates an RSA key in the keychain named by keychainRef and returns its handle; the two
	 * booleans go to native code in the order given.
	 */
	public static long generateRSAPrivateKeychainKeyRef(long keychainRef, int keyLength, boolean isSigning, boolean isDecrypting) 
	{
		traceLog.trace("[generateRSAPrivateKeychainKeyRef] keychainRef["+keychainRef+"] keySize["+keyLength+"] backup[" + isSigning + "] exportable[" + isDecrypting +"]", TraceLevel.FINEST);
    	return JniKeychain.generateRSAPrivateKeyRef(keychainRef, keyLength, isSigning, isDecrypting);
	}    

	/**
	 * Returns the public key encoding exported natively for the given key handle.
	 */
	public static byte[] exportRSAPublicKeyInfo(long keychainRef) 
	{
		traceLog.trace("[exportRSAPublicKeyInfo] rsaPrivatekeyRef["+keychainRef+"]", TraceLevel.FINEST);		
    	return JniKeychain.exportPublicKey(keychainRef);
	}   
	
	/**
	 * Turns an encoded public key into a native handle usable by verifySignature and encryptData.
	 */
	public static long importPublicKeyInfo(byte[] encodedPublicKey) 
	{
		traceLog.trace("[importPublicKeyInfo]", TraceLevel.FINEST);		
    	return JniKeychain.importPublicKey(encodedPublicKey);
	}     
	
	public static byte[] exportRSAPrivateKeyInfo(long keychainRef) 
	{
		traceLog.trace("[exportRSAPrivateKeyInfo] rsaPrivatekeyRef["+keychainRef+"]", TraceLevel.FINEST);				
		return JniKeychain.exportPrivateKey(keychainRef);
	}   

    /**
     * Signs a precomputed digest; the algorithm is chosen from the key's Java type and the digest
     * length, and a null native result becomes a KeychainException.
     */
    public static byte[] createSignature(KeychainPrivateKey privateKey, byte[] digest) throws KeychainException
    {
        if (null == digest)
            throw new KeychainException("The digest data to be signed cannot be null!");
        if (null == privateKey)
            throw new KeychainException("The KeychainPrivateKey is null, no data can be signed!");

        // Throws before any native call when the key type or digest length has no mapping, for
        // example a 16-byte digest.
        String signatureAlg = getSignatureAlgorithm(privateKey, digest.length);
        byte[] signature = JniKeychain.createSignature(privateKey.getKeychainKey().getHandle(), signatureAlg, digest);
        if (null == signature)
            throw new KeychainException("A problem occured when trying to sign the data in the Keychain!");
        return signature;
    }

    /**
     * Signs an already encoded DigestInfo with RSA PKCS#1 v1.5, so no algorithm lookup is done
     * here.
     */
    public static byte[] createRSASignaturePKCS1v15Raw(KeychainPrivateKey privateKey, byte[] encodedDigestInfo) throws KeychainException
    {
        if (null == encodedDigestInfo)
            throw new KeychainException("The encoded digest info data to be signed cannot be null!");
        if (null == privateKey)
            throw new KeychainException("The KeychainPrivateKey is null, no data can be signed!");

        byte[] signature = JniKeychain.createRSASignaturePKCS1v15Raw(privateKey.getKeychainKey().getHandle(), encodedDigestInfo);
        if (null == signature)
            throw new KeychainException("A problem occured when trying to sign the data in the Keychain!");
        return signature;
    }

    /**
     * Reorders arguments for the native call, which takes the algorithm before the data and
     * signature.
     */
    public static boolean verifySignature(long publicKeyRef, byte[] signedData, byte[] signature, String signatureAlg)
    {
        return JniKeychain.verifySignature(publicKeyRef, signatureAlg, signedData, signature);
    }

    /**
     * Runs the native encryption routine with the private key's handle and the rsaEncryption
     * algorithm; a null native result becomes a KeychainException.
     */
    public static byte[] createEncryptedData(KeychainPrivateKey privateKey, byte[] data) throws KeychainException
    {
        if (null == data)
            throw new KeychainException("The data to encrypt cannot be null!");
        if (null == privateKey)
            throw new KeychainException("The KeychainPrivateKey is null, no data can be decrypted!");

        byte[] encryptedData = JniKeychain.createEncryptedData(privateKey.getKeychainKey().getHandle(),
                KeychainAlgorithmID.CipherAlgs.rsaEncryption.getKeychainAlgId(), data);
        if (null == encryptedData)
            throw new KeychainException("A problem occured when trying to decrypt the data");
        return encryptedData;
    }

    /**
     * Encrypts with a public key handle and a caller-chosen algorithm identifier.
     */
    public static byte[] encryptData(long publicKeyRef, String encryptionAlg, byte[] data) throws KeychainException
    {
        if (null == data)
            throw new KeychainException("The data to encrypt cannot be null!");
        // A handle of 0 is taken to mean no key, so the native call is skipped.
        if (0L == publicKeyRef)
            throw new KeychainException("The public key reference is null, no data can be encrypted!");

        byte[] encryptedData = JniKeychain.createEncryptedData(publicKeyRef, encryptionAlg, data);
        if (null == encryptedData)
            throw new KeychainException("A problem occured when trying to encrypt the data");
        return encryptedData;
    }

    // Picks the keychain signature algorithm from the key type and the digest length in bytes.
    private static String getSignatureAlgorithm(KeychainPrivateKey privateKey, int digestLength) throws KeychainException
    {
        // RSA keys map by digest size in bytes: 20 is SHA-1, 28 SHA-224, 32 SHA-256, 48 SHA-384
        // and 64 SHA-512; a 32-byte digest therefore selects sha256WithRSAEncryption.
        if (privateKey instanceof KeychainRsaPrivateKey)
        {
            if (digestLength == 20)
                return KeychainAlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getKeychainAlgId();
            if (digestLength == 28)
                return KeychainAlgorithmID.SignatureAlgs.sha224WithRSAEncryption.getKeychainAlgId();
            if (digestLength == 32)
                return KeychainAlgorithmID.SignatureAlgs.sha256WithRSAEncryption.getKeychainAlgId();
            if (digestLength == 48)
                return KeychainAlgorithmID.SignatureAlgs.sha384WithRSAEncryption.getKeychainAlgId();
            if (digestLength == 64)
                return KeychainAlgorithmID.SignatureAlgs.sha512WithRSAEncryption.getKeychainAlgId();
        }
        // EC keys use the same byte lengths mapped to the ECDSA variants; an RSA key with an
        // unmatched length also falls through this block without a match.
        if (privateKey instanceof KeychainEcPrivateKey)
        {
            if (digestLength == 20)
                return KeychainAlgorithmID.SignatureAlgs.ecdsaWithSHA1.getKeychainAlgId();
            if (digestLength == 28)
                return KeychainAlgorithmID.SignatureAlgs.ecdsa_with_Sha224.getKeychainAlgId();
            if (digestLength == 32)
                return KeychainAlgorithmID.SignatureAlgs.ecdsa_with_Sha256.getKeychainAlgId();
            if (digestLength == 48)
                return KeychainAlgorithmID.SignatureAlgs.ecdsa_with_Sha384.getKeychainAlgId();
            if (digestLength == 64)
                return KeychainAlgorithmID.SignatureAlgs.ecdsa_with_Sha512.getKeychainAlgId();
        }
        // Reached for any other key type or digest length.
        throw new KeychainException("No supported Signature Algorithm found for a digest of length: " + digestLength);
    }

    /**
     * Always decrypts with the rsaEncryption algorithm identifier, whatever the key type; a null
     * native result becomes a KeychainException.
     */
    public static byte[] createDecryptedData(KeychainPrivateKey privateKey, byte[] data) throws KeychainException
    {
        if (null == data)
            throw new KeychainException("The data to decrypt cannot be null!");
        if (null == privateKey)
            throw new KeychainException("The KeychainPrivateKey is null, no data can be decrypted!");

        byte[] decryptedData = JniKeychain.createDecryptedData(privateKey.getKeychainKey().getHandle(),
                KeychainAlgorithmID.CipherAlgs.rsaEncryption.getKeychainAlgId(), data);
        if (null == decryptedData)
            throw new KeychainException("A problem occured when trying to decrypt the data");
        return decryptedData;
    }

    /**
     * Passes both handles, the algorithm and the shared info to native code and returns its
     * output, which may be null.
     */
    public static byte[] keyAgree(long ownPrivateKeyRef, long otherPublicKeyRef, byte[] sharedInfo, int keyLength, String keyAgreeAlg)
    {
        return JniKeychain.keyAgree(ownPrivateKeyRef, otherPublicKeyRef, keyAgreeAlg, sharedInfo, keyLength);
    }

    /**
     * Deletes the key behind the wrapped handle; the key object must not be null here.
     */
    public static void deleteKeychainKey(KeychainPrivateKey privateKey)
    {
        JniKeychain.deleteKeychainKey(privateKey.getKeychainKey().getHandle());
    }

    /**
     * Deletes every key pair whose certificate subject DN string equals subjectName, ignoring
     * case.
     */
    public static void deleteUserKeyPairs(String subjectName)
    {
        // Enumerates with an empty keychain path, the same call enumerateCertificates uses.
        byte[][] encodedCertificates = enumerateCertificates("");
        if (null != encodedCertificates)
        {
            for (int i = 0; i < encodedCertificates.length; i++)
            {
                byte[] encodedCertificate = encodedCertificates[i];
                X509Certificate certificate = null;
                try
                {
                    certificate = new X509Certificate(encodedCertificate);
                    // The comparison is on the whole DN string, so a different attribute order or
                    // spacing does not match.
                    if (certificate.getSubjectDN().getName().compareToIgnoreCase(subjectName) == 0)
                    {
                        deleteKeyPair(hashPublicKey(certificate), certificate.getSerialNumber().toByteArray());
                    }
                } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | CodingException e)
                {
                    // The certificate is null only when decoding failed, so such entries are
                    // skipped silently while hashing failures are traced.
                    if (null != certificate)
                    {
                        traceLog.trace("[deleteUserKeyPairs] failed to delete certificate SN["+certificate.getSerialNumber().toString()+"] I["+certificate.getSubjectDN().getName()+"]", TraceLevel.FINEST);
                    }
                }
            }
        }
    }

    /**
     * Returns the native result for removing the keychain at that path.
     */
    public static boolean deleteEntrustKeychain(String keychainPath)
    {
        return deleteKeychain(keychainPath);
    }

    /**
     * The native entries below take raw encodings, hashes, serial bytes and long handles; only the
     * public wrappers above convert Java objects and clear secret bytes.
     */
    private native static void deleteCertificate(byte[] hashPublicKey, byte[] serialNumber);

    private native static void addCertificate(byte[] hashPublicKey, byte[] serialNumber, byte[] certRaw, boolean isRoot);

    private native static void addKeyPair(byte[] hashPublicKey, byte[] serialNumber, byte[] certRaw, String path, byte[] keyData, String label, boolean flag, String tag, byte[] unicodePassword);        

    private native static boolean createKeychain(String keychainPath, byte[] unicodePassword);
        
    private native static boolean deleteKeychain(String keychainPath);

    private native static long createKeychainRefUserPrompt(String keychainPath);    
    
    private native static long openKeychainRefUserPrompt(String keychainPath);
    
    private native static void releaseKeychainRef(long keychainRef);

    private native static void lockKeychain(String keychainPath);
    
    private native static byte[][ ] getMyEncryptionCertificates(String keychainPath);
    
    private native static byte[][ ] getMySigningCertificates(String keychainPath);
    
    private native static byte[][ ] getMyCertificates(String keychainPath);

    private native static byte[][ ] enumerateCertificates(String keychainPath);

    private native static byte[][ ] enumerateAnchorCertificates();
    
	private native static void viewCertificate(byte[] encodedCertificate);    
    
	private native static byte[][] buildCertificateChain(byte[] encodedCertificate);    
	
	private native static byte[][] buildCertificateChainWithAnchors(byte[] encodedCertificate, byte[][] anchors);    
	
    private native static long getPrivateKeyRef(byte[] encodedCertificate);  

    private native static long getPublicKeyRef(byte[] encodedCertificate);  
    
    private native static void releaseKeyRef(long keyRef);    
    
    private native static long generateRSAPrivateKeyRef(long keychainRef, int keyLength, boolean isSigning, boolean isDecrypting);

    private native static byte[] exportPublicKey(long rsaPublicKeyRef);
    
    private native static long importPublicKey(byte[] encodedPublicKeyBytes);
    
    private native static byte[] exportPrivateKey(long rsaPrivateKeyRef);   
    
    private native static boolean addCertificateForKey(long privateKeyRef, long keychainRef, String certName, byte[] encodedCertificate, String certSubject);

    private native static boolean addPrivateKeyAndCertificate(long keychainRef, byte[] hashPublicKey, byte[] serialNumber, byte[] certRaw, String label, byte[] keyData, String tag, boolean flag);

    private native static byte[] createSignature(long privateKeyRef, String signatureAlg, byte[] dataToSign);

    private native static byte[] createRSASignaturePKCS1v15Raw(long privateKeyRef, byte[] digestToEncodeAndSign);
    
    private native static boolean verifySignature(long publicKeyRef, String signatureAlg, byte[] toSign, byte[] signature);
    
    private native static byte[] createEncryptedData(long publicKeyRef, String encryptionAlg, byte[] dataToDecrypt);

    private native static byte[] createDecryptedData(long privateKeyRef, String decryptionAlg, byte[] dataToDecrypt);        

    private native static byte[] keyAgree(long ownPrivateKeyRef, long otherPublicKeyRef, String keyAgreeAlg, byte[] sharedInfo, int keyLength);   
    
    private native static void deleteKeychainKey(long privateKeyRef);
    
    private native static void deleteKeyPair(byte[] hashPublicKey, byte[] serialNumber);    
    
    private native static String getApplicationSupportDirectory();    
    
    private native static String getBundleName();    
    
    private native static String getEPFLoginID(byte[] hashPublicKey, byte[] serialNumber);

    private native static byte[] encryptForSmartCardDriver(byte[] seed, byte[] newKey, byte[] newKeySasyKey);

    private native static byte[][] getMyTokenCertificates(String keychainPath);

    private native static boolean isMarkedAsTrusted(byte[] encodedCertificate);        
    
    /**
     * Returns the directory path reported by native code.
     */
    public static String getApplicationSupportFolder()
    {
    	return getApplicationSupportDirectory();
    }
    
    /**
     * Returns the bundle name reported by native code.
     */
    public static String getApplicationName()
    {
    	return getBundleName();
    }

    /**
     * Looks up a login ID using the same hash and serial number pair as the add and delete calls.
     */
    public static String getEPFLoginIDWithCertificate(X509Certificate certificate) throws NoSuchAlgorithmException, NoSuchProviderException, CodingException
    {
    	traceLog.trace("[getEPFLoginIDWithCertificate]", TraceLevel.FINEST);
        return getEPFLoginID(hashPublicKey(certificate), certificate.getSerialNumber()
                .toByteArray());
    }

    /**
     * Passes the three byte arrays to native code, then clears the copy taken from the
     * SecureByteArray before returning the result.
     */
    public static byte[] encryptForSmartCardDriver(byte[] seed, byte[] newKey, SecureByteArray newKeySasyKey)
    {
        traceLog.trace("[encryptForSmartCardDriver]", TraceLevel.FINEST);
        byte[] secureNewKeySasyKey = newKeySasyKey.getByteArray();
        byte[] encryptedData = encryptForSmartCardDriver(seed, newKey, newKeySasyKey.getByteArray());
        SecureUtils.wipe(secureNewKeySasyKey);
        return encryptedData;
    }

    /**
     * Queries token certificates with the given token string as the native path argument and
     * removes duplicates by serial number.
     */
    public static X509Certificate[] getMySmartCardCertificates(String smartCardToken)
    {
    	return toUniqueCertificates(getMyTokenCertificates(smartCardToken));
    }    
  
    /**
     * Sends only the certificate's encoding; the returned flag comes from native code.
     */
    public static boolean isCertMarkedAsTrusted(X509Certificate cert)
    {
    	return isMarkedAsTrusted(cert.toByteArray());
    }

    /**
     * Private, so the class, which is also abstract, is used only through its static methods.
     */
    private JniKeychain()
    {
    }
}
