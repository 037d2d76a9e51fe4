package com.solrator.toolkit.exceptions;

public class UserNotLoggedInException extends ExceptionWithInnerException
{
  public UserNotLoggedInException(String message)
  {
    super(message, null);
  }
}
