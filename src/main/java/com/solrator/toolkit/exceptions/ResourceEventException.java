/*
 * Exception that always takes a message and a cause, handed straight to the superclass.
 */
package com.solrator.toolkit.exceptions;

public class ResourceEventException extends ExceptionWithInnerException
{
  public ResourceEventException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
