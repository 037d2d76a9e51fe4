/*
 * Logs the user in through a JNIELI object and then loads the identity that login describes into a
 * delegate session held in store2. A file profile is opened with the keys the login returns:
 * roaming profiles are parsed from memory as EPF, and local ones are read from their path.
 * Otherwise the token holding the profile is found by trying each cryptoki library named in the
 * primary ini file and in the optional secondary ini file, and is opened with the password the
 * login returns. getStore reads from store2, and closeToken closes the PKCS#11 connection kept in
 * tokenConnection.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

final class TokenCredentials
  extends CredentialSession {

  private boolean tokenLogin;
  private JNIELI eli;
  private PKCS11LibraryConnection tokenConnection;
  /**
   * The session that actually holds the identity; getStore reads from it, so it must be set by a
   * successful open first.
   */
  private CredentialSession store2;
  private String secondaryIniPath;
  private String iniPath;
  private String userName;

  JNIELI getEli() {
    return eli;
  }
  
  /**
   * Does nothing when no token connection exists or it is already closed; only a failing close is
   * reported.
   */
  void closeToken()
    throws UserFatalException {
          
    if (tokenConnection != null && tokenConnection.isConnectionOpen()) {
      try {
        tokenConnection.closeConnection();
      }
      catch (Exception e) {
        throw new UserFatalException("Unable to close the connection with the token", e);
      }
    }
  }
  
  /**
   * Has no checks for this session type.
   */
  void verify(User loggingUser, SecureStringBuffer newPassword) {
  }

  void open(User loggingUser, SecureStringBuffer password)
    throws UserFatalException {

    // A new JNIELI is created on each open; the logout listener is registered before login, so it
    // is attached even when login fails.
    eli = new JNIELI();

    try {
      // install the credential writer; failures are ignored
      loggingUser.setCredentialWriter(new CredentialWriter2());
    }
    catch (Exception e) {}

    // ensure that the user is logged out of ELI when the user
    // logs out
    loggingUser.addLogoutListener(new EliLogoutListener(eli));

    ELIInformation eliInfo;
    try {
      eliInfo = eli.login(userName, iniPath, loggingUser);
    }
    catch (UserCancelledException uce) {
      throw new UserFatalException("User cancelled login!");
    }

    if (eliInfo.isProfileEPF()) {

      byte[] profilePasswordKey = eliInfo.getPassKey();
      byte[] macKey = eliInfo.getPassKeyParams();
      byte[] protectionKey = eliInfo.getUserKey();
      String fileName = eliInfo.getProfilePath();

      // the key data is wiped afterwards
      try {

        // Roaming profiles come back as bytes and are parsed in memory; other file profiles are
        // opened from the returned path.
        if (eliInfo.isRoaming()) {
          InputStream profileStream = new ByteArrayInputStream(eliInfo.getProfile());

          // roaming profiles are read as EPF
          store2 = new EpfCredentials(profileStream);
          ((EpfCredentials) store2).loadWithKeys(loggingUser,
            profilePasswordKey, protectionKey, macKey);
        }
        else {
          try {
            // get a reader for that file
            store2 = new FileProfileSource(fileName);
          }
          catch (FileNotFoundException fnfe) {
            throw new UserFatalException(
              "Digital Identity store not found", fnfe);
          }
  
          // read the profile with the keys from ELI
          ((FileProfileSource) store2).loadWithKeys(loggingUser,
            profilePasswordKey, protectionKey, macKey);
        }
      }
      finally {
        // clean up memory
        SecureUtils.wipe(profilePasswordKey);
        // The finally block wipes all three key arrays whether loading succeeded or threw.
        SecureUtils.wipe(macKey);
        SecureUtils.wipe(protectionKey);
        profilePasswordKey = null;
        macKey = null;
        protectionKey = null;
      }
    }
    else {
      // Token-based Entelligence profile
      tokenLogin = true;

      byte[] penPassword = eliInfo.getPassword();
      // The returned bytes are decoded with the platform default charset, and the byte array is
      // wiped once the buffer holds the text.
      SecureStringBuffer elPassword
        = new SecureStringBuffer(
            new StringBuffer(new String(penPassword)));
      String profileName = eliInfo.getProfileName();
      SecureUtils.wipe(penPassword);

      // clean up memory
      penPassword = null;

      // find the correct token
      // we collect a list of all cryptoki libraries listed in the entrust ini
      // then try each in turn until we succeed
      // first, determine the correct property
      IniFile ini2 = null;
      IniFile ini3 = null;
      try {
        ini2 = new IniFile(iniPath);
      }
      catch (Exception se) {
        throw new UserFatalException(
          "Could not read the Entrust ini file: " + iniPath);
      }

      TokenCredentials.log.trace(
        "Searching for cryptoki libraries in " + iniPath);
      Vector libs = new Vector();
      // Only the exact names listed are matched. Any other name uses the NT keys of the primary
      // ini and of the secondary ini.
      String os = (System.getProperties()).getProperty("os.name");
      String path = null;

      // On Windows 95, 98 and ME the '95' keys are read; any other os.name, for example "Windows
      // 10", reads CryptokiV2LibraryNT and falls back to CryptokiLibraryNT when that is empty.
      if (os.equalsIgnoreCase("Windows 95")
        || os.equalsIgnoreCase("Windows 98")
        || os.equalsIgnoreCase("Windows ME")) {

        path = ini2.getString("Entrust Settings", "CryptokiV2Library95");
        if (path == null || path.length() == 0) {
          path = ini2.getString("Entrust Settings", "CryptokiLibrary95");
        }
      }
      else {

        path = ini2.getString("Entrust Settings", "CryptokiV2LibraryNT");
        if (path == null || path.length() == 0) {
          path = ini2.getString("Entrust Settings", "CryptokiLibraryNT");
        }
      }

      // At most one library comes from the primary ini; a blank value adds none.
      path = (path == null) ? "" : path.trim();
      if (!path.equals("")) {
        libs.add(path);
        TokenCredentials.log.trace("- " + path);
      }

      ini2 = null;
      
      if (secondaryIniPath != null) {
        TokenCredentials.log.trace(
          "Searching for cryptoki libraries in " + secondaryIniPath);

        try {
          ini3 = new IniFile(secondaryIniPath);
        }
        catch (Exception e) {}

        // a secondary ini file that cannot be read is skipped
        if (ini3 != null) {

          // get the section using the IniFile class
          Vector v = ini3.getSection("CryptokiLibraries");

          // Each line is split at '='; the first token is the key and the second the library path.
          for (int i = 0; i < v.size(); i++) {
            String s = (String) v.elementAt(i);
            StringTokenizer st = new StringTokenizer(s, "=");
            String key = (String) st.nextElement();
            key = key.trim();

            // Commented keys starting with ';' are skipped; a key such as "TokenLibraryNT" is used
            // only when the OS is not one of the three 9x names, and a key ending in "Library95"
            // only when it is.
            if (key.startsWith(";") == false
              && ((key.endsWith("Library95")
                && (os.equalsIgnoreCase("Windows 95")
                  || os.equalsIgnoreCase("Windows 98")
                  || os.equalsIgnoreCase("Windows ME")))
                || (key.endsWith("LibraryNT")
                  && !(os.equalsIgnoreCase("Windows 95")
                    || os.equalsIgnoreCase("Windows 98")
                    || os.equalsIgnoreCase("Windows ME"))))) {
              String cplibrary = (String) st.nextElement();
              cplibrary = cplibrary.trim();
              if (!cplibrary.equals("")) {
                libs.add(cplibrary);
                TokenCredentials.log.trace("- " + cplibrary);
              }
            }
          }
        }
      }

      boolean found = false;
      PKCS11LibraryConnection conn = null;
      JNIPKCS11 cryptoki = null;
      long slot = 0;

      // we loop through all libs
      for (int i = 0; i < libs.size() && !found; i++) {
        long session = 0;
        try {
          String lib = (String) libs.elementAt(i);
          TokenCredentials.log.trace(
            "Attempting to connect to token using " + lib + "... ");
          conn = new PKCS11LibraryConnection(lib);
          PKCS11Information pkcs11Info = new PKCS11Information(conn);

          // Only slots with a token present are listed.
          long slots[] = pkcs11Info.getSlotList(true).getSlotIDs();
          cryptoki = conn.getJNIPKCS11();

          TokenCredentials.log.trace("OK");

          for (int j = 0; j < slots.length; j++) {
            try {
              // loop through all slots with a token present
              session = cryptoki.openSession(slots[j], false);

              long serialHandle = cryptoki.getStringHandle(session,
                false, "Entrust Path");

              String passString = cryptoki.getStringObject(session,
                serialHandle);

              serialHandle = cryptoki.getStringHandle(session,
                false, "Entrust User");

              String userString = cryptoki.getStringObject(session,
                serialHandle);

              File testPath = new File(passString, userString + ".tkn");
              if (profileName.equals(testPath.getAbsolutePath())) {
                slot = slots[j];
                found = true;
                TokenCredentials.log.trace(
                  "The Digital Identity was found on the token");
              }
              else if (!found && j == slots.length - 1) {
                // After the last slot fails to match, this library's connection is closed.
                conn.closeConnection();
                TokenCredentials.log.trace(
                  "The Digital Identity could not be found on the token");
              }
            }
            catch (Exception te) { }
            finally {
              try {
                cryptoki.closeSession(session);
              }
              catch (Exception e) {}
            }
          }
          if (!found && conn.isConnectionOpen()) {
            conn.closeConnection();
          }
        }
        catch (Exception ce) {
          // A library that fails to load or list slots is logged and the next one is tried.
          TokenCredentials.log.trace("Failed to access token", ce);
          try {
            conn.closeConnection();
          }
          catch (Exception e) {}
          // try the next library
        }
      }

      if (found == false) {
        throw new UserFatalException(
          "The token used to log into Entelligence could not be found");
      }

      // The matching connection and slot are kept; tokenConnection lets closeToken close the
      // connection later.
      store2 = new TokenCredentialLoader(conn, slot);
      tokenConnection = conn;
      ((TokenCredentialLoader) store2).markCleanupPending();

      try {
        ((TokenCredentialLoader) store2).open(loggingUser,
          elPassword);
      }
      catch (UserBadPasswordException ibpe) {
        // The password supplied by the login is expected to open the token, so a rejection is
        // treated as fatal.
        throw new UserFatalException(
          "Token password returned from ELI is incorrect.");
      }
    }

    // online users get their connections from the Entrust ini file
    if (eliInfo.isOnline()) {
      try {
        loggingUser.setConnections(iniPath);
      }
      catch (FileNotFoundException ce) {
        throw new UserFatalException(
          "Could not read the Entrust ini file: " + iniPath);
      }
    }
  }

  DigitalIdentity getStore() {
    return store2.getStore();
  }

  int getState() {
    // Returns 9 after a token login and 8 for a file profile.
    return this.tokenLogin ? 9 : 8;
  }

  public TokenCredentials(String userName, String iniPath, String secondaryIniPath) {
    this.userName = userName;
    this.iniPath = iniPath;
    this.secondaryIniPath = secondaryIniPath;
    this.tokenLogin = false;
  }
  
  private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
    "com.solrator.toolkit.credentials.SingleLoginReader", "SingleLoginReader");
}
