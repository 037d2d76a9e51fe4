package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.ssl.SecurityProvider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Signs the supplied bytes directly with PKCS #1 padding and adds no DigestInfo prefix.
 * Verification compares the decrypted block byte for byte with the digest.
 */
final class RawRsaSignature extends RsaSignatureImpl {

  private Cipher cipher;

  RawRsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5);
  }

  /**
   * Initializes for verification; the signature is decrypted with the RSA
   * public key using PKCS #1 padding.
   * 
   * @throws InvalidKeyException
   *           if <CODE>key</CODE> can not be used to verify.
   */
  @Override
  protected final void engineInit(PublicKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
    try {
      // The cipher comes from the SSL security provider. InvalidKeyException passes through; any
      // other failure is rewrapped with only its message.
      cipher = SecurityProvider.getSecurityProvider().getCipherPublic("RSA/1/PKCS1Padding", SecurityProvider.CIPHER_DECRYPT, key, null, null);
    } catch(InvalidKeyException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new InvalidKeyException("RSA signature failed to initialize for verifying: " + ex.getMessage());
    }

  }

  /**
   * Initializes for signing; the input is encrypted with the RSA private key
   * using PKCS #1 padding.
   * 
   * @throws InvalidKeyException
   *           if <CODE>key</CODE> can not be used to sign.
   */
  @Override
  protected final void engineInit(PrivateKey key, AlgorithmParameterSpec params) throws InvalidKeyException {
    try {
      // Unlike verification, signing hands the PRNG to the cipher.
      cipher = SecurityProvider.getSecurityProvider().getCipherPublic("RSA/1/PKCS1Padding", SecurityProvider.CIPHER_ENCRYPT, key, null, getPrng());
    } catch(InvalidKeyException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new InvalidKeyException("RSA signature failed to initialize for signing: " + ex.getMessage());
    }
  }

  @Override
  protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    try {
      return cipher.doFinal(digest);
    } catch(Exception ex) {
      throw new SignatureException("Signature generation error: " + ex.getMessage());
    }
  }

  @Override
  protected final int engineSignUsingDigest(byte[] digest, byte[] sbuf, int offset, int len) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    try {
      return cipher.doFinal(digest, 0, digest.length, sbuf, offset);
    } catch(Exception ex) {
      throw new SignatureException("Signature generation error: " + ex.getMessage());
    }
  }

  /**
   * Verifies the passed-in <CODE>signature</CODE>.
   * 
   * @param sigBytes
   *          the signature bytes to be verified.
   * @return true if the signature was verified, false if not.
   */
  @Override
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes) throws SignatureException {
    // Verifies the whole array.
    return engineVerifyUsingDigest(digest, sigBytes, 0, sigBytes.length);
  }

  @Override
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes, int offset, int len) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    byte[] decrypted;
    try {
      // Unlike the other signature classes here, a signature that cannot be decrypted throws
      // SignatureException rather than returning false.
      decrypted = cipher.doFinal(sigBytes, offset, len);
    } catch(Exception ex) {
      throw new SignatureException("Signature verification  error: " + ex.getMessage());
    }

    // A decrypted block whose length differs from the digest gives false.
    return Arrays.equals(digest, decrypted);
  }
}
