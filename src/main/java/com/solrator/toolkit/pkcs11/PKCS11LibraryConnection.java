package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * A connection to a PKCS#11 library (dynamic link library file).
 * <p>
 * This class is used to create connections to underlying PKCS#11
 * libraries, one connection for each library.
 */
public class PKCS11LibraryConnection
{
  private String libraryPath;

  private JNIPKCS11 jniPkcs11;

  private boolean connectionOpen;


  /**
   * Constructs a PKCS11LibraryConnection object and initializes the
   * PKCS#11 library.
   *
   * @param libraryPath the path to the PKCS#11 library (dynamic link library 
   * file) to which a connection is to be made.
   *
   * @throws IllegalArgumentException if libraryPath is null.
   * @throws UserFatalException if there is an error when
   *         initializing the PKCS#11 library.
   */
  public PKCS11LibraryConnection(String libraryPath)
    throws UserFatalException
  {
    // Checked before any native work starts.
    if (libraryPath == null)
    {
      throw new IllegalArgumentException("'pkcs11LibraryPath' cannot be null");
    }

    this.libraryPath = libraryPath;
    jniPkcs11 = new JNIPKCS11();

    //Initialize the PKCS#11 library
    jniPkcs11.loadAndInitLibrary(this.libraryPath);
    // Set only after initialization succeeds. If initializeLibrary throws, no object is returned
    // and nothing needs closing.
    connectionOpen = true;
  }


  /**
   * Closes the connection to the PKCS#11 library.
   * <p>
   * The PKCS11LibraryConnection object cannot be used after this method is called.
   * 
   * @throws UserFatalException if there is an error when
   *         finalizing the PKCS#11 library.
   */
  public void closeConnection()
    throws UserFatalException
  {
    // Calls after a successful close do nothing.
    if (connectionOpen)
    {
      //Finalize the PKCS#11 library
      jniPkcs11.unloadLibrary();
      // Cleared only after finalizing succeeds. A failed finalize leaves the connection open, and
      // a later call tries again.
      connectionOpen = false;
    }
  }


  /**
   * Returns true if the connection to the PKCS#11 library is open.
   * <p>
   * Returns false if the connection has been closed by calling closeConnection().
   *
   * @return true if the connection to the PKCS#11 library is open.
   */
  public boolean isConnectionOpen()
  {
    return connectionOpen;
  }


  /**
   * Returns the path of the PKCS#11 library
   * 
   * @return the path of the PKCS#11 library
   */
  public String getPKCS11LibraryPath()
  {
    return libraryPath;
  }


  /**
   * Used by other classes which implement PKCS#11 functionality.
   * 
   * @return the JNI class which communicates with the PKCS#11 library.
   * 
   * @throws UserFatalException if the connection is closed.
   */
  public JNIPKCS11 getJNIPKCS11()
    throws UserFatalException
  {
    // Callers that go through this method fail with UserFatalException once closeConnection has
    // succeeded.
    if (!connectionOpen)
    {
      throw new UserFatalException("The connection to the PKCS11 library is "
                                 + "closed");
    }

    return jniPkcs11;
  }
}
