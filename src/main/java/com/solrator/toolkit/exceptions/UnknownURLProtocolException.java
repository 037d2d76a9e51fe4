/*
 * Exception built from a message alone; its cause is always null.
 */
package com.solrator.toolkit.exceptions;

public class UnknownURLProtocolException extends ExceptionWithInnerException
{
  public UnknownURLProtocolException(String message)
  {
    super(message, null);
  }
}
