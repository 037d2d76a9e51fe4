package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * Implementation of the {@link java.security.interfaces.DSAPrivateKey} interface for keys stored in
 * cryptographic hardware.
 * <p>
 * Note that the {@link #getX()} method throws a {@link RuntimeException} in this implementation:
 * this is because private key material cannot be extracted from cryptographic tokens.
 */
public final class TokenDSAPrivateKey extends TokenPrivateKey implements DSAPrivateKey
{
   private DSAParams params;

   public TokenDSAPrivateKey(final PKCS11LibraryConnection pkcs11Connection, final long session, final long objectHandle, final long slotID)
   {
      super(pkcs11Connection, session, objectHandle, slotID);
   }

   /** Returns "DSA" */
   public String getAlgorithm()
   {
      return "DSA";
   }

   /**
    * Extracts the DSA parameters (P, Q and G) from the private key object stored in the cryptographic hardware.
    */
   public DSAParams getParams()
   {
      if(params == null)
      {
         try
         {
            // Each call here queries the token using this key's session and object handle.
            return getPKCS11LibraryConnection().getJNIPKCS11().getDSAParams( getSession(), getObjectHandle());
         }
         catch(Exception ex)
         {
            // Any failure is wrapped unchecked because DSAKey.getParams declares no checked
            // exceptions.
            throw new RuntimeException("Unable to extract the DSA parameters from the PKCS#11-based DSA private key", ex);
         }
      }

      return params;
   }

   /**
    * Returns the length of the {@link #getParams} P parameter in bits.
    */
   public int getKeyLength()
   {
      // SETUP: extract P
      final DSAParams params = getParams();
      // The key length is the bit length of P, so a 2048-bit P gives 2048; this needs a token
      // round trip through getParams.
      final BigInteger P     = params.getP();

      // RETURN: number of bits in P
      return P.bitLength();
   }

   /**
    * Throws a <code>RuntimeException</code> because private key material cannot be extracted from cryptographic hardware.
    * @throws RuntimeException always.
    */
   public BigInteger getX()
      throws RuntimeException
   {
      // DSAPrivateKey requires getX, but private values never leave the token, so every call
      // throws.
      throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based DSA private key");
   }

   /**
    * Serialization still fails, because TokenKey.writeObject and readObject always throw.
    */
   private static final long serialVersionUID = 0L;
}
