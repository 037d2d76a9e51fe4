package com.solrator.toolkit.exceptions;

/**
 * A PKCS#7 message that cannot be accepted; raised while the message is read.
 */
public class SignatureException extends PKCS7Exception
{
  public SignatureException(String message, Exception cause)
  {
    super(message, cause);
  }
}
