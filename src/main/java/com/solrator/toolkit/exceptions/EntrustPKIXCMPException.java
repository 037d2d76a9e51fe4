/*
 * Exception for CMP failures that may carry an ErrorMsgContent. The query methods look for that
 * content on this exception first and then down nested causes.
 */
package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;

import java.math.BigInteger;

public class EntrustPKIXCMPException extends PKIXException
{
    private ErrorMsgContent errorMessage;
    private final static BigInteger disabledUserErrorCode = BigInteger.valueOf(-1639);

    public EntrustPKIXCMPException(String message)
    {
        super(message);
    }

    public EntrustPKIXCMPException(String message, Exception cause)
    {
        super(message, cause);
    }

    public EntrustPKIXCMPException(String message, ErrorMsgContent errorMessage)
    {
        super(message);
        this.errorMessage = errorMessage;
    }

    /**
     * Returns this exception's own content if set, otherwise recurses into the cause. Along a
     * chain of these exceptions, the first non-null content is returned; any other cause type ends
     * the search with null.
     */
    public ErrorMsgContent getErrorMessage()
    {
        if (errorMessage != null)
        {
            return errorMessage;
        }
        Throwable cause = getCause();
        if (cause != null)
        {
            // The cause is only searched if it is an EntrustPKIXCMPException itself
            try
            {
                return ((EntrustPKIXCMPException) cause).getErrorMessage();
            }
            catch (ClassCastException e) { }
        }
        return null;
    }

    public boolean causedBySecurityManagerError()
    {
        if (getErrorMessage() != null)
        {
            return true;
        }
        return false;
    }

    /**
     * True only when the content found has an error code equal to the fixed value -1639. A null
     * error code or missing content gives false.
     */
    public boolean causedByDisabledUser()
    {
        ErrorMsgContent e = getErrorMessage();
        if (e != null && disabledUserErrorCode.equals(e.getErrorCode()))
        {
            return true;
        }
        return false;
    }
}
