/*
 * Exception built from a message alone; its cause is always null.
 */
package com.solrator.toolkit.exceptions;

public class UserKeyManagementException extends ExceptionWithInnerException
{
  public UserKeyManagementException(String message)
  {
    super(message, null);
  }
}
