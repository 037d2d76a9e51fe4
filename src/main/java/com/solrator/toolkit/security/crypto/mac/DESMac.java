package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This <code>DESMac</code> class implements the Single-DES Message
 * Authentication Code (MAC).  <code>DES MAC</code> uses the DES symmetric
 * cipher to create MAC values.
 * 
 **/
public class DESMac extends SymmetricCipherMac
{
    /**
     * Only the cipher name is set; unlike CAST128Mac, no parameter-spec handling is overridden.
     */
    public DESMac() throws NoSuchAlgorithmException,NoSuchPaddingException{
        super("DES");
    }
}
