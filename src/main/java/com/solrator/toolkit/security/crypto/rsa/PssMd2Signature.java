package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on MD2 digests.
 */
final class PssMd2Signature extends PssSignatureBase
{

   /**
    * Create an RSA signature engine based on MD2.
    */
   PssMd2Signature()
   {
      super(DigitalSignatureImpl.DigestAlgorithmInfo.MD2, MD2_PREFIX);
   }

} // end of PssMd2Signature
