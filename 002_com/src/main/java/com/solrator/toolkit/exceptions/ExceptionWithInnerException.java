package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

/*
    Base class for the toolkit's own exceptions that carry a nested cause.
*/
public abstract class ExceptionWithInnerException
        extends Exception
{
    static
    {
        if (Version.JAVA_14_API_AVAILABLE)
        {
        }
    }

    /**
     * cause may be null; getMessageChain then returns only this exception's message.
     */
    public ExceptionWithInnerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /*
    Returns this exception's message followed by the message of its direct cause.
    Where a message is missing or empty, toString() is used instead.
    */
    public String getMessageChain()
    {
        String myMessage;
        String myDetail;

		Throwable cause = getCause();

		myMessage = getMessage();
        if (myMessage == null || myMessage.length() < 1)
        {
           myMessage = this.toString();
        }
		if (cause == null)
        {
            return myMessage;
        }
        else
        {
            myDetail = cause.getMessage();
            if (myDetail == null || myDetail.length() < 1)
            {
                myDetail = cause.toString();
            }
            // Example: "Load failed" with a cause whose message is "denied" gives "Load failed:
            // denied".
            return myMessage+": "+myDetail;
        }
    }
}
