package com.solrator.toolkit.exceptions;

public class ArchiveAlgorithmException extends ExceptionWithInnerException
{
  public ArchiveAlgorithmException(String message)
  {
    super(message, null);
  }

  public ArchiveAlgorithmException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
