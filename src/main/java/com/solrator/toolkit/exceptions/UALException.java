/*
 * UserFatalException subtype with the same two forms: message alone, or message with cause.
 */
package com.solrator.toolkit.exceptions;

public class UALException extends UserFatalException
{
  public UALException(String message)
  {
    super(message, null);
  }

  public UALException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
