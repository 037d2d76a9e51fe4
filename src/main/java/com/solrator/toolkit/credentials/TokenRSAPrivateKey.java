package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implementation of the {@link java.security.interfaces.RSAPrivateKey} interface for keys stored in
 * cryptographic hardware.
 * <p>
 * Note that the {@link #getPrivateExponent} method throws a {@link RuntimeException} in this implementation:
 * this is because private key material cannot be extracted from cryptographic tokens. 
 */
public final class TokenRSAPrivateKey extends TokenPrivateKey implements RSAPrivateKey
{
   private BigInteger modulus;   // The modulus of this RSA key

   public TokenRSAPrivateKey(final PKCS11LibraryConnection pkcs11Connection, final long session, final long objectHandle, final long slotID)
   {
      super(pkcs11Connection, session, objectHandle, slotID);
   }

   /** Returns "RSA" */
   public String getAlgorithm()
   {
      return "RSA";
   }

   /**
    * getKeyLength is the bit length of this modulus, so a 2048-bit modulus gives 2048.
    */
   public BigInteger getModulus()
   {
      if(modulus == null)
      {
         try
         {
            // Signum 1 reads the token's bytes as an unsigned magnitude; otherwise a leading byte
            // of 0x80 or higher would give a negative modulus. The value is cached only on
            // success, so a failure is retried on the next call.
            modulus = new BigInteger(1, getPKCS11LibraryConnection().getJNIPKCS11().getRSAPrivateKeyModulus(getSession(), getObjectHandle()));
         }
         catch(UserFatalException ex)
         {
            // The failure is wrapped unchecked because RSAKey.getModulus declares no checked
            // exceptions.
            throw new RuntimeException("Unable to extract the modulus from the PKCS#11-based RSA private key", ex);
         }
      }

      return modulus;
   }

   /**
    * Returns the length of the {@link #getModulus} method in bits.
    */
   public int getKeyLength()
   {
      // SETUP: extract modulus
      final BigInteger modulus = getModulus();
      
      // RETURN: number of bits in modulus
      return modulus.bitLength();
   }

   /**
    * Throws a <code>RuntimeException</code> because private key material cannot be extracted from cryptographic hardware.
    *
    * @return never returns
    */
   public BigInteger getPrivateExponent()
      throws RuntimeException
   {
      // RSAPrivateKey requires this method, but the exponent never leaves the token, so every call
      // throws.
      throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based RSA private key");
   }

   private static final long serialVersionUID = 0L;
}
