/*
 * Ties the PKCS #1 v1.5 RSA signature to SHA-224 and its DigestInfo prefix.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Pkcs1v15Sha224RsaSignature extends Pkcs1v15RsaSignature {

  Pkcs1v15Sha224RsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, SHA224_DIGEST_INFO);
  }

}
