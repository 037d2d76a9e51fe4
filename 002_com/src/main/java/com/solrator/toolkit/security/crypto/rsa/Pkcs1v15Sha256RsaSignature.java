/*
 * Ties the PKCS #1 v1.5 RSA signature to SHA-256 and its DigestInfo prefix.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Pkcs1v15Sha256RsaSignature extends Pkcs1v15RsaSignature {

  Pkcs1v15Sha256RsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, SHA256_DIGEST_INFO);
  }

}
