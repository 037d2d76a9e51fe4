package com.solrator.toolkit.security.crypto.rsa;

/**
 * The RSA signature implementation without a digest algorithm.
 */
final class RawRsaSignature extends PssSignatureBase
{

   /**
    * Create an RSA signature engine without a digest algorithm.
    */
   RawRsaSignature()
   {
      // A null digest info and an empty prefix, since no digest is used.
      super(null, new byte[0]);
   }

} // end of RawRsaSignature
