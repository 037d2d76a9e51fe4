/*
 * CertificationException subtype that forwards its message and optional cause unchanged.
 */
package com.solrator.toolkit.exceptions;

public class ExtensionException extends CertificationException
{
  public ExtensionException(String message)
  {
    super(message);
  }

  public ExtensionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
