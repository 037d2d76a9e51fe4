/*
 * Exception built from a message alone; its cause is always null.
 */
package com.solrator.toolkit.exceptions;

public class UserCancelledException extends ExceptionWithInnerException
{
  public UserCancelledException(String message)
  {
    super(message, null);
  }
}
