/*
 * Wraps a native keychain key handle and tracks each open instance in a static set of weak
 * references, through the register and unregister helpers, so that keys never closed can be
 * reported. The static factories get a key from JniKeychain by its certificate; the import path
 * stores the key pair first and then fetches it back. The constructor registers the handle and
 * keeps the certificate, which later supplies the algorithm name, EC parameters and exported
 * public key. close releases the native handle, then deregisters and clears it. Every other
 * operation first calls SecurityEngine.assertCryptoOperationsAllowed.
 */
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

public class KeychainKey extends KeychainHandle {

  /**
   * Shared by all instances; register and unregister synchronize on this set. Its size counts keys
   * built with a nonzero handle and not yet closed, and the weak entries still let an unclosed key
   * be garbage collected.
   */
  static private Set<Reference<KeychainHandle>> openKeys = new HashSet<Reference<KeychainHandle>>();
  /**
   * Stays null when the constructor gets no certificate, and then getAlgorithmName, getParams and
   * exportPublicKey each throw KeychainException.
   */
  private X509Certificate certificate;
  /**
   * Use this method to print out information about Key Handles that have not
   * been closed with close().
   * 
   * @param printStackTraces
   *          Boolean that specifies whether printing is performed with stack
   *          dumps
   */
  static void reportOpenKeys(boolean printStackTraces) {
    reportOpenHandles(printStackTraces, openKeys, "KeyChainKey");
  }

  /**
   * getInstance
   * <p/>
   * Construct an KeychainKey instance from an identity Certificate.
   * 
   * @param identityCert
   *          A private identity certificate.
   * 
   * @return An KeychainKey instance.
   */
  public static KeychainKey getInstance(X509Certificate identityCert)
    throws KeychainException {
    try {
      SecurityEngine.assertCryptoOperationsAllowed();
      return com.solrator.toolkit.keychain.JniKeychain.getPrivateKeyChainKey(identityCert);
    } catch (KeychainException e) {
      throw e;
    }
  }

  public static KeychainKey importPrivateKeyAndCert(PrivateKey key,
    String keyAlgName,
    X509Certificate cert,
    String protection,
    boolean cachePassphrase,
    String passphrase,
    SecureStringBuffer alias) throws KeychainException {

    SecurityEngine.assertCryptoOperationsAllowed();

    try {
      try {
        // The key pair is stored first and then the stored private key is looked up by the same
        // certificate. Algorithm, provider and encoding failures are rethrown as KeychainException
        // with the cause kept.
        JniKeychain.addKeyPair(cert, protection, key.getEncoded(), keyAlgName, cachePassphrase, passphrase, alias);
        return JniKeychain.getPrivateKeyChainKey(cert);
      } catch (NoSuchAlgorithmException e) {
        throw new KeychainException(e.getMessage(), e);
      } catch (NoSuchProviderException e) {
        throw new KeychainException(e.getMessage(), e);
      } catch (CodingException e) {
        throw new KeychainException(e.getMessage(), e);
      }

    } finally {
    }
  }

  public static KeyPair generateKeyPair(EntrustAsymKeyType keyType) throws KeychainException {
    try {
      // The audit entry is written before the crypto-allowed check, so it is logged even when that
      // check throws.
      Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating Key in KeyChain");
      SecurityEngine.assertCryptoOperationsAllowed();
  
      try {
        // The algorithm name is compared without regard to case, so "rsa" and "RSA" both match.
        if ("RSA".equalsIgnoreCase(keyType.getKeyAlgorithm())) {
          Fips140AuditLogger.writeFipsAuditLog("Generating an RSA key in the KeyChain");
          return null;
        }
      } catch (KeychainException e) {
        throw e;
      }
  
      try {
        if ("EC".equalsIgnoreCase(keyType.getKeyAlgorithm())) {
          Fips140AuditLogger.writeFipsAuditLog("Generating an EC key in the KeyChain");
        }
        return null;
      } catch (KeychainException e) {
        throw e;
      }
    } finally {
    }
  }

  KeychainKey(long keyHandle, X509Certificate cert) {
    super(keyHandle);
    // register ignores a zero handle, so a key built with handle 0 never appears in the open-key
    // report.
    register(openKeys, this);
    if(cert != null) {
      this.certificate = cert;
    }
  }

  public void close() {
    try {
      // Only a nonzero handle is released; passing true to unregister makes it call clearHandle
      // after the entry is removed from openKeys.
      if (0 != getHandle()) {
        JniKeychain.releaseKeyChainKey(m_handle);
        unregister(openKeys, this, true);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      throw e;
    } finally {
    }
  }

  /**
   * Rejects a negative offset or length, and any range that runs past the input. For example,
   * offset 4 and length 8 on a 10-byte input give 12 > 10 and throw
   * ArrayIndexOutOfBoundsException.
   */
  static byte[] rangeCheckedBytes(boolean checkLength, byte[] input, int offset, int length)
    throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();

      if ((offset < 0) || (length < 0)) {
        throw new ArrayIndexOutOfBoundsException();
      }

      if (offset + length > input.length) {
        throw new ArrayIndexOutOfBoundsException();
      }
      return new byte[0];
    } finally {
    }
  }

  /**
   * Runs the same checks as rangeCheckedBytes, but length comes before offset in the parameter
   * list, so callers must pass them in that order.
   */
  static byte[] rangeCheckedBytesAlt(boolean checkLength, byte[] input, int length, int offset)
    throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();

      if ((offset < 0) || (length < 0)) {
        throw new ArrayIndexOutOfBoundsException();
      }

      if (offset + length > input.length) {
        throw new ArrayIndexOutOfBoundsException();
      }
      return new byte[0];
    } finally {
    }
  }

  public String getAlgorithmName() throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();

      // The name comes from the certificate's public key; with no certificate, control falls
      // through to the exception after the try.
      if(certificate != null) {
        return certificate.getPublicKey().getAlgorithm();
      }
    } catch (KeychainException e) {
      throw e;
    } finally {
    }

    throw new KeychainException("The algorithm for this Keychain key is not supported");
  }

  public AlgorithmParameterSpec getParams() throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();
      // Parameters are returned only for an EcPublicKey. Any other key type, or a missing
      // certificate, ends in the exception below.
      if(certificate != null && certificate.getPublicKey() instanceof EcPublicKey) {

        return ((EcPublicKey) certificate.getPublicKey()).getParams();
      }
    } catch (KeychainException e) {
      throw e;
    } finally {
    }

    throw new KeychainException("The Parameters for this Keychain key are not supported");
  }

  public byte[] getKeyChainAttributeTypeAndValue(KeychainAttribute attribute)
    throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();

      return new byte[0];
    } finally {
    }
  }

  public PublicKey exportPublicKey() throws KeychainException {

    try {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(certificate != null) {
        // Returns the certificate's public key as that call gives it, with no conversion.
        return certificate.getPublicKey();
      }
    } catch (KeychainException e) {
      throw e;
    } finally {
    }

    throw new KeychainException("This KeychainKey was not associated with a public certificate!");

  }


  public void setKeyAttribute(KeychainAttributeTypeAndValue attr) throws KeychainException {
    try {
      SecurityEngine.assertCryptoOperationsAllowed();
    } finally {
    }
  }

}
