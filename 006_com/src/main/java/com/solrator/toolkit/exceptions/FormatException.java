package com.solrator.toolkit.exceptions;

public class FormatException extends ExceptionWithInnerException
{
  public FormatException(String message)
  {
    super(message, null);
  }

  public FormatException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
