package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class implements the <code>CMac</code> algorithm using the
 * <code>AES</code> symmetric cipher as the underlying block cipher.
 * 
 **/
public class AESCMac extends CMac {
        /**
         * AES has 16-byte blocks, so the default MAC length is 128 bits.
         */
        public AESCMac() throws NoSuchAlgorithmException,NoSuchPaddingException{
            super("AES");
        }
}
