/*
 * Message-only ExceptionWithInnerException subtype; its inner exception is always null.
 */
package com.solrator.toolkit.exceptions;

public class BinaryStringFormatException extends ExceptionWithInnerException
{
  public BinaryStringFormatException(String message)
  {
    super(message, null);
  }
}
