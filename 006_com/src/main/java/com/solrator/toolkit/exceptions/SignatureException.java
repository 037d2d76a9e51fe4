package com.solrator.toolkit.exceptions;

public class SignatureException extends ExceptionWithInnerException
{
  public SignatureException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
