package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECField;
import java.security.spec.ECParameterSpec;

/**
 * Implementation of the {@link java.security.interfaces.ECPrivateKey} interface for keys stored in
 * cryptographic hardware.
 * <p>
 * Note that the {@link #getS} method throws a {@link RuntimeException} in this implementation:
 * this is because private key material cannot be extracted from cryptographic tokens.
 * </p> 
 */

public class TokenECPrivateKey extends TokenPrivateKey implements ECPrivateKey
{
   private ECParameterSpec    params;

   public TokenECPrivateKey(final PKCS11LibraryConnection pkcs11Connection, final long session, final long objectHandle, final long slotID)
   {
      super(pkcs11Connection, session, objectHandle, slotID);
   }

   /** Returns "EC" */
   public String getAlgorithm()
   {
      return "EC";
   }

   /**
    * getKeyLength uses the field size of this curve, so a 256-bit prime field reports 256.
    */
   public ECParameterSpec getParams()
   {
      if(params == null)
      {
         try
         {
            // Each call here queries the token using this key's session and object handle.
            return getPKCS11LibraryConnection().getJNIPKCS11().getECDomainParams( getSession(), getObjectHandle());
         }
         catch(Exception ex)
         {
            // The failure is wrapped unchecked because ECKey.getParams declares no checked
            // exceptions.
            throw new RuntimeException("Unable to extract the EC domain parameters from the PKCS#11-based EC private key", ex);
         }
      }

      return params;
   }

   /**
    * Returns the length of the FieldID size in bits.
    */
   public int getKeyLength()
   {
      // SETUP: extract the curve field
      final ECField field = getParams().getCurve().getField();
      
      // RETURN: field size in bits
      return field.getFieldSize();
   }

   /**
    * Throws a <code>RuntimeException</code> because private key material cannot be extracted from cryptographic hardware.
    * @throws RuntimeException always.
    */
   public BigInteger getS()
   {
      // ECPrivateKey requires getS, but private values never leave the token, so every call
      // throws.
      throw new RuntimeException("Caught attempt to access private key material from a PKCS#11-based EC private key");
   }
   
   /**
    * Serialization still fails, because TokenKey.writeObject and readObject always throw.
    */
   private static final long serialVersionUID = 0L;
}
