/*
 * Privileged action that, when run, loads the class named by implClassName and creates it through
 * its no-argument constructor, returning it as a BaseCipher.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.PrivilegedExceptionAction;

class CipherInstantiator implements PrivilegedExceptionAction {
    final String implClassName;
    final SymmetricBlockCipher owner;

    CipherInstantiator(SymmetricBlockCipher owner, String implClassName)
            throws  IllegalAccessException,
                    InstantiationException,
                    ClassNotFoundException {
        this.owner = owner;
        this.implClassName = implClassName;
    }

    public BaseCipher run() throws Exception {
        // Any loading or construction error propagates out of run.
        return (BaseCipher)Class.forName(implClassName).newInstance();
    }
}
