package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * StreamProfileReader2 reads a file-based Entrust Digital Identity (EPF)
 * from a stream.
 */
class StreamProfileReader2 extends AbstractCredentialReader {

   /**
    * Set by readPasswordToken; readPasswordToken may lower profileVersion to 3 and may replace
    * protectionType.
    */
   ApfFile epfReader;

   int protectionType;

   String macAlgorithm;

   int hashCount;

   int profileVersion;

   StreamProfileReader2() {
   }

   /**
    * Constructor for StreamProfileReader2 reads from a profile contained<br>
    * on a InputStream
    *
    * @param profileStream the profile inputstream containing an EPF
    *
    * @param parentPath the path in which to store this profile
    *
    * @param profileName the name of the EPF
    */
   StreamProfileReader2(InputStream profileStream, String parentPath,
         String profileName) {
      this.epfReader = new ApfFile(profileStream);
      this.parentPath = parentPath;
      this.profileName = profileName;
   }

   @Override
   final void checkPasswordRules(User user, SecureStringBuffer password)
         throws UserBadPasswordException, CertificateException {
      (user.getClientSettings().getPasswordRuleTester())
            .validatePassword(password);
   }

   /**
    * Reads and checks the password token, verifies the password (trying the
    * UTF-8, US-ASCII and ISO 8859-1 encodings in turn) and then reads the
    * protected sections.
    */
   @Override
   void loadWithPassword(User user, SecureStringBuffer password)
         throws UserFatalException, UserBadPasswordException {
      this.user = user;
      this.state = new CredentialState();

      try {
         // read and check password token
         String[] token = readPasswordToken();

         int hashRounds = 0;
         // attempt to read and check password as UTF8 string
         byte[] pw = password.toUTF8ByteArray();
         // The same password is tried as UTF-8, then US-ASCII, then ISO 8859-1, and the first
         // encoding whose computed token matches the stored one wins. The reader stays unlocked
         // with that encoding.
         epfReader.unlockWithPassword(pw, token[0]);
         // Token is hex text, so its length halved is its byte count; e.g. 40 hex characters give
         // 20, and an empty token gives 0.
         hashRounds = (token[1].length() > 0) ? (token[1].length() >> 1)
               : 0;

         // check token with UTF8 encoded password
         if (!epfReader.computeToken(hashRounds).equalsIgnoreCase(token[1])) {

            // attempt to read and check password as US ASCII string
            pw = password.toUSASCIIByteArray();
            epfReader.unlockWithPassword(pw, token[0]);

            // check token with US ASCII encoded password
            if (!epfReader.computeToken(hashRounds).equalsIgnoreCase(token[1])) {

               // attempt to read and check password as ISO 8859 byte array
               pw = password.toISO88591ByteArray();
               // This is the last encoding tried. A mismatch throws UserBadPasswordException,
               // which is not caught below, so the reader is left open.
               epfReader.unlockWithPassword(pw, token[0]);

               // check token with ISO 8859 encoded password
               if (!epfReader.computeToken(hashRounds).equalsIgnoreCase(
                     token[1]))
                  throw new UserBadPasswordException("Incorrect Password!");
            }
         }

         // Password rules are checked only after the token matched, so a wrong password is
         // reported as bad before any rule failure.
         checkPasswordRules(password);

         // read protected sections
         readProtectedSections();

      } catch (UserFatalException ex) {

         // Any fatal error closes the reader, which also nulls epfReader, before rethrowing. A
         // failed load cannot be retried on this instance.
         close();
         throw new UserFatalException(
               "An error occured while reading the file-based Entrust Digital Identity (EPF)",
               ex);
      }
   }

   /**
    * Unlocks with keys the caller already has instead of a password. The token is still read for
    * its CRC check and protection setup, but no password or password-rule check is done.
    */
   final void loadWithProtectionKeys(User user, byte[] hmacKey, byte[] cipherKey,
         byte[] ivBuffer) throws UserFatalException {

      this.user = user;
      this.state = new CredentialState();

      try {

         // read and check password token
         readPasswordToken();

         // unlock the profile with the given protection keys
         try {
            epfReader.unlockWithProtectionKeys(hmacKey, cipherKey, ivBuffer);
         } catch (GeneralSecurityException e) {
            // This is rethrown, wrapped again by the outer catch after close().
            throw new UserFatalException("Invalid EPF protection keys", e);
         }

         // read protected sections
         readProtectedSections();

      } catch (UserFatalException e) {

         close();
         throw new UserFatalException(
               "An error occured while reading the file-based Entrust Digital Identity (EPF)",
               e);
      }
   }

   /**
    * Return the profile reader type
    */
   @Override
   CredentialReaderType getType() {
      return CredentialReaderType.STREAM_PROFILE_READER;
   }

   /**
    * Return the version of the profile that is being read.
    */
   int getProfileVersion() {
      return profileVersion;
   }

   /**
    * Terminate credential load and close the profile file.
    */
   @Override
   final void close() {
      super.close();
      epfReader.close();
      this.epfReader = null;
   }

   /**
    * Return the protection type
    */
   final int getProtectionType() {
      return protectionType;
   }

   /**
    * Return the MAC algorithm used for the EPF.
    */
   final String getMacAlgorithm() {
      return macAlgorithm;
   }

   /**
    * Return the hash count of the EPF.
    */
   final int getHashCount() {
      return hashCount;
   }

   /**
    * Read and check the password token
    */
   private String[] readPasswordToken() throws UserFatalException {

      // read single valued sections of password token
      final String saltVal = epfReader.getString("Password Token", "SaltValue",
            true);
      final String digest = epfReader.getString("Password Token", "Token",
            true);
      protectionType = epfReader.getInt("Password Token", "Protection", true);
      profileVersion = epfReader.getInt("Password Token", "Profile Version",
            true);
      macAlgorithm = epfReader.getString("Password Token", "MAC Algorithm",
            true);
      hashCount = epfReader.getInt("Password Token", "HashCount", true);
      String crc = epfReader.getString("Password Token", "CRC", true);

      // verify CRC of section
      while (crc.length() < 4) {
         crc = '0' + crc;
      }
      final String computedCrc = ApfFile.computeTokenCrc(saltVal, digest,
            protectionType, profileVersion, macAlgorithm, hashCount);
      if (!crc.equalsIgnoreCase(computedCrc)) {
         throw new UserFatalException(
               "The 'Password Token' section has been tampered");
      }

      // check profile version
      if (profileVersion < 3) {
         throw new UserFatalException(
               "Unsupported 'Profile Version'; 3 or greater is supported"
                     + profileVersion);
      } else if (profileVersion != 3) {
         Vector oldKeys = epfReader.getSection("Keys");
         if ((oldKeys == null) || (oldKeys.size() == 0)) {
            profileVersion = 3;
         }
      }

      // the AES based MAC algorithms use SHA-1 for a 16 byte token and
      // SHA-256 otherwise
      String macDigestAlg = "SHA-1";
      if (macAlgorithm.equalsIgnoreCase("pbeWithSHA256AndAES-CBC")
            || macAlgorithm.equalsIgnoreCase("pbeWithSHA256AndAES-GCM")) {
         // Token length in bytes: 32 hex characters give 16, which selects SHA-1. Any other length
         // selects SHA-256. All other MAC algorithms keep SHA-1.
         if (digest.length() >> 1 == 16) {
            macDigestAlg = "SHA-1";
         } else {
            macDigestAlg = "SHA-256";
         }
      }

      try {
         epfReader.configureProtection(macAlgorithm, protectionType, hashCount,
               macDigestAlg);
      } catch (UserFatalException e) {
         throw new UserFatalException("The is an error in the "
               + "'Password Token' section", e);
      }
      // The protection type is replaced by what the reader settled on after configuration, so
      // getProtectionType() reports that value.
      protectionType = epfReader.getProtectionType();
      // Index 0 is the salt used to unlock; index 1 is the hex token compared in loadWithPassword.
      return new String[] { saltVal, digest };
   }

   /**
    * Read the protected credential sections: the password history, the
    * options, the keys, the user's X.500 name and the CA certificates.
    */
   private void readProtectedSections() throws UserFatalException {

      this.epfReader.getBytes("Protected", "randomSeed", false);

      // pwHistory is required only above version 3. When it is absent, the default history is used
      // and the gap is reported as a status, not an error.
      final byte[] passwordHistoryBuffer = epfReader.getBytes("Protected",
            "pwHistory", (profileVersion > 3));
      UserStatus userStatus = user.getStatus();
      if (passwordHistoryBuffer == null) {
         userStatus
               .reportStatus(
                     "PASSWORD_HISTORY_NOT_AVAILABLE",
                     "The 'pwHistory' entry in the 'Protected' section in the Entrust file-based Digital Identity store is missing or empty");
         state.setPasswordHistory(new PasswordHistory(
               defaultPasswordHistory));
      } else {
         try {
            state.setPasswordHistory(new PasswordHistory(
                  passwordHistoryBuffer));
         } catch (Exception e) {
            throw new UserFatalException(
                  "The entry 'pwHistory' in section 'Protected' does"
                        + " not contain a properly formatted Password History",
                  e);
         }
      }

      // get Options section
      Vector optionsVector = epfReader.getSection("Options");
      String optionsMac = epfReader.getString("Password Token",
            "Options MAC", false);
      // Options are applied only when the section is present and its MAC entry exists and matches.
      // Every other case is reported through the user status and loading continues.
      if (optionsVector.size() == 0) {
         userStatus
               .reportStatus("OPTIONS_NOT_AVAILABLE",
                     "The 'Options' section in the Entrust file-based Digital Identity is missing or empty");
      } else if (optionsMac == null) {
         userStatus
               .reportStatus(
                     "OPTIONS_NOT_AVAILABLE",
                     "The 'Options MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
      } else {
         // check Options MAC before applying the options
         byte[] optionsValue = epfReader.getSectionBytes("Options");
         if (!CryptoUtils.isEqual(optionsValue, Util.toByteArray(optionsMac))) {
            userStatus
                  .reportStatus(
                        "OPTIONS_CHANGED",
                        "The 'Options' section in the Entrust file-base Digital Identity store has been tampered");
         } else {
            Iterator itr = optionsVector.iterator();
            Options options = state.getOptions();
            while (itr.hasNext()) {
               String keyValue = (String) itr.next();
               // Each entry is split at the first '=', so a value may itself contain '='.
               int n = keyValue.indexOf('=');
               options.setOption(keyValue.substring(0, n), keyValue
                     .substring(n + 1));
            }
         }
      }

      // read private keys
      // We need to read private keys differently depending on profile ver.
      final List keyEntries = state.getKeyEntries();
      // Below version 4, the signing key comes from "Digital Signature" and the encryption keys
      // from the private key sections. Version 4 and above read everything from the "Keys"
      // section.
      if (profileVersion < 4) {
         final X509Certificate signingCertificate = epfReader
               .getCertificate("Digital Signature", "Certificate", true);
         final EntrustPrivateKey signingKey = epfReader.getPrivateKey(
               "Digital Signature", "Key", signingCertificate
                     .getKeyUsageExtension());

         // set default info for signing keys
         KeyEntry signingKeyEntry = new KeyEntry(signingKey,
               signingCertificate);
         CertDefinitionInfo certDefinition = signingKeyEntry
               .getCertDefinition();
         // Defaults given to the signing key entry: type "Verification", disabled, priority 0.
         certDefinition.setType("Verification");
         certDefinition.setEnabled(Boolean.FALSE);
         certDefinition.setPriority(new Integer(0));
         state.addKeyEntry(signingKeyEntry);

         // read encryption key
         final X509Certificate encryptionCertificate = epfReader
               .getCertificate("User Certificate", "Certificate", true);
         CredentialStoreSections.readPrivateKeys(epfReader, keyEntries,
               signingKeyEntry.getAlias(), encryptionCertificate);

         // Verify that the key matches the certificate
         final KeyEntry encryptionKeyEntry = state.findKeyEntry(
               encryptionCertificate.getIssuerDN(), encryptionCertificate
                     .getSerialNumber());
         // Loading fails unless a key whose issuer and serial number match the encryption
         // certificate was read.
         if (encryptionKeyEntry == null) {
            throw new UserFatalException(
                  "The 'Private Keys' section does not contain a key that "
                        + "corresponds to the encryption certificate");
         }
      } else {
         CredentialStoreSections.readKeys(epfReader, keyEntries);
      }

      // extract user's X.500 name and check its MAC
      String x500Name = this.epfReader.getString("User X.500 Name",
            "X500name", false);
      String x500NameMac = epfReader.getString("Password Token",
            "User X.500 Name MAC", false);
      if (x500Name == null) {
         userStatus
               .reportStatus(
                     "X500NAME_NOT_AVAILABLE",
                     "The 'User X.500 Name' section in the Entrust file-based Digital Identity store is missing or empty");
      } else if (x500NameMac == null) {
         userStatus
               .reportStatus(
                     "X500NAME_NOT_AVAILABLE",
                     "The 'User X.500 Name MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
      } else {
         byte[] x500NameValue = epfReader.getSectionBytes("User X.500 Name");
         // A mismatched X.500 name MAC is reported as a status only and does not stop the load.
         if (!CryptoUtils.isEqual(x500NameValue, Util.toByteArray(x500NameMac))) {
            userStatus
                  .reportStatus(
                        "X500NAME_CHANGED",
                        "The 'User X.500 Name' section in the Entrust file-base Digital Identity store has been tampered");
         }
      }

      // extract CA certificate
      byte[] certBytes = epfReader.getBytes("CA Certificates",
            "Certificate", true);
      X509Certificate caCertificate = new X509Certificate();
      try {
         // Only the first component of the decoded "CA Certificates" entry becomes the CA
         // certificate.
         caCertificate.decode(DerCoder.decode(certBytes)
               .getComponentAt(0));
      } catch (Exception e) {
         throw new UserFatalException(
               "The protected entry 'Certificate' in section 'CA Certificates' "
                     + "does not contain properly formatted X.509 Certificates",
               e);
      }
      state.setCaCertificate(caCertificate);

      // The root CA certificate is optional here, so the state may receive null.
      final X509Certificate rootCertificate = epfReader.getCertificate(
            "ROOT CA", "Certificate", false);
      state.setRootCertificate(rootCertificate);

      // read intermediate CA certificates if present
      if (profileVersion > 3) {
         final List certificates = CredentialStoreSections
               .readIntermediateCACertificates(epfReader);
         state.setIntermediateCertificates(certificates);
      }
   }

   // nothing left to do after loading
   @Override
   final void finishLoad() throws UserKeyManagementException {
   }
}
