package com.solrator.toolkit.exceptions;

/**
 * An internal error of the toolkit: a state that correct code never reaches.
 */
public class EntrustLogicError extends Error
{
  public EntrustLogicError()
  {
  }

  public EntrustLogicError(String message)
  {
    super(message);
  }

  public EntrustLogicError(Throwable cause)
  {
    super(cause);
  }

  public EntrustLogicError(String message, Throwable cause)
  {
    super(message, cause);
  }
}
