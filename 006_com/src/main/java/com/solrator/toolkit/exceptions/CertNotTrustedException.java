package com.solrator.toolkit.exceptions;

public class CertNotTrustedException extends CertificationException
{
  public CertNotTrustedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
