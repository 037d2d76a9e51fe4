package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#1 signature whose private-key step runs on a PKCS#11 device through RsaPkcs11RawSigner.
 * Only signing works: public-key init throws unchecked, while the verify methods throw
 * SignatureException.
 */
abstract class AbstractRsaPkcs11Signature extends RsaPkcs1Signature {
  
  AbstractRsaPkcs11Signature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo, byte[] prefix) {
    super(digestAlgInfo, new RsaPkcs11RawSigner(), prefix);
  }

  final protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
      throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
  }

  final protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }

  final protected boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length) throws SignatureException {
    throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
  }
}
