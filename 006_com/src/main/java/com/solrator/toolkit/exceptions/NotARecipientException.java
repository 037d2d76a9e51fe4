package com.solrator.toolkit.exceptions;

public class NotARecipientException extends ExceptionWithInnerException
{
  public NotARecipientException()
  {
    super(null, null);
  }

  public NotARecipientException(String message)
  {
    super(message, null);
  }
}
