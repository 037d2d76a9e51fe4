/*
 * Reads a password-protected profile file that an APFFile instance has parsed into named sections,
 * and loads its keys, certificates, options and password history into a fresh DigitalIdentity held
 * in super.store. Both entry points, open and loadWithKeys, first call readPasswordToken, which
 * sets the version, protection, MAC algorithm and hash count and initialises protection; only then
 * do they call loadProtectedSections. open proves the password by hashing it with the stored salt;
 * loadWithKeys instead takes the three protection keys from the caller. Any UserFatalException
 * during loading releases the parsed sections and is rethrown wrapped, so a failed instance cannot
 * be reused.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.KeyContainer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
  Utility class for accessing an Entrust Profile file.
*/
class EpfCredentials extends CredentialSession {
  /**
   * Read from the 'Password Token' section and lowered to 3 when no 'Keys' section exists; values
   * of 4 and above make 'pwHistory' required and select the newer key layout.
   */
  int profileVersion;
  int hashCount;
  String macAlgorithm;
  /**
   * Holds the raw token value only until initProtection succeeds, after which it is replaced by
   * the value sections.getProtection() reports.
   */
  int protection;

  APFFile sections;
  /**
   * Requires readPasswordToken to have run and either a password hash or keys to be set on
   * sections. A missing options section, an options MAC or a user-name MAC only adds a code to the
   * user's status, while a malformed history, CA certificate or unmatched encryption key aborts
   * with UserFatalException.
   */
  private void loadProtectedSections()
    throws UserFatalException {

    // read randomSeed
    sections.getBytes("Protected", "randomSeed", false);

    // retrieve password history (optional up to version 3, required after that)
    byte[] trustedCerts = sections.getBytes("Protected", "pwHistory",
      (profileVersion > 3));

    UserStatus status = user.getStatus();

    // Only reachable when the entry is absent and the version is 3 or lower, because a required
    // read is requested for newer versions; a new history is then seeded from the session
    // password.
    if (trustedCerts == null) {
      status.addStatus(
        "PASSWORD_HISTORY_NOT_AVAILABLE",
        "The 'pwHistory' entry in the 'Protected' section in the Entrust file-based Digital Identity store is missing or empty");
      super.store.setSecret(new PasswordHistory(super.password));
    }
    else {
      try {
        super.store.setSecret(new PasswordHistory(trustedCerts));
      }
      catch (Exception pwe) {
        throw new UserFatalException(
          "The entry 'pwHistory' in section 'Protected' does not contain a properly formatted Password History",
          pwe);
      }
    }

    // read options and process
    List list = sections.getSection("Options");
    String optionMAC = sections.getString("Password Token", "Options MAC", false);
    // Options are applied only when the section has entries and its stored MAC equals the one
    // computed over the section; a mismatch leaves every option at its current value.
    if (list.size() == 0)
      status.addStatus(
        "OPTIONS_NOT_AVAILABLE",
        "The 'Options' section in the Entrust file-based Digital Identity is missing or empty");
    else if (optionMAC != null) {
      if (optionMAC.equalsIgnoreCase(sections.computeSectionMac("Options")) == false)
        status.addStatus(
          "OPTIONS_CHANGED",
          "The 'Options' section in the Entrust file-base Digital Identity store has been tampered");
      else {
        Iterator i = list.iterator();
        ProfileOptions cofig = super.store.getState();
        while (i.hasNext()) {
          String o = (String) i.next();
          // Splits at the first '=' only, so an entry "a=b=c" sets option "a" to "b=c".
          int equals = o.indexOf('=');
          cofig.setOption(o.substring(0, equals), o.substring(equals + 1));
        }
      }
    }
    else
      status.addStatus(
        "OPTIONS_NOT_AVAILABLE",
        "The 'Options MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");

    list = super.store.getEntries();
    // Older profiles keep the signing key and certificate in 'Digital Signature'; that entry is
    // added first with index 0 and flag FALSE, before the remaining private keys are appended to
    // the same list.
    if (profileVersion < 4) {
      X509Certificate certDS = sections.getCertificate(
        "Digital Signature", "Certificate", true);
      KeyContainer kcDS = sections.getKey(
        "Digital Signature", "Key", false, true);
      KeyInfo dsEntry = new KeyInfo(kcDS, certDS);
      KeyInfoAttributes ksaDS = dsEntry.getAttributes();
      ksaDS.setUsage("Verification");
      ksaDS.setFlag(Boolean.FALSE);
      ksaDS.setIndex(new Integer(0));
      super.store.addEntry(dsEntry);

      APFWriter.loadPrivateKeys(sections, list);

      X509Certificate certEncDS = sections.getCertificate(
        "User Certificate", "Certificate", true);

      // retrieve an entry for the encryption certificate
      KeyInfo dsEnc = super.store.findEntry(
        (Name) certEncDS.getIssuerDN(), certEncDS.getSerialNumber());
      // The encryption certificate is matched to a loaded key by issuer name and serial number;
      // with no match the profile cannot be used.
      if (dsEnc == null)
        throw new UserFatalException(
          "The 'Private Keys' section does not contain a key that corresponds to the encryption certificate");
      dsEnc.setCertificate(certEncDS);
      dsEnc.getAttributes().setFlag(Boolean.FALSE);

      // drop every entry after the one for the encryption certificate
      int fromIndex = list.indexOf(dsEnc) + 1;
      // remove shifts later items down, so fromIndex stays fixed; with five entries and the match
      // at index 2, the loop removes the items at index 3 and then at index 4, leaving three.
      while (fromIndex < list.size()) {
        Object x = list.remove(fromIndex);

        x.toString();
      }
    }
    else
      APFWriter.loadKeys(sections, list);

      // read simple values
    String name = sections.getString("User X.500 Name", "X500name", false);
    String nameMAC = sections.getString("Password Token", "User X.500 Name MAC", false);
    // All three outcomes only record a status; the name is never rejected outright.
    if (name == null)
      status.addStatus(
        "X500NAME_NOT_AVAILABLE",
        "The 'User X.500 Name' section in the Entrust file-based Digital Identity store is missing or empty");
    else if (nameMAC == null)
      status.addStatus(
        "X500NAME_NOT_AVAILABLE",
        "The 'User X.500 Name MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
    else if (nameMAC.equalsIgnoreCase(sections.computeSectionMac("User X.500 Name"))
      == false)
      status.addStatus(
        "X500NAME_CHANGED",
        "The 'User X.500 Name' section in the Entrust file-base Digital Identity store has been tampered");

    // process CA Certificates
    byte[] verificationCert = sections.getBytes("CA Certificates", "Certificate", true);
    X509Certificate kc = new X509Certificate();
    try {
      // Only the first component of the DER-decoded value is parsed, and that certificate becomes
      // the store's encryption certificate.
      kc.decode(DerCoder.decode(verificationCert).getComponentAt(0));
    }
    catch (Exception ce) {
      throw new UserFatalException(
        "The protected entry 'Certificate' in section 'CA Certificates' does not contain properly formatted X.509 Certificates",
        ce);
    }
    super.store.setEncryptionCertificate(kc);

    // Read with the required flag off.
    kc = sections.getCertificate("ROOT CA", "Certificate", false);
    super.store.setVerificationCertificate(kc);

    if (profileVersion > 3) {
      List transportCertificates = APFWriter.loadCertificates(sections);
      super.store.setCertificates(transportCertificates);
    }
  }
  
  /**
   * Returns the salt and the stored password hash, in that order, for open to compare against. The
   * CRC check covers salt, token, protection, version, MAC algorithm and hash count together, so a
   * change to any of them fails here.
   */
  private String[] readPasswordToken()
    throws UserFatalException {

    String saltValue = sections.getString(
      "Password Token", "SaltValue", true);
    String token = sections.getString("Password Token", "Token", true);
    protection = sections.getInt("Password Token", "Protection", true);
    profileVersion = sections.getInt("Password Token", "Profile Version", true);
    macAlgorithm = sections.getString("Password Token", "MAC Algorithm", true);
    hashCount = sections.getInt("Password Token", "HashCount", true);

    String crc = sections.getString("Password Token", "CRC", true);
    // Left-pads to four characters before the case-insensitive compare; a stored "1f" becomes
    // "001f".
    while (crc.length() < 4) {
      crc = '0' + crc;
    }
    
    String computedCRC = APFFile.computeCrc(saltValue, token, protection,
      profileVersion, macAlgorithm, hashCount);
    if (crc.equalsIgnoreCase(computedCRC) == false)
      throw new UserFatalException(
        "The 'Password Token' section has been tampered");

    // a profile without a 'Keys' section is read as version 3
    if (profileVersion > 3) {
      // A null or empty 'Keys' section sends the profile down the version-3 paths in
      // loadProtectedSections.
      Vector list = sections.getSection("Keys");
      if (list == null || list.size() == 0)
        profileVersion = 3;
    }
    else if (profileVersion < 3)
      throw new UserFatalException(
        "Unsupported 'Profile Version'; 3 or greater is supported"
          + profileVersion);

    try {
      sections.initProtection(macAlgorithm, protection, hashCount);
    }
    catch (UserFatalException uuee) {
      throw new UserFatalException(
        "The is an error in the 'Password Token' section", uuee);
    }

    // Re-read because initProtection may settle on a value other than the one in the token.
    protection = sections.getProtection();

    return new String[] { saltValue, token };
  }

  final int getHashCount() {
    return hashCount;
  }

  final String getMacAlgorithm() {
    return macAlgorithm;
  }

  final int getProtection() {
    return protection;
  }

  /**
   * Clears and drops the parsed sections after the parent's cleanup; every later call that uses
   * sections needs a new instance.
   */
  final void release() {
    super.release();
    sections.clear();
    sections = null;
  }

  int getProfileVersion() {
    return profileVersion;
  }

  int getState() {
    return 0;
  }

  /**
   * Skips the password check entirely: the supplied keys unlock the protected sections.
   * super.store is replaced first, so earlier loaded data is discarded.
   */
  final void loadWithKeys(User loggingUser, byte[] profilePasswordKey,
    byte[] protectionKey, byte[] macKey)
    throws UserFatalException {

    this.user = loggingUser;
    super.store = new DigitalIdentity();
    try {
      readPasswordToken();

      try {

        sections.setKeys(profilePasswordKey, protectionKey, macKey);
      }
      catch (GeneralSecurityException gse) {
        throw new UserFatalException(
          "Invalid EPF protection keys", gse);
      }
      
      loadProtectedSections();
    }
    catch (UserFatalException uue) {
      // Only UserFatalException is caught here; it releases the sections and is wrapped with a
      // generic message that carries the cause.
      release();
      throw new UserFatalException(
        "An error occured while reading the file-based Entrust Digital Identity (EPF)", uue);
    }
  }

  final void open(User loggingUser, SecureStringBuffer password)
    throws UserBadPasswordException, UserFatalException {

    this.user = loggingUser;
    super.store = new DigitalIdentity();
    try {

      String[] hashInfo = readPasswordToken();

      // Tries UTF-8, then US-ASCII, then ISO-8859-1 bytes of the password, stopping at the first
      // whose salted hash equals the stored token; if none match, a bad-password exception is
      // thrown instead of the fatal one.
      sections.hashPassword(password.toUTF8ByteArray(), hashInfo[0]);
      if (sections.getPasswordHash().equalsIgnoreCase(hashInfo[1]) == false) {
        sections.hashPassword(password.toUSASCIIByteArray(), hashInfo[0]);
        if (sections.getPasswordHash().equalsIgnoreCase(hashInfo[1]) == false) {
          sections.hashPassword(password.toISO88591ByteArray(), hashInfo[0]);
          if (sections.getPasswordHash().equalsIgnoreCase(hashInfo[1]) == false)
            throw new UserBadPasswordException("Incorrect Password!");
        }
      }

      // Set only after a hash has matched, because loadProtectedSections may seed a new password
      // history from this password.
      setPassword(password);
      
      loadProtectedSections();
    }
    catch (UserFatalException uue) {
      release();
      throw new UserFatalException(
        "An error occured while reading the file-based Entrust Digital Identity (EPF)", uue);
    }
  }

  final void verify(User loggingUser, SecureStringBuffer newPassword)
    throws CertificateException, UserBadPasswordException {

    // Only applies the client settings' password rules to the new password; the profile itself is
    // neither read nor changed.
    loggingUser.getClientSettings().getPasswordRuleTester().validatePassword(  
      newPassword);
  }

  /**
   * Parses the stream into sections at construction; the no-argument constructor leaves sections
   * unset.
   */
  EpfCredentials(InputStream profileStream) {
    sections = new APFFile(profileStream);
  }

  EpfCredentials() {
  }
}
