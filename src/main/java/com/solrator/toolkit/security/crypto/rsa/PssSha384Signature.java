package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * An RSA signature engine based on SHA384 digests.
 */
final class PssSha384Signature extends PssSignatureBase
{

   /**
    * Create an RSA signature engine based on SHA384.
    */
   PssSha384Signature()
   {
      // The digest info and the prefix passed here are both the SHA384 pair.
      super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, SHA384_PREFIX);
   }

} // end of PssSha384Signature
