/*
 * Ties the PKCS #1 v1.5 RSA signature to SHA-384 and its DigestInfo prefix.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Pkcs1v15Sha384RsaSignature extends Pkcs1v15RsaSignature {

  Pkcs1v15Sha384RsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, SHA384_DIGEST_INFO);
  }

}
