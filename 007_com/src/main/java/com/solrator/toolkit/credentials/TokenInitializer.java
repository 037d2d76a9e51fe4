/*
 * Writes a credential's digital identity onto a PKCS#11 token as a new token-based profile, with
 * one write per instance. apply checks the source credential's state and that no write has
 * happened yet. writeIdentity then opens sessions on the slot, fills in default protection
 * settings, a fresh random salt and auxiliary secret, and passes the profile reader to
 * writeFreshIdentities. On failure it resets this object and closes the sessions; on every path it
 * wipes and drops the PIN buffers. Key generation and password change are refused.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * profileVersion, macAlgorithm, auxSecret and the other profile settings used here are inherited
 * fields, not declared in this class.
 */
final class TokenInitializer extends TokenWriter
{
   private TokenDeletionMechanism deletionMechanism;

   /**
    * True from construction until writeIdentity succeeds; once it is false, apply refuses any
    * further write.
    */
   private boolean writePending;

   /**
    * Non-null only with the second constructor; it is passed to openSessions and, as a null check,
    * to TokenProfileReader.create.
    */
   private String tokenLabel;

   private SecureStringBuffer pinConfirm;

   private SecureStringBuffer pin;

   void writeIdentity(CertKeyEntry cmpV2KeyCertPairs) throws UserFatalException
   {
      this.profileVersion = 3;
      // Only an EpfCredentials source supplies its own profile version; any other credential keeps
      // 3.
      try { this.profileVersion = ((EpfCredentials) credential).getProfileVersion(); }
      catch (ClassCastException ex) { }

      // Collect the key information that is written to the token
      this.apfKeyInfo = new ArrayList<CertKeyEntry>();
      for (Iterator<CertKeyEntry> it = credential.getStore().getEntries().iterator(); it.hasNext();)
      {
          CertKeyEntry certKeyEntry = (CertKeyEntry)it.next();
          Integer keyUsage = certKeyEntry.getAttributes().getKeyUsage();
          // Only entries with no key usage, or with usage 8 or 4, are kept, as new CertKeyEntry
          // objects built from them, so that reset can wipe them.
          if (null == keyUsage || keyUsage.intValue() == 8 || keyUsage.intValue() == 4)
              this.apfKeyInfo.add(new CertKeyEntry(certKeyEntry));
      }

      TokenProfileReader profileReader = null;
      User user = credential.getUser();
      this.publicUserCerts = user.getClientSettings().getPublicTokenCerts();
      try
      {
         // Initialize the token connection
         this.jnip11 = this.p11LibConn.getJNIPKCS11();
         long sessionSessionHandle[] = TokenProfileReader.openSessions(
               this.jnip11,
               super.slotId,
               credential.getPassword(),
               this.pin,
               this.pinConfirm,
               this.tokenLabel);
         // openSessions returns two handles: index 0 goes to sessionHandle, which the logout
         // listener receives, and index 1 goes to session, which is logged out on failure.
         super.sessionHandle = sessionSessionHandle[0];
         super.session = sessionSessionHandle[1];
         profileReader = TokenProfileReader.create(
               this.p11LibConn,
               this.jnip11,
               super.slotId,
               super.sessionHandle,
               super.session,
               this.tokenLabel != null,
               this.deletionMechanism);
         // Set defaults for settings that are not yet defined
         if (this.macAlgorithm == null)
         {
            this.macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
            this.protectionAlgorithm = EntrustProfileProtectionAlgorithms.toProtectionId(this .macAlgorithm);
         }
         if (this.hashCount == 0)
            this.hashCount = 2;
         this.protectedData = new HashMap<String, String>();
         // The store's password history is Base64-encoded into 'pwHistory', the same entry
         // TokenCredentialLoader decodes.
         String pwHistoryValue = Util.toASCIIString(Util.Base64Encode(credential.getStore().getSecret().getEncoded()));
         this.protectedData.put("pwHistory", pwHistoryValue);
         this.passwordToken = new HashMap<String, String>();
         this.passwordToken.put("Protection", new Integer(this.protectionAlgorithm ));
         this.passwordToken.put("Profile Version", new Integer(this.profileVersion));
         this.hasAuxProfile = 1;
         // hasAuxProfile ends as 1 only when auxProfileEnabled is set.
         if (!this.auxProfileEnabled) this.hasAuxProfile = 0;
         // Generate a random salt
         SecureRandom secRand = Entrust.getDefaultSecureRandomInstance();
         // Each write gets a new 8-byte salt and a new 16-byte auxiliary secret.
         this.entrustSalt = new byte[8];
         secRand.nextBytes(this.entrustSalt);
         // Generate a random auxiliary secret
         this.auxSecret = new byte[16];
         secRand.nextBytes(this.auxSecret);
         // Public user or CA certificates need the auxiliary secret
         if (this.publicUserCerts || this.publicCACerts)
            profileReader.setAuxSecret(this.auxSecret);
         // Write the identity to the token
         writeFreshIdentities(profileReader);
         // Cleared only after a successful write, so after a failure apply still accepts this
         // instance.
         this.writePending = false;
      }
      catch (Exception ex)
      {
         // reset wipes the collected key entries; then the reader is aborted, the session logged
         // out and both handles closed, with errors ignored.
         this.reset();
         // Release the token-profile reader and the session
         if (profileReader != null)
            profileReader.abort();
         try
         {
            this.jnip11.logout(super.session);
         }
         catch (Exception ex1)
         {
         }
         try
         {
            this.jnip11.closeSession(super.sessionHandle);
            this.jnip11.closeSession(super.session);
         }
         catch (Exception ex1)
         {
         }
         super.session = 0;
         throw new UserFatalException("An error occured while writing an Entrust " + "Digital Identity to a Cryptoki device", ex);
      }
      finally
      {
         // The PIN buffers are wiped and dropped on success and failure alike.
         if (profileReader != null)
            profileReader.release();
         profileReader = null;
         // Zeroize the PIN and the PIN confirmation buffers
         if (this.pin != null)
         {
            this.pin.wipe();
            this.pin = null;
         }
         if (this.pinConfirm != null)
         {
            this.pinConfirm.wipe();
            this.pinConfirm = null;
         }
      }
      // Log out from the PKCS#11 session once the user logs out
      user.addLogoutListener(new SessionLogoutListener( this.p11LibConn, super.slotId, super.sessionHandle, false));
   }

   /**
    * Sets publicCACerts; when it is true, writeIdentity hands the auxiliary secret to the profile
    * reader.
    */
   void setKeepAuxProfile(boolean publicCACerts)
   {this.publicCACerts = publicCACerts;}

   void setDeletionMechanism(TokenDeletionMechanism deletionMechanism)
   {this.deletionMechanism = deletionMechanism;}

   /**
    * After the base-class reset, wipes every collected key entry and empties the list.
    */
   void reset()
   {
      super.reset();
      // Release the sensitive data from this object
      if (this.apfKeyInfo != null)
      {
         for (Iterator it = this.apfKeyInfo.iterator(); it.hasNext();)
         {
            CertKeyEntry certKeyEntry = (CertKeyEntry) it.next();
            if (certKeyEntry != null) certKeyEntry.wipe();
            it.remove();
         }
      }
   }

   int getState()
   {return 3;}

   KeyGenerationUtil getKeyGenerator() throws UserFatalException
   {throw new UserFatalException("Key-Management operations are not supported with a TokenInitializer");}

   /**
    * Accepts only sources that report state 0, 1 or 7 (TokenCredentialLoader reports 6 and is
    * refused), and only while the write is still pending.
    */
   void apply(CredentialSession credential) throws UserFatalException
   {
      int state = credential.getState();
      if (state != 0 &&
          state != 1 &&
          state != 7)
         throw new UserFatalException("Invalid credential-reader credential-writer " +
                     "combination; a TokenInitializer cannot be used to " +
                      "write a Digital Identity that was read using the credential-reader");
      if (!this.writePending)
         throw new UserFatalException("The credential-writer is only capable of a single " +
                                       "write operation, which has already been done");
      this.credential = credential;
   }

   /**
    * Returns writePending, so it is true until writeIdentity succeeds.
    */
   boolean isComplete()
   {return this.writePending; }

   void changePassword(CredentialSession credential, SecureStringBuffer newPassword, SecureStringBuffer reenterNewPassword) throws UserFatalException
   {throw new UserFatalException("Password-change operation is not supported with a TokenInitializer"); }

   /**
    * Variant with a PIN confirmation; tokenLabel stays null.
    */
   TokenInitializer(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer pin, SecureStringBuffer pinConfirm, String writeMatchPattern, String ignoreMatchPattern, String hashAlgorithm, int ldapHashVariant, int kdfIterationCount)
   {
      super(writeMatchPattern, ignoreMatchPattern, hashAlgorithm, ldapHashVariant, kdfIterationCount);
      this.p11LibConn = connection;
      super.slotId = slotId;
      this.pin = pin;
      this.pinConfirm = pinConfirm;
      this.writePending = true;
   }

   /**
    * Labelled variant; pinConfirm stays null.
    */
   TokenInitializer(long slotId, PKCS11LibraryConnection connection, SecureStringBuffer pin, String tokenLabel,String writeMatchPattern, String ignoreMatchPattern, String hashAlgorithm, int ldapHashVariant, int kdfIterationCount)
   {
      super(writeMatchPattern, ignoreMatchPattern,hashAlgorithm, ldapHashVariant, kdfIterationCount);
      this.p11LibConn = connection;
      super.slotId = slotId;
      this.pin = pin;
      this.tokenLabel = tokenLabel;
      this.writePending = true;
   }
}
