package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on SHA512 digests.
 */
final class PssSha512Signature extends PssSignatureBase
{

   /**
    * Create an RSA signature engine based on SHA512.
    */
   PssSha512Signature()
   {
      // The digest info and the prefix passed here are both the SHA512 pair.
      super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, SHA512_PREFIX);
   }

} // end of PssSha512Signature
