/*
 * Exception with a message and an optional cause, and the superclass of UALException.
 */
package com.solrator.toolkit.exceptions;

public class UserFatalException extends ExceptionWithInnerException
{
  public UserFatalException(String message)
  {
    super(message, null);
  }

  public UserFatalException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
