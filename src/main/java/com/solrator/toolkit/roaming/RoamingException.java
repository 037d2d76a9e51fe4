package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.ExceptionWithInnerException;

/**
 * Thrown when the roaming server cannot be reached, refuses a request or answers with a message
 * that cannot be understood.
 */
public class RoamingException extends ExceptionWithInnerException
{
    public RoamingException(String message)
    {
        super(message, null);
    }

    public RoamingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
