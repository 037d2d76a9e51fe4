package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.PrivateKey;

/**
 * The <code>TokenPrivateKey</code> class represents a private key stored in a cryptographic hardware.
 */
public abstract class TokenPrivateKey
   extends TokenKey
   implements    PrivateKey
{
   public TokenPrivateKey(final PKCS11LibraryConnection connection, final long session, final long objectHandle, final long slotID)
   {
      super(connection, session, objectHandle, slotID);
   }

   /** Returns a string identifying the type of the key storage in cryptographic hardware */
   public final String getType()
   {
      // This method is final, so RSA, DSA and EC token keys all report this same type string.
      return "TokenPrivateKey";
   }

   /**
    * This field has no effect on serialization, because TokenKey refuses to serialize or
    * deserialize.
    */
   private static final long serialVersionUID = 0L;
}
