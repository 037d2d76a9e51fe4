package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SymmetricKeyType;

import javax.crypto.SecretKey;

/**
 * The <code>TokenSymmetricKey</code> class represents a symmetric key stored in cryptographic hardware.
 */
public class TokenSymmetricKey extends TokenKey implements SecretKey
{
   private SymmetricKeyType  keyType;     // The type of key
   private Integer           keyLength;   // The length of the symmetric key, in bits

   public TokenSymmetricKey(final PKCS11LibraryConnection pkcs11LibraryConnection,
                                final long session,
                                final long objectHandle,
                                final long slotIdentifier)
   {
       super(pkcs11LibraryConnection, session, objectHandle, slotIdentifier);
   }

   /**
    * Returns the JCE name of the symmetric cipher associated with this key (e.g. "AES", "RC4", "DES", etc.)
    */
   public String getAlgorithm()
   {
      // The first call queries the token through getKeyType.
      return getKeyType().getAlgorithm();
   }

   /**
    * Returns the type of this key.
    */
   public SymmetricKeyType getKeyType()
   {
      // The key type is fetched once and cached. A failure leaves it null and is wrapped
      // unchecked, because SecretKey's methods declare no checked exceptions.
      if(keyType == null)
      {
         try
         {
            // Get the key type of the secret key
            keyType = SymmetricKeyType.getInstance(getPKCS11LibraryConnection().getJNIPKCS11().getKeyType(getSession(), getObjectHandle()));
         }
         catch(UserFatalException ex)
         {
            // unable to determine the key type
            throw new RuntimeException("Unable to determine the key type of the PKCS#11-based symmetric key", ex);
         }
      }

      return keyType;
   }

   /**
    * Returns the length of the key, in bits.
    * For keys with a variable length, this method results in a round-trip to the cryptographic hardware.
    * For keys with fixed length, this method returns the length that corresponds to this key type code.
    */
   public int getKeyLength()
   {
      // A null value means the length has not been computed yet; once computed, it is cached.
      if(keyLength == null)
      {
         // SETUP: extract key type
         final SymmetricKeyType keyType = getKeyType();

         // Key types with a value-length attribute vary in size and need a token round trip. Other
         // types use their fixed default length.
         if(keyType.hasValueLenAttribute())
         {
            try
            {
               // The token reports the length in bytes, and << 3 converts it to bits, so 32 bytes
               // gives 256.
               keyLength = getPKCS11LibraryConnection().getJNIPKCS11().getSecretKeyLength(getSession(), getObjectHandle()) << 3;
            }
            catch(UserFatalException ex)
            {
               // unable to determine the value length
               throw new RuntimeException("Unable to determine the key type", ex);
            }
         }
         else
         {
            // The default length is also in bytes, so a default of 24 gives 192 bits.
            keyLength = keyType.getDefaultLength() << 3;
         }
      }

      return keyLength;
   }

   private static final long serialVersionUID = 0L;
}
