/*
 * Exception whose message may be omitted; both constructors pass a null cause upward.
 */
package com.solrator.toolkit.exceptions;

public class PropertyChangeException extends ExceptionWithInnerException
{
  public PropertyChangeException()
  {
    super(null, null);
  }

  public PropertyChangeException(String message)
  {
    super(message, null);
  }
}
