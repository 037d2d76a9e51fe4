/*
 * Exception built from a message alone; its cause is always null.
 */
package com.solrator.toolkit.exceptions;

public class UserAlreadyLoggedInException extends ExceptionWithInnerException
{
  public UserAlreadyLoggedInException(String message)
  {
    super(message, null);
  }
}
