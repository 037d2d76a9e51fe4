package com.solrator.toolkit.exceptions;

/**
 * A PKCS#7 message that cannot be accepted; raised while the message is read.
 */
public class CertNotTrustedException extends PKCS7Exception
{
  public CertNotTrustedException(String message, Exception cause)
  {
    super(message, cause);
  }
}
