package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on SHA256 digests.
 */
final class PssSha256Signature extends PssSignatureBase
{

   /**
    * Create an RSA signature engine based on SHA256.
    */
	PssSha256Signature()
   {
      // The digest info and the prefix passed here are both the SHA256 pair.
      super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, SHA256_PREFIX);
   }

} // end of PssSha256Signature
