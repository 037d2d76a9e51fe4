package com.solrator.toolkit.exceptions;

import java.io.IOException;

/**
 * The user cannot be used for the operation (not logged in, no certificate chain); raised also
 * while a PKCS#7 stream is read, hence an IOException.
 */
public class InvalidUserException extends IOException
{
  public InvalidUserException()
  {
  }

  public InvalidUserException(String message)
  {
    super(message);
  }

  public InvalidUserException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
