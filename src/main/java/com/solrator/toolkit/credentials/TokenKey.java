package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.MechanismList;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.KeyWithLength;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;

/**
 * The <code>TokenKey</code> class represents a cryptographic key stored in hardware.
 */
public abstract class TokenKey implements KeyWithLength
{
   /**
    * These fields are transient and serialization is refused. PKCS#11 session and object handles
    * only mean something within the live library connection.
    */
   private transient PKCS11LibraryConnection connection;  // A reference to the connection to the library hosting the key
   private transient long                    session;     // The session handle in which this key object is accessible
   private transient long                    objectHandle;// The object handle of the key
   private transient long                    slotId;// The slot identifier
   private transient MechanismList           mechanismList;// List of supported mechanisms (obtained by probing the cryptographic hardware on the first call to assertMechanismSupported)


   public TokenKey(final PKCS11LibraryConnection connection, final long session, final long objectHandle, final long slotID)
   {
      // Only the connection is checked; the session, handle and slot values are stored as given.
      if(connection == null)
         throw new IllegalArgumentException("A PKCS#11 library connection is required (cannot be null)");

      this.connection              = connection;
      this.session                 = session;
      this.objectHandle            = objectHandle;
      this.slotId = slotID;
   }
   
   /**
    * Returns the connection to the PKCS#11 library hosting the key.
    */
   public final PKCS11LibraryConnection getPKCS11LibraryConnection()
   {
      return connection;
   }

   /**
    * Returns the session in which the hardware key is accessible.
    */
   public final long getSession()
   {
      return session;
   }

   /**
    * Returns the object handle for the key object in cryptographic hardware.
    */
   public final long getObjectHandle()
   {
      return objectHandle;
   }

   /**
    * Returns the slot that corresponds to the smart card reader or a card reader slot.
    */
   public final long getSlotID()
   {
      return slotId;
   }

   /**
    * Destroys critical data needed to access the hardware key.
    */
   public final void destroyCriticalData()
   {
      // Afterwards getPKCS11LibraryConnection returns null and both handles are 0. slotId and any
      // mechanism list already fetched are kept.
      connection = null;
      session    = 0;
      objectHandle    = 0;
   }

   /**
    * Asserts that the cryptographic hardware supports the given mechanism (obtained by probing the hardware
    * on the first call to this method).
    *
    * @param mechanismCode  a PKCS#11 mechanism code.
    * @throws               java.security.InvalidKeyException if the cryptographic hardware does not support the given mechanism.
    */
   public final void assertMechanismSupported(final long mechanismCode)
      throws InvalidKeyException
   {
      // Probe the cryptographic hardware to determine its supported mechanisms
      if(mechanismList == null)
      {
         try
         {
            // The list is fetched once per key and then reused. A failed probe leaves it null, so
            // the next call probes again.
            mechanismList = new PKCS11Information(connection).getMechanismList(slotId);
         }
         catch(UserFatalException ex)
         {
            // The failure is wrapped unchecked because only InvalidKeyException is declared. An
            // unsupported mechanism is reported separately below.
            throw new RuntimeException("Could not get information about cryptographic hardware", ex);
         }
      }
      
      // Is the mechanism supported?
      if(!mechanismList.hasMechanism(mechanismCode))
         throw new InvalidKeyException("The cryptographic hardware does not support the mechanism " + MechanismList.getMechanismName(mechanismCode));
   }

   /**
    * Returns <code>null</code>, as tokens do not provide access to private key material.
    */
   public final byte[] getEncoded()
   {
      // The security engine check still runs, even though no key material is returned.
      SecurityEngine.assertCryptoOperationsAllowed();

      return null;
   }

   /**
    * Returns <code>null</code>, as tokens do not provide access to private key material.
    */
   public final synchronized String getFormat()
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      return null;
   }

   private void writeObject(ObjectOutputStream out) throws IOException
   {
      // Writing always fails, and this covers every subclass too, because this class's data is
      // written during serialization.
      throw new SecurityException("Token keys cannot be serialized");
   }

   private void readObject(ObjectInputStream out) throws IOException, ClassNotFoundException
   {
      // Reading always fails as well, because handles from another session could not be used.
      throw new SecurityException("Token keys cannot be de-serialized");
   }
}
