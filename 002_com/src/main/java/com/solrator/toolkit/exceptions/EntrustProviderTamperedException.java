/*
 * Unchecked exception reporting that a required algorithm or padding could not be found in the
 * provider. Each constructor puts the cause's toString() into the message text, since the cause is
 * not passed to the superclass.
 */
package com.solrator.toolkit.exceptions;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class EntrustProviderTamperedException extends SecurityException
{
    public EntrustProviderTamperedException(String serviceType, NoSuchAlgorithmException cause)
    {
        super("The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
              "An implementation for a supported "+serviceType+" algorithm could not be found: " +
              cause.toString());
    }

    /**
     * Builds the same message as the algorithm constructor; this overload is chosen when the cause
     * is a NoSuchPaddingException.
     */
    public EntrustProviderTamperedException(String algName, NoSuchPaddingException cause)
    {
        super("The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
              "An implementation for a supported "+algName+" algorithm could not be found: " +
              cause.toString());
    }
}
