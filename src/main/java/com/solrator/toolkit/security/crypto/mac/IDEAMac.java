package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This <code>IDEAMac</code> class implements a NON-NIST/FIPS Approved
 * MAC algorithm that uses the IDEA symmetric cipher to create MAC values.
 * Use of this MAC algorithm should be restricted for use in legacy
 * systems -- usage of MAC algorithms based on message digests or HMAC should
 * be chosen for use in new systems.
 * 
 **/
public class IDEAMac extends SymmetricCipherMac {

    /**
     * Only the cipher name is set; unlike CAST128Mac, no parameter-spec handling is overridden.
     */
    public IDEAMac() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super("IDEA");
    }

}
