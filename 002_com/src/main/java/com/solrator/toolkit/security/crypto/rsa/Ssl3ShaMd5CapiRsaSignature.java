/*
 * Pairs the SSL3_SHAMD5 digest information with the MS-CAPI RSA signature base.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Ssl3ShaMd5CapiRsaSignature extends CapiRsaSignature {

  Ssl3ShaMd5CapiRsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5);
  }

  /**
   * Returns the CAPI digest's own output unchanged, with no further encoding.
   */
  @Override
  protected byte[] engineDigestUsingCapiDigest(CapiDigest digest) throws CapiException {
    return digest.digest();
  }

}
