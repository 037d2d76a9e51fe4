package com.solrator.toolkit.exceptions;

public class InvalidUserException extends ExceptionWithInnerException
{
  public InvalidUserException()
  {
    super(null, null);
  }

  public InvalidUserException(String message)
  {
    super(message, null);
  }

  public InvalidUserException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
