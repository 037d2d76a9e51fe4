/*
 * Signs and verifies RSA signatures with PKCS #1 v1.5 padding over a DigestInfo block: a fixed
 * per-algorithm prefix followed by the message digest. Each subclass passes one prefix table and
 * its digest algorithm to the constructor, which builds a reusable buffer starting with that
 * prefix. Signing needs the private-key init first: it writes the digest into the buffer's tail
 * and gives the block to a cipher that pads it and applies the private key. Verification needs the
 * public-key init: it recovers the block with the public key, rebuilds the expected block from the
 * digest, and compares the two.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Supports the RSA signature scheme with PKCS #1 V1.5 padding, where the
 * digest is encoded as a DigestInfo message.
 */
abstract class Pkcs1v15RsaSignature extends RsaSignatureImpl {
  /**
   * Each table is the fixed header placed before a digest; its length plus the digest size sets
   * the minimum key size checked in the public-key init.
   */
  static final byte[] MD2_DIGEST_INFO = {
      0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
      (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10
  };
  static final byte[] MD5_DIGEST_INFO = {
      0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
      (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10
  };
  static final byte[] SHA1_DIGEST_INFO = {
      0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
      0x00, 0x04, 0x14
  };
  static final byte[] SHA224_DIGEST_INFO = {
      0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
      0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c
  };
  static final byte[] SHA256_DIGEST_INFO = {
      0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
      0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
  };
  static final byte[] SHA384_DIGEST_INFO = {
      0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
      0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30
  };
  static final byte[] SHA512_DIGEST_INFO = {
      0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65,
      0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40
  };
  /**
   * Prefix plus room for one digest; the prefix is copied once in the constructor and only the
   * tail is overwritten by each sign call.
   */
  private byte[] paddedEncodedDigest;
  private byte[] digestInfoPrefix;
  /**
   * Set by the public-key init and read only by verification; keySizeBytes is also the only
   * signature length verification accepts.
   */
  private RSAPublicKey publicKey;
  private int keySizeBytes;
  /**
   * Expected encoded block, one key size long, rebuilt on each verify and zeroed afterwards.
   */
  private byte[] signatureBuffer;
  /**
   * Set only by the private-key init, so the signing methods need that init first.
   */
  private Cipher cipher;

  Pkcs1v15RsaSignature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgorithmInfo, byte[] digestInfoPrefix) {
    super(digestAlgorithmInfo);

    this.digestInfoPrefix = digestInfoPrefix;
    // Example: with the 19-byte SHA-256 table and a 32-byte digest, this array is 51 bytes and the
    // prefix fills bytes 0 to 18.
    this.paddedEncodedDigest = new byte[digestInfoPrefix.length + getDigestSize()];
    System.arraycopy(digestInfoPrefix, 0, paddedEncodedDigest, 0, digestInfoPrefix.length);
  }

  @Override
  protected final void engineInit(PublicKey key, AlgorithmParameterSpec algParams) throws InvalidKeyException {
    if (algParams != null) {
      throw new InvalidKeyException("Invalid Algorithm Parameters: Algorithm parameters are not supported");
    }

    // Null is checked first because the non-RSA branch below calls key.getClass().
    if (key == null) {
      throw new InvalidKeyException("The key cannot be null");
    }

    if (key instanceof RSAPublicKey) {
      RSAPublicKey rsaPublicKey = (RSAPublicKey)key;

      // Determine the key length in bytes.
      keySizeBytes = DigestAlgorithmChecker.getPublicKeyLength(rsaPublicKey);
      publicKey = rsaPublicKey;

      // Allocate the buffer for the expected encoded block.
      if (signatureBuffer == null || signatureBuffer.length != keySizeBytes) {
        signatureBuffer = new byte[keySizeBytes];
      }

      // Verify that the key is not too short to be used with the selected
      // digest algorithm. The DigestInfo message plus at least 11 bytes of
      // PKCS #1 padding must fit within the RSA block.
      int rsaBlockLenOfDigestInfo = digestInfoPrefix.length + getDigestSize() + 11;
      if (keySizeBytes < rsaBlockLenOfDigestInfo) {
        throw new InvalidKeyException("The RSA key is not strong enough to be used with the RSA_PKCS1_v1_5 algorithm when configured to use the '" + getDigestAlgId().getAlgorithm()
                + "' digest algorithm; key must have a strength of at least " + (rsaBlockLenOfDigestInfo << 3) + " bits");
      }
    } else {
      throw new InvalidKeyException("When initializing for signature verification an RSA public key is required (Expected: instance of " + RSAPublicKey.class.getName() + ", Actual: "
                                    + key.getClass().getName() + ")");
    }
  }

  @Override
  protected final void engineInit(PrivateKey key, AlgorithmParameterSpec algParams) throws InvalidKeyException {
    // An InvalidKeyException from the cipher is rethrown unchanged; any other failure, such as a
    // missing algorithm or provider, is wrapped as InvalidKeyException with its message.
    try {
      cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
      cipher.init(Cipher.ENCRYPT_MODE, key);
    } catch(InvalidKeyException ex) {
      throw ex;
    } catch(Exception ex) {
      throw new InvalidKeyException("RSA signature failed to initialize for signing: " + ex.getMessage());
    }
  }

  @Override
  protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    // The digest is right-aligned, so a digest of getDigestSize() bytes lands directly after the
    // prefix, e.g. at offset 19 of the 51-byte buffer.
    System.arraycopy(digest, 0, this.paddedEncodedDigest, this.paddedEncodedDigest.length - digest.length, digest.length);
    try {
      return cipher.doFinal(this.paddedEncodedDigest);
    } catch(Exception ex) {
      throw new SignatureException("Signature generation error: " + ex.getMessage());
    }
  }

  @Override
  protected final int engineSignUsingDigest(byte[] digest, byte[] sbuf, int offset, int len) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    System.arraycopy(digest, 0, this.paddedEncodedDigest, this.paddedEncodedDigest.length - digest.length, digest.length);
    try {
      // Returns the number of signature bytes the cipher wrote into sbuf starting at offset.
      return cipher.doFinal(this.paddedEncodedDigest, 0, this.paddedEncodedDigest.length, sbuf, offset);
    } catch(Exception ex) {
      throw new SignatureException("Signature generation error: " + ex.getMessage());
    }
  }

  @Override
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    // The signature length must equal the key size; otherwise verification
    // fails.
    if (sigBytes.length != keySizeBytes) {
      // A wrong length yields false before any RSA work rather than an exception.
      return false;
    }

    byte[] decryptedSignature = null;

    try {
      // Recover message
      try {
        // If the public operation rejects the signature, verification reports false instead of
        // throwing.
        decryptedSignature = DigestAlgorithmChecker.publicOperation(publicKey, keySizeBytes, sigBytes);
      } catch(SignatureException e) {
        // The message could not be recovered - return with verification failed.
        return false;
      }

      // Encode digest into signature buffer
      DigestAlgorithmChecker.encodeDigestInfoBlock(digest, keySizeBytes, digestInfoPrefix, this.signatureBuffer);

      // Compare results - this function should not be vulnerable to a
      // timing attack since none of this input data is intended to remain
      // secret.
      return Arrays.equals(decryptedSignature, this.signatureBuffer);
    } finally {
      // Runs on the early return as well as after the comparison; zeroing signatureBuffer is
      // harmless because the next verify rebuilds it.
      SecureUtils.wipe(signatureBuffer);
      SecureUtils.wipe(decryptedSignature);
      decryptedSignature = null;
    }
  }

  @Override
  protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes, int offset, int len) throws SignatureException {
    // The slice is copied into an exact-length array so the length check in the two-argument
    // overload applies to len.
    byte[] copy = new byte[len];
    System.arraycopy(sigBytes, offset, copy, 0, len);
    try {
      return engineVerifyUsingDigest(digest, copy);
    } finally {
      SecureUtils.wipe(copy);
      copy = null;
    }
  }

}
