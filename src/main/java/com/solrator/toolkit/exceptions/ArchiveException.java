package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * The ArchiveException is thrown when an exceptional condition is encountered
 * during key archive access.
 */
public class ArchiveException extends IOException
{
  
  /**
   * Cause of the error.
   */
  protected Exception m_cause;
  
  /**
   * Construct default instance.
   */
  public ArchiveException()
  {
  } // ArchiveException()
  
  /**
   * Construct with message.
   *
   * @param message Information on why exception is being raised.
   */
  public ArchiveException(String message)
  {
    super(message);
  } // ArchiveException()
  
  /**
   * Construct with message and exception.
   * 
   * @param message Information on why exception is being raised.
   * @param exception Cause of the error.
   */
  public ArchiveException(String message, Exception exception)
  {
    super(message);
    m_cause = exception;
  } // ArchiveException()
  
	/**
	 * Returns only the exception passed to the two-argument constructor; in every other case it is
	 * null.
	 */
	public Throwable getCause()
	  {
	    return m_cause;
	  } // getCause()

} // ArchiveException
