/*
 * Parent of the transparency, root and extension exceptions; without a cause, the inner exception
 * is null.
 */
package com.solrator.toolkit.exceptions;

public class CertificationException extends ExceptionWithInnerException
{
  public CertificationException(String message)
  {
    super(message, null);
  }

  public CertificationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
