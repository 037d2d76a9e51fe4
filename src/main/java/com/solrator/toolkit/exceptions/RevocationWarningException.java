package com.solrator.toolkit.exceptions;

/**
 * A certificate that is revoked now but was valid at the time of validation asked for.
 */
public class RevocationWarningException extends CertificationException
{
  public RevocationWarningException(String message, RevocationException cause)
  {
    super(message, cause);
  }
}
