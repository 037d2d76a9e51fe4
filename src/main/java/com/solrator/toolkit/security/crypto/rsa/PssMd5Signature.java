package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on MD5 digests.
 */
final class PssMd5Signature extends PssSignatureBase
{
   /**
    * Create an RSA signature engine based on MD5.
    */
   PssMd5Signature()
   {
      // The digest info and the prefix passed here are both the MD5 pair.
      super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, MD5_PREFIX);
   }

} // end of PssMd5Signature
