/*
 * Exception with a message and an optional cause; the message-only constructor passes null.
 */
package com.solrator.toolkit.exceptions;

public class PKIXException extends ExceptionWithInnerException
{
  public PKIXException(String message)
  {
    super(message, null);
  }

  public PKIXException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
