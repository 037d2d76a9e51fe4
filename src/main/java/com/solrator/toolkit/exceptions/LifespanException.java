package com.solrator.toolkit.exceptions;

/**
 * A certificate used outside its validity period.
 */
public class LifespanException extends CertificationException
{
  public LifespanException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
