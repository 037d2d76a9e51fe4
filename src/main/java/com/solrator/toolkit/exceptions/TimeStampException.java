/*
 * Exception with a message and an optional cause; the message-only constructor leaves the cause
 * null.
 */
package com.solrator.toolkit.exceptions;

public class TimeStampException extends ExceptionWithInnerException
{
  public TimeStampException(String message)
  {
    super(message, null);
  }

  public TimeStampException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
