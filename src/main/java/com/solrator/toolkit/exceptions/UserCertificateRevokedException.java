/*
 * Exception built from a message alone; its cause is always null.
 */
package com.solrator.toolkit.exceptions;

public class UserCertificateRevokedException extends ExceptionWithInnerException
{
  public UserCertificateRevokedException(String message)
  {
    super(message, null);
  }
}
