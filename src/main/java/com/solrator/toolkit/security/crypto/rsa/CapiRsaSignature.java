package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.CapiPrivateKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithCapiDigestImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Provides a base implementation for MS-CAPI RSA signature objects.
 * <p>
 * Only MS-CAPI RSA private keys are accepted; the signature is produced by signing the hash held by the
 * MS-CAPI digest object.
 */
abstract class CapiRsaSignature extends DigitalSignatureWithCapiDigestImpl {

  /**
   * Base constructor. Initializes the signature object to use the provided digest algorithm information.
   * 
   * @param digestAlgInfo  DigestAlgorithmInfo for hash algorithm to use in combination with RSA.
   */
  CapiRsaSignature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
    super(digestAlgInfo);
  }

  /**
   * Narrows the key to an MS-CAPI RSA private key. A key of the wrong type becomes an
   * InvalidKeyException. A null key passes the cast and is returned as null.
   */
  @Override
  protected CapiPrivateKey engineCheckKeyType(PrivateKey key) throws InvalidKeyException {
    try {
      return (CapiRsaPrivateKey)key;
    } catch(ClassCastException ex) {
      throw new InvalidKeyException("Only MS-CAPI RSA keys are supported; key must be an instance of '" + CapiRsaPrivateKey.class.getName() + "'");
    }
  }

  /**
   * The hash object held by the MS-CAPI digest produces the signature itself, so this class
   * performs no RSA operation.
   */
  @Override
  protected byte[] engineSignUsingCapiDigest(CapiDigest digest) throws CapiException {
    return digest.getHash().getSignedHash();
  }

}
