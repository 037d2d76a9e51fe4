package com.solrator.toolkit.exceptions;

import iaik.utils.Util;

/**
 * Keychain Exception
 */
public class KeychainException extends ExceptionWithInnerException {

  /**
   * Set only by the error-code constructor. For every other constructor this and systemErrorString
   * stay null, and the getters return null.
   */
  private com.solrator.toolkit.capi.Error systemError;
  private String                         systemErrorString;

  /**
   * Constructs a KeychainException with no detail message.
   */
  public KeychainException() {
    super(null, null);
  }

  /**
   * Constructs an KeychainException with the specified detail message.
   * 
   * @param s
   *          the detail message.
   */
  public KeychainException(String s) {
    super(s, null);
  }

  /**
   * Constructs an KeychainException with the specified detail message and inner
   * exception.
   * 
   * @param s
   *          the detail message.
   * @param nestedException
   *          the inner exception.
   */
  public KeychainException(String s, Exception nestedException) {
    super(s, nestedException);
  }

  /**
   * Creates an KeychainException from a Keychain error code as well as a custom
   * message
   * 
   * @param errorMessage
   *          Custom error message
   * @param errorCode
   *          The error code taken from the system error
   * @param errorString
   *          The Description of the error code taken from the system
   *          description
   * 
   */
  public KeychainException(String errorMessage, int errorCode, String errorString) {
    // errorString must not be null, since trim() is called on it. Any ':' in the formatted error
    // code is removed so the code reads as one hex value after the 0x prefix.
    super(errorMessage + ": 0x" + Util.toString(errorCode).replace(":", "") + ": " + errorString.trim(), null);
    systemError = com.solrator.toolkit.capi.Error.intToError(errorCode);
    systemErrorString = errorString.trim();
  }

  /**
   * Returns the Keychain error if the KeychainException was created from a
   * Keychain error code
   * 
   * @return The Keychain error
   */
  public com.solrator.toolkit.capi.Error getSystemError() {
    return systemError;
  }

  /**
   * Returns the Keychain error description if the KeychainException was created
   * from a Keychain error code
   * 
   * @return The Keychain error description.
   */
  public String getSystemErrorString() {
    return systemErrorString;
  }

}
