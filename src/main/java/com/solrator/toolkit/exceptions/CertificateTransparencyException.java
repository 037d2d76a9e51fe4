/*
 * Its only constructor takes a message and a cause, passed straight to CertificationException.
 */
package com.solrator.toolkit.exceptions;

public class CertificateTransparencyException extends CertificationException
{
  public CertificateTransparencyException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
