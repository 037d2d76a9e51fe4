/*
 * Exception built from a message alone, with a null cause passed to the superclass.
 */
package com.solrator.toolkit.exceptions;

public class LdapURLException extends ExceptionWithInnerException
{
  public LdapURLException(String message)
  {
    super(message, null);
  }
}
