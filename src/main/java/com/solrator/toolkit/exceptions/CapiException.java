/*
 * Checked exception with an optional nested cause. The error-code constructor also keeps a system
 * error mapped from the code and its trimmed text.
 */
package com.solrator.toolkit.exceptions;

public class CapiException extends ExceptionWithInnerException
{
    private com.solrator.toolkit.capi.Error systemError;
    private String systemErrorString;

    public CapiException()
    {
        super(null, null);
    }

    public CapiException(String message)
    {
        super(message, null);
    }

    public CapiException(String message, Exception cause)
    {
        super(message, cause);
    }

    /**
     * errorString must not be null because it is trimmed. For example, "Open failed", 5 and "
     * Access denied " give the message "Open failed: 5: Access denied".
     */
    public CapiException(String message, int iErrorCode, String errorString)
    {
        super(message+": "+iErrorCode +": "+ errorString.trim(), null);
        systemError = com.solrator.toolkit.capi.Error.intToError(iErrorCode);
        systemErrorString = errorString.trim();
    }

    public com.solrator.toolkit.capi.Error getSystemError()
    {
        return systemError;
    }

    public String getSystemErrorString()
    {
        return systemErrorString;
    }
}
