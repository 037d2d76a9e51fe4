/*
 * Message-only ExceptionWithInnerException subtype; its inner exception is always null.
 */
package com.solrator.toolkit.exceptions;

public class AuthorizationCodeException extends ExceptionWithInnerException
{
  public AuthorizationCodeException(String message)
  {
    super(message, null);
  }
}
