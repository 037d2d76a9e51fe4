package com.solrator.toolkit.exceptions;

/**
 * A PKCS#7 message that cannot be accepted; raised while the message is read.
 */
public class FormatException extends PKCS7Exception
{
  public FormatException(String message)
  {
    super(message);
  }

  public FormatException(String message, Exception cause)
  {
    super(message, cause);
  }
}
