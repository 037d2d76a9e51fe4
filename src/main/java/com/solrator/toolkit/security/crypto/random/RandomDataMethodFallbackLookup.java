/*
 * Finds, by reflection inside a privileged action, the public
 * getRandomDataFromDefaultProvider(int) method of the CryptProvider class.
 */
package com.solrator.toolkit.security.crypto.random;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * Looks up the com.solrator.toolkit.capi.CryptProvider.getRandomDataFromDefaultProvider(int) method
 * by reflection.
 */
class RandomDataMethodFallbackLookup implements PrivilegedExceptionAction {
    RandomDataMethodFallbackLookup()
        throws NoSuchMethodException, ClassNotFoundException
    {
    }

// javadoc inherited
    public Method run()
        throws Exception
    {
        // A missing class or method throws ClassNotFoundException or NoSuchMethodException, which
        // reaches the caller of doPrivileged wrapped in a PrivilegedActionException.
        return Class.forName("com.solrator.toolkit.capi.CryptProvider")
                    .getMethod("getRandomDataFromDefaultProvider", new Class[] {int.class});
    }
}
