/*
 * Logs a user in through a JNIELI connection, then opens the credential store that login points
 * to. That store is either an EPF profile, read from bytes (roaming) or from a file and unlocked
 * with keys ELI returns, or a profile on a PKCS#11 token found by searching the slots of each
 * configured Cryptoki library. login sets profile and tokenLoginUsed, so getStatus, getType and
 * getLoginMode only reflect a login after it has run. When a token is used, its open connection is
 * kept so logout can close it.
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
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

final class SingleLoginReader2 extends AbstractCredentialReader
{
  private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.SingleLoginReader","SingleLoginReader");

  /**
   * Configuration string passed unchanged to JNIELI.login.
   */
  private String eliConfig;
  /**
   * Read for Cryptoki library settings on the token path and passed to User.setConnections when
   * ELI reports the login as online.
   */
  private String iniFilePath;
  /**
   * May be null, in which case only the library named in the main ini file is tried.
   */
  private String sharedIniFile;
  /**
   * The reader chosen by login; getStatus forwards to it, so it needs a completed login.
   */
  private AbstractCredentialReader profile;
  /**
   * Set only on the token path, once a matching token is found.
   */
  private PKCS11LibraryConnection tokenConnection;
  private JNIELI eliConnection;
  /**
   * Stays false until login takes the token branch; getLoginMode and getType depend on it.
   */
  private boolean tokenLoginUsed;


  public SingleLoginReader2(String credConfig, String iniFilePath, String sharedIniFile)
  {
    this.eliConfig = credConfig;
    this.iniFilePath = iniFilePath;
    this.sharedIniFile = sharedIniFile;
    this.tokenLoginUsed = false;
  } // SingleLoginReader2()


  /**
   * Before any login, or after an EPF login, this yields 8.
   */
  int getLoginMode()
  {
    // 9 for a token login, 8 otherwise
    return (this.tokenLoginUsed) ? 9 : 8;
  } // getLoginMode()


  CredentialState getStatus()
  {
    return this.profile.getStatus();
  } // getProfile()


  CredentialReaderType getType()
  {
    return (this.tokenLoginUsed) ? CredentialReaderType.SINGLE_LOGIN_READER_TOKEN : CredentialReaderType.SINGLE_LOGIN_READER_EPF;
  }


  void login(User user, SecureStringBuffer password)
    throws UserFatalException
  {
    // A fresh JNIELI for each login, shared by the credential writer, the logout listener and
    // getEli.
    this.eliConnection = new JNIELI();

    try
    {
      // A failure while attaching the writer is swallowed, so login goes on without it.
      CredentialWriter creWriter = new SingleLoginCredentialWriter(this.eliConnection);
      user.setCredentialWriter(creWriter);
    }
    catch (Exception e) { }

    // Add a logout listener
    LogoutListener logoutEventListener = new EliLogoutListener(this.eliConnection);
    user.addLogoutListener(logoutEventListener);

    ELIInformation eliInfo = null;

    try
    {
      // Cancelling at the ELI prompt is turned into a fatal error rather than passed on as a
      // cancellation.
      eliInfo = this.eliConnection.login(this.eliConfig, this.iniFilePath, user);
    }
    catch (UserCancelledException e)
    {
      throw new UserFatalException("User cancelled login!");
    }

    if (eliInfo.isProfileEPF())
    {
      byte[] passKey = eliInfo.getPassKey();
      byte[] passKeyParams = eliInfo.getPassKeyParams();
      byte[] userKey = eliInfo.getUserKey();
      String profilePath = eliInfo.getProfilePath();

      try
      {
        // A roaming profile arrives from ELI as bytes; otherwise it is opened from profilePath,
        // and a missing file becomes a fatal error.
        if (eliInfo.isRoaming())
        {
          ByteArrayInputStream is = new ByteArrayInputStream(eliInfo.getProfile());
          this.profile = new StreamProfileReader2(is, null, null);
          ((StreamProfileReader2)this.profile).loadWithProtectionKeys(user, userKey, passKey, passKeyParams);
        }
        else
        {
          try
          {
            this.profile = new ProfileFileReader(profilePath);
          }
          catch (FileNotFoundException e)
          {
            throw new UserFatalException("Digital Identity store not found", e);
          }

          ((ProfileFileReader)this.profile).loadWithProtectionKeys(user, userKey, passKey, passKeyParams);
        }
      }
      finally
      {
        // Runs whether or not loading succeeded, so the key material ELI handed over is
        // overwritten in every case.
        SecureUtils.wipe(passKey);
        SecureUtils.wipe(passKeyParams);
        SecureUtils.wipe(userKey);

        passKey = null;
        passKeyParams = null;
        userKey = null;
      }
    }
    else
    {
      // Set before the token search, so getType reports a token login even if the search below
      // fails.
      this.tokenLoginUsed = true;

      // Get token password and profile name
      byte[] passwordBytes = eliInfo.getPassword();
      // The password bytes are decoded with the platform default charset, then the raw array is
      // wiped.
      SecureStringBuffer tokenPassword = new SecureStringBuffer(new StringBuffer(new String(passwordBytes)));
      String profileName = eliInfo.getProfileName();
      SecureUtils.wipe(passwordBytes);
      passwordBytes = null;

      IniFile entrustIni = null;

      try
      {
        entrustIni = new IniFile(this.iniFilePath);
      }
      catch (Exception e)
      {
        // The underlying exception is not attached to this error.
        throw new UserFatalException("Could not read the Entrust ini file: " + this.iniFilePath);
      }

      // Check for additional Cryptoki libraries, start with Entrust
      log.trace("Searching for cryptoki libraries in " + this.iniFilePath);
      Vector libs = new Vector();

      // Check operating system, as we have settings for a Windows 95/98/ME side and an NT side
      Properties properties = System.getProperties();
      String osname = properties.getProperty("os.name");

      // read in property values
      String value0 = null;

      // Windows 95, 98 and ME read the "95" keys; any other os.name, including non-Windows
      // systems, reads the "NT" keys. In each case the V2 key is preferred, and the older key is
      // used when it is missing or empty.
      if (osname.equalsIgnoreCase("Windows 95") || osname.equalsIgnoreCase("Windows 98") || 
        osname.equalsIgnoreCase("Windows ME"))
      {
        value0 = entrustIni.getString("Entrust Settings", "CryptokiV2Library95");

        if (value0 == null || value0.length() == 0)
        {
          value0 = entrustIni.getString("Entrust Settings", "CryptokiLibrary95");
        }
      }
      else
      {
        value0 = entrustIni.getString("Entrust Settings", "CryptokiV2LibraryNT");

        if (value0 == null || value0.length() == 0)
        {
          value0 = entrustIni.getString("Entrust Settings", "CryptokiLibraryNT");
        }
      }

      // Add library to our list
      value0 = (value0 == null) ? "" : value0.trim();

      // A missing or blank setting adds no library.
      if (!value0.equals(""))
      {
        libs.add(value0);
        log.trace("- " + value0);
      }

      // Check shared ini file to see if there are any alternate libraries
      if (this.sharedIniFile != null)
      {
        log.trace("Searching for cryptoki libraries in " + this.sharedIniFile);
        IniFile sharedFile = null;

        try
        {
          sharedFile = new IniFile(this.sharedIniFile);
        }
        catch (Exception e) { }

        // An unreadable shared file is ignored, leaving only the main ini library.
        if (sharedFile != null)
        {
          // Each entry is split on "=", with the key first and the library after it.
          Vector v = sharedFile.getSection("CryptokiLibraries");

          for (int i = 0; i < v.size(); i++)
          {
            value0 = (String)v.elementAt(i);
            StringTokenizer tk = new StringTokenizer(value0, "=");
            value0 = ((String)tk.nextElement()).trim();

            // Keys starting with ";" are skipped. A key ending in Library95 counts only on the 95
            // family, and one ending in LibraryNT only elsewhere; for example
            // "AltLibraryNT=p11.dll" on an NT-family system adds "p11.dll".
            if (!value0.startsWith(";"))
            {
              if ((value0.endsWith("Library95") && (osname.equalsIgnoreCase("Windows 95") || 
                osname.equalsIgnoreCase("Windows 98") || osname.equalsIgnoreCase("Windows ME"))) ||
                (value0.endsWith("LibraryNT") && !(osname.equalsIgnoreCase("Windows 95") || 
                osname.equalsIgnoreCase("Windows 98") || osname.equalsIgnoreCase("Windows ME"))))
              {
                value0 = ((String)tk.nextElement()).trim();

                if (!value0.equals(""))
                {
                  libs.add(value0);
                  log.trace("- " + value0);
                }
              }
            }
          }
        }
      }

      // Clear out variable
      value0 = null;

      // Try to access token using each library
      boolean unknownToken = true;
      PKCS11LibraryConnection connection = null;
      JNIPKCS11 pkcs11 = null;
      long userSlot = 0;

      // Stops after the first library whose token matches, leaving connection open and pointing at
      // that library.
      for (int i = 0; (i < libs.size()) && unknownToken; i++)
      {
        long session;
        session = 0;

        try
        {
          // Get dll to use
          String lib = (String)libs.elementAt(i);
          log.trace("Attempting to connect to token using " + lib + "... ");

          // Open connection
          connection = new PKCS11LibraryConnection(lib);

          // Get a list of available slots
          PKCS11Information pki = new PKCS11Information(connection);
          long[] slots = pki.getSlotList(true).getSlotIDs();

          // Iterate through slots to see if profile can be found
          pkcs11 = connection.getJNIPKCS11();

          log.trace("OK");

          for (int j = 0; j < slots.length; j++)
          {
            try
            {
              session = pkcs11.openSession(slots[j], false);

              // Check path and Entrust Profile name
              long objectHandle;

              objectHandle = pkcs11.getStringHandle(session, false, "Entrust Path");
              String eliPath = pkcs11.getStringObject(session, objectHandle);
              objectHandle = pkcs11.getStringHandle(session, false, "Entrust User");
              String eliProfile = pkcs11.getStringObject(session, objectHandle);

              String eliProfilePath = new File(eliPath, eliProfile + ".tkn").getAbsolutePath();

              // The slot loop keeps running after a match, so a later matching slot would replace
              // userSlot.
              if (profileName.equals(eliProfilePath))
              {
                unknownToken = false;
                userSlot = slots[j];
                log.trace("The Digital Identity was found on the token");
              }
              else if (unknownToken && j == (slots.length - 1))
              {
                connection.closeConnection();
                log.trace("The Digital Identity could not be found on the token");
              }

            }
            catch (Exception e)
            {
            }
            finally
            {
              try
              {
                // The session is closed after every slot, matched or not; the matched slot is
                // reopened later by the token reader.
                pkcs11.closeSession(session);
              }
              catch (Exception e2)
              {
              }
            }
          }

          if (unknownToken && connection.isConnectionOpen())
          {
            connection.closeConnection();
          }
        }
        catch (Exception e)
        {
          // A library that cannot be loaded or queried is logged and closed, and the next library
          // is tried.
          log.trace("Failed to access token", e);
          try
          {
            connection.closeConnection();
          }
          catch (Exception e2)
          {
          }
        }
      }

      // Check if token was found
      if (unknownToken)
      {
        // No configured library exposed a token holding the profile ELI named.
        throw new UserFatalException("The token used to log into Entelligence could not be found");
      }
      else
      {
        // The token reader reuses the still-open connection and matched slot; storing the
        // connection lets logout close it.
        this.profile = new InternalTokenReader(connection, userSlot);
        this.tokenConnection = connection;
        InternalTokenReader tp = (InternalTokenReader)this.profile;
        tp.prepare(user, tokenPassword);

        try
        {
          // The password comes from ELI, so a wrong one is treated as fatal instead of prompting
          // again.
          tp.login(user, tokenPassword);
        }
        catch (UserBadPasswordException e)
        {
          throw new UserFatalException("Token password returned from ELI is incorrect.");
        }
      }
    }

    // Set up the connections when online
    if (eliInfo.isOnline())
    {
      // Connection settings are loaded only when ELI reports an online login.
      try
      {
        user.setConnections(this.iniFilePath);
      }
      catch (FileNotFoundException e)
      {
        throw new UserFatalException("Could not read the Entrust ini file: " + this.iniFilePath);
      }
    }
  } // login()


  /**
   * Nothing extra is needed after login for this reader.
   */
  void onLogin(User user, SecureStringBuffer password)
  {
    return;
  } // onLogin()


  /**
   * Only a token login leaves anything open; after an EPF login this does nothing.
   */
  void logout()
    throws UserFatalException
  {
  
    if (this.tokenConnection != null && this.tokenConnection.isConnectionOpen())
    {
      try {
        this.tokenConnection.closeConnection();
      }
      catch (Exception e) {
        throw new UserFatalException("Unable to close the connection with the token", e);
      }
    }
  } // logout()


  /**
   * Returns the JNIELI created by the latest login, or null if login has not run.
   */
  JNIELI getEli()
  {
    return this.eliConnection;
  } // getEli()


} // SingleLoginReader2
