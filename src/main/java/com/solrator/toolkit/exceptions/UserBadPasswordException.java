/*
 * Exception with a message and an optional cause; the message-only constructor passes a null
 * cause.
 */
package com.solrator.toolkit.exceptions;

public class UserBadPasswordException extends ExceptionWithInnerException
{
  public UserBadPasswordException(String message)
  {
    super(message, null);
  }

  public UserBadPasswordException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
