/*
 * Ties the PKCS #1 v1.5 RSA signature to SHA-512 and its DigestInfo prefix.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class Pkcs1v15Sha512RsaSignature extends Pkcs1v15RsaSignature {

  Pkcs1v15Sha512RsaSignature() {
    super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, SHA512_DIGEST_INFO);
  }

}
