/*
 * InvalidUserException subtype built from a message alone, with a null cause.
 */
package com.solrator.toolkit.exceptions;

public class UserNotLoggedInException extends InvalidUserException
{
  public UserNotLoggedInException(String message)
  {
    super(message, null);
  }
}
