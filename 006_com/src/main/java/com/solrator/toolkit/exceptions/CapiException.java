package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.capi.Error;

/**
 * Exception to indicate that an error has occured in the Microsoft CAPI
 * layer.
 */
public class CapiException extends ExceptionWithInnerException
{
  /**
   * Set only by the error-code constructor; null in every other case.
   */
  private Error systemError;
  private String systemErrorString;

  /**
   * Create exception with no text description and no inner exception.
   */
  public CapiException()
  {
    super((String)null, (Exception)null);
  } // Constructor


  /**
   * Create the exception with the specified text description and no inner
   * exception.
   *
   * @param message The text description for the exception.
   */
  public CapiException(String message)
  {
    super(message, (Exception)null);
  } // Constructor


  /**
   * Create the exception with the specified text description and inner exception.
   *
   * @param message The text description for the exception.
   * @param innerException The inner exception to nest with the new exception.
   */
  public CapiException(String message, Exception innerException)
  {
    super(message, innerException);
  } // Constructor
  
  
  /**
   * Create exception with no inner exception.  Builds the message from the
   * text, the error code and the error text provided.
   * 
   * @param message The text to show with the returned Error code.
   * @param errorCode The error code show the error's value.
   * @param errorText The error codes text.
   */
  public CapiException(String message, int errorCode, String errorText)
  {
    // errorText must not be null. "Open failed", 5 and "Denied \r\n" give "Open failed: 5:
    // Denied".
    super(message + ": " + errorCode + ": " + errorText.trim(), (Exception)null);
    this.systemError = Error.intToError(errorCode);
    this.systemErrorString = errorText.trim();
  } // Constructor


  /**
   * Gets the system error which makes up this exception.  This field can
   * be null.
   *
   * @return The Error
   */
  public Error getSystemError()
  {
    return this.systemError;
  } // getSystemError()


  /**
   * Gets the system error string which makes up this exception.  This field
   * can be null.
   *
   * @return The Error string
   */
  public String getSystemErrorString()
  {
    return this.systemErrorString;
  } // getSystemErrorString()

} // CapiException
