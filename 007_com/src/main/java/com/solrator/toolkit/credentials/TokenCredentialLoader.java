/*
 * Loads a stored digital identity from a PKCS#11 token slot. open logs into a new session, reads
 * the token-based profile entries into a key list, reads a companion APF file when the profile
 * asks for one, then merges both key lists into the credential store. readTokenCredentials must
 * run before readApfFile, because it fills hasAuxProfile, auxSecret, entrustPath and entrustUser,
 * which decide whether and where the APF file is read. The slot, session handle and library
 * connection stay in fields so that failure cleanup and the logout listener can reach the session,
 * and release wipes the secret material held here.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Each instance is built around one slot and connection and touches the token only when open is
 * called; a fatal failure in open wipes this object's secrets through release.
 */
final class TokenCredentialLoader extends CredentialSession implements WriterSettings
{
   /**
    * Parsed from the 'Profile Version' entry of 'Password Token'; values above 3 turn on
    * attribute-based key reading and the 'Keys' section.
    */
   private int profileVersion;

   /**
    * Passed to the SessionLogoutListener that is registered at the end of a successful open.
    */
   private boolean cleanupPending;

   /**
    * Keys read from the APF file; readApfFile replaces it with a new empty list each time, so it
    * is empty rather than null when there is no auxiliary profile or no file.
    */
   private List<CertKeyEntry> apfKeyInfo;

   /**
    * Set to true when the CA certificate has to come from a public entry; the root and
    * intermediate CA reads then also use public entries.
    */
   private boolean publicCACerts;

   /**
    * True only when a user certificate was found through a public-entry fallback that uses the
    * auxiliary secret.
    */
   private boolean publicUserCerts;

   /**
    * This field and the two below come from the APF file's 'Password Token' section;
    * protectionAlgorithm is later replaced by the value the file reports after verification.
    */
   private int hashCount;

   private String macAlgorithm;

   private int protectionAlgorithm;

   /**
    * Raw bytes of the token's 'AuxProtSecret' entry; null when the entry is absent, and wiped by
    * release.
    */
   private byte[] auxSecret;

   /**
    * Always 0 or 1 after the token read; only 1 makes readApfFile open the APF file.
    */
   private int hasAuxProfile;

   /**
    * Name-to-value maps that parseEntries builds from the 'Password Token' and 'Protected'
    * entries.
    */
   private Map<String, String> passwordToken;

   private Map<String, String> protectedData;

   /**
    * Base name and directory of the APF file, read from public token entries.
    */
   private String entrustUser;

   private String entrustPath;

   private long slotId;

   /**
    * Opened in readTokenCredentials; open logs out of and closes it on failure, or hands it to the
    * logout listener on success.
    */
   private long sessionHandle;

   private JNIPKCS11 jnip11;

   private PKCS11LibraryConnection p11LibConn;

   /**
    * Splits newline-separated name=value lines at the first '=' of each line, so 'b=x=y' yields
    * name 'b' and value 'x=y'. A repeated name keeps its last value, and a line with no '=' fails
    * with an error that names the token entry.
    */
   private Map<String, String> parseEntries(String entryValues, String token) throws UserFatalException
   {
      StringTokenizer entries = new StringTokenizer(entryValues, "\n");
      Map<String, String> values = new HashMap<String, String>();
      while (entries.hasMoreElements())
      {
         String entry = entries.nextToken();
         if (entry == null || entry.length() == 0)
            continue;
         int seperatorIndex = entry.indexOf('=');
         if ( -1 == seperatorIndex)
            throw new UserFatalException("The token entry '"+ token + "' must contain a string of entry-value pairs " + "(<entry-name>=<value>\n<entry-name>=<value>)");
         values.put(entry.substring(0, seperatorIndex), entry.substring(seperatorIndex + 1));
      }
      return values;
   }

   /**
    * Matches entries by CertKeyEntry equality. APF entries come first, in APF order, and each is
    * replaced by its token counterpart when one exists; the unmatched token entries follow.
    * Example: APF [A, B] and token [B2, C], with B2 equal to B, give store order A, B2, C.
    */
   private void mergeKeyInfo(List<CertKeyEntry> tokenCredentials)
   {
      for (Iterator<CertKeyEntry> it = this.apfKeyInfo.iterator(); it.hasNext();)
      {
         CertKeyEntry certKeyEntry= (CertKeyEntry) it.next();
         int index = tokenCredentials.indexOf(certKeyEntry);
         if( -1 == index )
         {
            super.store.addEntry(certKeyEntry);
            continue;
         }
         // This key information is available in both the token-based profile
         // and the APF-file
         CertKeyEntry credential= (CertKeyEntry) tokenCredentials.get(index);
         // Removing the match from the token list keeps the second loop from adding it a second
         // time.
         tokenCredentials.remove(index);
         // The token entry wins, but it takes the APF certificate when it has none of its own.
         if (null == credential.getCertificate())
            credential.setCertificate(certKeyEntry.getCertificate());
         super.store.addEntry(credential);
      }
      // All remaining key entries are only available in the token-based
      // profile
      for (Iterator<CertKeyEntry> it = tokenCredentials.iterator(); it.hasNext();)
         super.store.addEntry((CertKeyEntry) it.next());
   }

   /**
    * Reads the file entrustUser plus '.apf' in directory entrustPath, and only when hasAuxProfile
    * is 1. A missing file silently leaves apfKeyInfo empty; any other failure, including the
    * version check below, is wrapped into one UserFatalException.
    */
   private void readApfFile() throws UserFatalException
   {
      this.apfKeyInfo = new ArrayList<CertKeyEntry>();
      if (this.hasAuxProfile == 1)
      {
         APFFile file = null;
         try
         {
            FileInputStream apfFileInput = null;
            try
            {
               apfFileInput = new FileInputStream(new File(this.entrustPath, this.entrustUser + ".apf"));
               file = new APFFile(apfFileInput);
            }
            catch (FileNotFoundException fnfe)
            {
               // Without an APF-file there is nothing more to read
               return;
            }
            finally
            {
               try
               {
                  apfFileInput.close();
               }
               catch (Exception ex)
               {
               }
            }
            this.protectionAlgorithm = file.getInt("Password Token", "Protection", true);
            this.macAlgorithm = file.getString("Password Token", "MAC Algorithm", true);
            this.hashCount = file.getInt("Password Token", "HashCount", true);
            int entrustProfileVersion = file.getInt("Password Token", "Profile Version", true);
            // Only versions 3 and 4 are accepted; 3 uses the legacy key layout, and 4 uses the
            // newer layout plus an optional certificate list.
            if (entrustProfileVersion != 3 && entrustProfileVersion != 4)
               throw new UserFatalException("Unsupported 'Profile Version'; supported - 3 or 4, " + "found - " + entrustProfileVersion);
            try
            {
               file.verifyPasswordToken(this.macAlgorithm, this.protectionAlgorithm, this.hashCount);
            }
            catch (UserFatalException ufe)
            {
               throw new UserFatalException("The is an error in the 'Password Token' section", ufe);
            }
            // Replaces the protection id read a few lines above with the one the file reports
            // after verification.
            this.protectionAlgorithm = file.getProtection();
            // The token's auxiliary secret is handed to the file before any key info is read from
            // it.
            file.setAuxSecret(this.auxSecret);
            if (entrustProfileVersion < 4)
               APFWriter.readLegacyKeyInfo(file, this.apfKeyInfo);
            else
               APFWriter.readKeyInfo(file, this.apfKeyInfo);
            if (entrustProfileVersion > 3)
            {
               // APF certificates are used only when the store has no certificate list left over
               // from readTokenCredentials, which sets that list from the token's intermediate CA
               // certificates.
               if (super.store.getCertificates() == null)
               {
                  List apfExtraCerts = APFWriter.readCertificates(file);
                  super.store.setCertificates(apfExtraCerts);
               }
            }
         }
         catch (Exception ex)
         {
            throw new UserFatalException("An error occured while reading from an " + "Entrust Digital Identity in APF format", ex);
         }
         finally
         {
            // The file is released on success and on failure; after a missing file it is still
            // null, so nothing is released.
            if (file != null)
               file.release();
            file = null;
         }
      }
   }

   /**
    * Logs into the slot, then reads the profile entries in the fixed order given below. It returns
    * the token's key entries and sets the CA certificates and password history directly on the
    * store. Any failure whose message contains CKR_PIN_INCORRECT becomes UserBadPasswordException,
    * and everything else becomes UserFatalException.
    */
   private List<CertKeyEntry> readTokenCredentials(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException
   {
      List<CertKeyEntry> tbpCredentials = new ArrayList<CertKeyEntry>();
      TokenProfileReader profileReader = null;
      profileReader = new TokenProfileReader();
      try
      {
         this.jnip11 = this.p11LibConn.getJNIPKCS11();
         // The handle goes into a field before any read, so open can log out of and close this
         // session if a later step fails.
         this.sessionHandle = this.jnip11.openSession(this.slotId, false);
         // Log in as the user (1 = CKU_USER); tokens with a protected
         // authentication path (256 = CKF_PROTECTED_AUTHENTICATION_PATH) get no PIN
         try
         {
            if (!this.jnip11.getTokenInfo(this.slotId).isFlagSet(256L))
               this.jnip11.login(this.sessionHandle, 1, password.toString());
            else
               this.jnip11.login(this.sessionHandle, 1, null);
         }
         catch (UserAlreadyLoggedInException ex)
         {
         }

         profileReader.initialize(this.p11LibConn, this.jnip11, this.slotId, this.sessionHandle);
         // Must come before the history step below, which builds a fresh PasswordHistory from
         // super.password when the token holds none.
         setPassword(password);
         // The order of actions is as follows -- Password-Token, Protected,
         // Options
         this.passwordToken = parseEntries(profileReader.readString( true, "Password Token", true), "Password Token");
         // Example: 'Profile Version=4' parses to 4, while a missing entry or 'four' ends the read
         // with a fatal error.
         String entryValue = (String) this.passwordToken.get("Profile Version");
         if (null == entryValue)
            throw new UserFatalException("The required entry 'Profile Version' in token entry " + "'Password Token' is missing");
         try
         {
            this.profileVersion = Integer.parseInt(entryValue);
         }
         catch (Exception ex)
         {
            throw new UserFatalException("The required entry 'Profile Version' in token entry " + "'Password Token' does not represent an integer");
         }
         // 'Protected' is required only from profile version 4 on.
         this.protectedData = parseEntries(profileReader.readString( true, "Protected", this.profileVersion > 3), "Protected");
         // Read the Password-History from the "Protected Data" section
         String pwHistory = (String) this.protectedData.get("pwHistory");
         if (pwHistory == null)
         {
            super.store.setSecret(new PasswordHistory(super.password));
         }
         else
         {
            try
            {
               byte[] pwHistoryBytes = Util.Base64Decode(Util.toASCIIBytes(pwHistory));
               super.store.setSecret(new PasswordHistory(pwHistoryBytes));
            }
            catch (Exception ex)
            {
               throw new UserFatalException("The required entry 'pwHistory' in token entry " + "'Protected' does not contain a properly formatted Password " + "History", ex);
            }
         }
         // Generate a state object from the content of the token entry 'Options'
         entryValue = profileReader.readString( true, "Options", false);
         // A missing or empty 'Options' entry only adds a status note, and the read continues.
         if (null == entryValue || entryValue.length() == 0)
         {
            user.getStatus().addStatus("OPTIONS_NOT_AVAILABLE","The 'Options' entry in the Entrust token-based " + "profile is missing or empty");
         }
         else
         {
            Map<String, String> options = parseEntries(entryValue, "Options");
            ProfileOptions profileState = super.store.getState();
            for (Iterator<Map.Entry<String, String>> it = options.entrySet().iterator(); it.hasNext();)
            {
               Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
               profileState.setOption((String) entry.getKey(), (String) entry.getValue());
            }
         }
         // If 'HasAuxProf' token has a non-zero and non-one value then ignore
         // the state of 'AuxProtSecret'
         Integer hasAuxProfIntValue = profileReader.readInteger( true, "HasAuxProf", false);
         if (hasAuxProfIntValue == null)
            this.hasAuxProfile = 0;
         else
         {
            this.hasAuxProfile = hasAuxProfIntValue.intValue();
            // Any other value, such as 2, is stored as 0.
            if (this.hasAuxProfile != 1)
               this.hasAuxProfile = 0;
         }
         // If 'HasAuxProf' has an int value of 1 then reading the
         // AuxProtSecret attribute is mandatory
         this.auxSecret = profileReader.readBytes( true, "AuxProtSecret", this.hasAuxProfile == 1);
         // With an auxiliary profile 'Entrust Path' and 'Entrust User' are
         // mandatory
         this.entrustPath = profileReader.readString( false, "Entrust Path", this.hasAuxProfile == 1);
         this.entrustUser = profileReader.readString( false, "Entrust User", this.hasAuxProfile == 1);
         boolean hasUserCerts = false;
         this.publicUserCerts = false;
         // First read as a private entry; the last flag is true only when there is no auxiliary
         // secret and the profile version is below 4.
         X509Certificate signingCertificate = profileReader.readCertificate(
               true,
               "Signing Certificate",
               null,
               true,
               this.auxSecret == null && this.profileVersion < 4);
         hasUserCerts |= signingCertificate != null;
         // If a secret is specified then look for a public signing
         // certificate
         if (!hasUserCerts && this.auxSecret != null)
         {
            profileReader.setAuxSecret(this.auxSecret);
            signingCertificate = profileReader.readCertificate( false, "Signing Certificate", null, true, this.profileVersion < 4);
            hasUserCerts |= signingCertificate != null;
            this.publicUserCerts = hasUserCerts;
         }
         if (null != signingCertificate)
         {
            // Read the key information for the signing key pair
            TokenPrivateKey tokenPrivKey = profileReader.readPrivateKey("Signing Key");
            CertKeyEntry signingCertKeyInfo = new CertKeyEntry(tokenPrivKey, signingCertificate);
            // Version 3 profiles carry no key attributes, so fixed ones are set: a verification
            // key that is not historical.
            if (this.profileVersion < 4)
            {
               KeyInfoAttributes attrs = signingCertKeyInfo.getAttributes();
               attrs.setKeyType("Verification");
               attrs.setHistorical(Boolean.FALSE);
            }
            else
               signingCertKeyInfo.setAttributes(profileReader.readKeyAttributes(signingCertKeyInfo.getLabel()));
            tbpCredentials.add(signingCertKeyInfo);
         }
         // It's possible that the token contains only the signing key-pair and
         // the
         // signing certificate and no other key pairs or private keys
         // Read the 'User Certificate'
         X509Certificate userCertificate = profileReader.readCertificate( !this.publicUserCerts, "User Certificate", null, true, this.profileVersion < 4);
         hasUserCerts |= userCertificate != null;
         // If a secret is specified then look for a public user certificate
         if (!hasUserCerts && this.auxSecret != null)
         {
            userCertificate = profileReader.readCertificate( false, "User Certificate", null, true, false);
            hasUserCerts |= userCertificate != null;
            this.publicUserCerts = hasUserCerts;
         }
         // Read the credentials of the 'User Certificate' from the profile in
         // the Entrust token
         if (null != userCertificate)
         {
            // 'Certificate History' names the key that belongs to the current user certificate.
            String certHistoryCommonName = profileReader.readString( true, "Certificate History", true);
            TokenPrivateKey tokenPrivateKeys[] = profileReader.readPrivateKeys( "Private Keys", true);
            for (int c = 0; c < tokenPrivateKeys.length; c++)
            {
               TokenPrivateKey tpk = tokenPrivateKeys[c];
               String commonName = profileReader.readKeyLabel("Private Keys", tpk .getObjectHandle());
               CertKeyEntry privDecKeyInfo = null;
               Boolean privDecObjectFlag = Boolean.TRUE;
               // Only the first key whose label matches the history name, ignoring case, gets the
               // user certificate and is marked not historical. Clearing certHistoryCommonName
               // turns every later key, even one with the same label, into a historical label-only
               // entry. Example: history 'Enc 2' with labels 'Enc 1', 'ENC 2', 'enc 2' gives
               // historical, current, historical.
               if (null == certHistoryCommonName || !certHistoryCommonName.equalsIgnoreCase(commonName))
               {
                  privDecKeyInfo = new CertKeyEntry(tokenPrivateKeys[c], commonName);
               }
               else
               {
                  privDecKeyInfo = new CertKeyEntry(tpk, userCertificate);
                  privDecObjectFlag = Boolean.FALSE;
                  certHistoryCommonName = null;
               }
               if (this.profileVersion < 4)
               {
                  KeyInfoAttributes attrs = privDecKeyInfo.getAttributes();
                  attrs.setKeyType("Encryption");
                  attrs.setHistorical(privDecObjectFlag);
               }
               else
                  privDecKeyInfo.setAttributes(profileReader .readKeyAttributes(privDecKeyInfo.getLabel()));
               tbpCredentials.add(privDecKeyInfo);
            }
         }
         // Profile versions above 3 also hold key pairs and certificates
         // under 'Keys' and 'Certificates'
         if (this.profileVersion > 3)
         {
            TokenPrivateKey[] tokenPrivateKeys = profileReader.readPrivateKeys( "Keys", false);
            if (null != tokenPrivateKeys)
            {
               for (int c = 0; c < tokenPrivateKeys.length; c++)
               {
                  TokenPrivateKey tpk = tokenPrivateKeys[c];
                  String commonName = profileReader.readKeyLabel("Keys", tpk .getObjectHandle());
                  CertKeyEntry cmpV2KeyInfo = new CertKeyEntry(tpk, commonName);
                  KeyInfoAttributes attrs = null;
                  attrs = profileReader.readKeyAttributes(commonName);
                  cmpV2KeyInfo.setAttributes(attrs);
                  // A key whose attributes are not single-use counts as dual-use, and that value
                  // feeds the certificate lookup flags below.
                  boolean dualUse = !attrs.isSingleUse();
                  X509Certificate cmpV2Certificate = null;
                  // Each key's certificate is looked up by its label; a certificate found here
                  // also marks that user certificates exist, which stops the later public
                  // fallbacks.
                  cmpV2Certificate = profileReader. readCertificate(!this.publicUserCerts, "Certificates", commonName, false, dualUse && (hasUserCerts || auxSecret == null));
                  hasUserCerts |= cmpV2Certificate != null;
                  // If a secret is specified then look for a public
                  // certificate
                  if (!hasUserCerts && this.auxSecret != null)
                  {
                     cmpV2Certificate = profileReader.readCertificate( false, "Certificates", commonName, false, dualUse);
                     hasUserCerts |= cmpV2Certificate != null;
                     this.publicUserCerts = hasUserCerts;
                  }
                  // The certificate may be null, which leaves a key-only entry.
                  cmpV2KeyInfo.setCertificate(cmpV2Certificate);
                  tbpCredentials.add(cmpV2KeyInfo);
               }
            }
         }
         // This value is updated depending upon whether 'CA Certificates'
         // has a private attribute or not
         this.publicCACerts = false;
         X509Certificate encKACertificate = profileReader.readCertificate(
               true,
               "CA Certificates",
               null,
               true,
               this.auxSecret == null);
         if (null == encKACertificate)
         {
            // Fall back to a public 'CA Certificates' entry
            if (!this.publicUserCerts)
               profileReader.setAuxSecret(this.auxSecret);
            this.publicCACerts = true;
            encKACertificate = profileReader.readCertificate( false, "CA Certificates", null, true, true);
         }
         super.store.setEncryptionCertificate(encKACertificate);
         // Extract the root CA certificate
         X509Certificate veriCACertificate = profileReader.readCertificate( !this.publicCACerts, "ROOT CA", null, true, false);
         super.store.setVerificationCertificate(veriCACertificate);
         // Extract the intermediate CA certificates
         List imediateCACertificates = profileReader.readCertificateList( !this.publicCACerts, "Intermediate CA Certificates", false);
         super.store.setCertificates(imediateCACertificates);
      }
      catch (Exception ex)
      {
         // The bad-password case is detected from the exception text alone; any other exception,
         // even a UserFatalException thrown above, is wrapped in a new one.
         if (ex.getMessage() != null && ex.getMessage().indexOf("CKR_PIN_INCORRECT") != -1)
            throw new UserBadPasswordException("Incorrect Password!");
         throw new UserFatalException( "An error occured while reading from an " + "Entrust Digital Identity on a Cryptoki device", ex);
      }
      finally
      {
         // The reader is released whether the read succeeded or failed.
         if (profileReader != null)
            profileReader.release();
         profileReader = null;
      }
      return tbpCredentials;
   }

   /**
    * Affects the logout listener only if called before open registers it, because the flag's value
    * is copied at that point.
    */
   void markCleanupPending()
   {
      this.cleanupPending = true;
   }

   public int getEntrustProfileVersion()
   {return this.profileVersion;}

   public List getAPFKeyInfo()
   {return this.apfKeyInfo;}

   public boolean isPublicCACerts()
   {return this.publicCACerts;}

   public boolean isPublicUserCerts()
   {return this.publicUserCerts;}

   int getHashCount()
   {return this.hashCount;}

   String getMacAlgorithm()
   {return this.macAlgorithm;}

   int getProtection()
   {return this.protectionAlgorithm; }

   byte[] getAuxProtSecret()
   {return this.auxSecret; }

   int getHasAuxProf()
   {return this.hasAuxProfile;}

   Map getPasswordTokenEntries()
   {return this.passwordToken; }

   Map getProtectedEntries()
   {return this.protectedData; }

   String getEntrustUser()
   {return this.entrustUser; }

   String getEntrustPath()
   {return this.entrustPath; }

   public long getSlotId()
   {return this.slotId;}

   public long getSessionHandle()
   {return this.sessionHandle; }

   public JNIPKCS11 getJNIP11()
   {return this.jnip11; }

   public PKCS11LibraryConnection getP11LibConn()
   {return this.p11LibConn;}

   /**
    * TokenInitializer.apply accepts only states 0, 1 and 7, so a session that reports 6 is refused
    * there.
    */
   int getState()
   {return 6;}

   /**
    * After the base-class release, wipes the auxiliary secret and each APF key entry and empties
    * the list; open also calls this on a fatal failure.
    */
   void release()
   {
      super.release();
      // Release the sensitive data from this object
      SecureUtils.wipe(this.auxSecret); this.auxSecret = null;
      if (this.apfKeyInfo != null)
      {
         for (Iterator it = this.apfKeyInfo.iterator(); it.hasNext();)
         {
            CertKeyEntry certKeyEntry = (CertKeyEntry) it.next();
            if (certKeyEntry != null)
                  certKeyEntry.wipe();
            it.remove();
         }
      }
   }

   /**
    * Starts a new DigitalIdentity store, then reads the token, then the optional APF file, then
    * merges them, in that order, since the APF step depends on values read from the token.
    */
   void open(User user, SecureStringBuffer password) throws UserBadPasswordException, UserFatalException
   {
      this.user = user;
      super.store = new DigitalIdentity();
      try
      {
         // Initialize the token connection
         List<CertKeyEntry> tbpCredentials = readTokenCredentials(user, password);
         // Check whether there is an APF-file
         readApfFile();
         // Prepare key and attribute information
         mergeKeyInfo(tbpCredentials);
      }
      catch (UserFatalException ufe)
      {
         // Handle the session
         try
         {
            // Logout and close errors are ignored, so the original UserFatalException is the one
            // rethrown.
            this.jnip11.logout(this.sessionHandle);
         }
         catch (Exception ex)
         {
         }
         try
         {
            this.jnip11.closeSession(this.sessionHandle);
         }
         catch (Exception ex)
         {
         }
         // Release any material that may not have yet been released from the
         // credential
         release();
         throw ufe;
      }
      catch (UserBadPasswordException ex)
      {
         // Handle the session
         try
         {
            // After a bad password the session is only closed, with no logout and no release of
            // this object's data.
            this.jnip11.closeSession(this.sessionHandle);
         }
         catch (Exception ex1)
         {
         }
         throw ex;
      }
      // Log out from the PKCS#11 session once the user logs out
      user.addLogoutListener(new SessionLogoutListener( this.p11LibConn, this.slotId, this.sessionHandle, this.cleanupPending));
   }

   void verify(User user, SecureStringBuffer password)
   {
      // Nothing to verify here; the token login in open checks the password.
   }

   /**
    * Stores only the connection and slot; no session exists until open.
    */
   TokenCredentialLoader(PKCS11LibraryConnection p11LibConn, long slotId)
   {
      this.p11LibConn = p11LibConn;
      this.slotId = slotId;
   }
}
