package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * <p>The PKCS7Exception is thrown when an error has been encountered
 *    during the creation, decoding or interrogation of an PKCS7 object.
 */

public class PKCS7Exception extends IOException
{
  /**
   * Returned by both getInnerException() and getCause(); null unless the two-argument constructor
   * was used.
   */
  protected java.lang.Exception m_exception;
  
  /**
   * <p>Construct a new, default instance.
   */
  public PKCS7Exception()
  {
  } // PKCS7Exception().


  /**
   * <p>Construct a new instance using the specified exception string.
   *
   * @param message The exception string.
   */
  public PKCS7Exception(String message)
  {
    super(message);
  } // PKCS7Exception(String).


  /**
   * <p>Construct a new instance using the specified exception string and inner exception.
   *
   * @param message The exception string.
   * @param exception The inner exception.
   */
  public PKCS7Exception(String message, java.lang.Exception exception)
  {
    super(message);
    m_exception = exception;
  } // PKCS7Exception(String, Exception).


  /**
   * <p>Get the inner exception, if this <code>Exception</code> was constructed with one.
   *
   * @return The inner exception, or <code>null</code>.
   */
  public java.lang.Exception getInnerException()
  {
    return m_exception;
  }


  /**
   * <p>Method used by <code>Throwable</code> for <code>Exception</code> chaining.
   *
   * @return The cause.
   */
  public Throwable getCause()
  {
    return m_exception;
  }
} // PKCS7Exception
