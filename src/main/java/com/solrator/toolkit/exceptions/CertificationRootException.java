/*
 * CertificationException subtype with both parent constructors, passed through unchanged, with or
 * without a cause.
 */
package com.solrator.toolkit.exceptions;

public class CertificationRootException extends CertificationException
{
  public CertificationRootException(String message)
  {
    super(message);
  }

  public CertificationRootException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
