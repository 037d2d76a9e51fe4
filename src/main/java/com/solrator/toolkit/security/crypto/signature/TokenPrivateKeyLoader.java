/*
 * Privileged action that loads a key class by name for AlgorithmMapping's static initializer;
 * failures propagate as exceptions.
 */
package com.solrator.toolkit.security.crypto.signature;

import java.security.PrivilegedExceptionAction;

class TokenPrivateKeyLoader implements PrivilegedExceptionAction {
    TokenPrivateKeyLoader() throws ClassNotFoundException {}

    public Object run() throws Exception {
        return     Class.forName("com.solrator.toolkit.credentials.TokenPrivateKey");
    }
}
