/*
 * Returns the Method for getRandomDataFromDefaultProvider(int) on the CryptProvider class, looked
 * up by name when run as a privileged action.
 */
package com.solrator.toolkit.security.crypto.random;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * Looks up the com.solrator.toolkit.capi.CryptProvider.getRandomDataFromDefaultProvider(int) method
 * by reflection.
 */
class RandomDataMethodLookup implements PrivilegedExceptionAction {
    RandomDataMethodLookup()
        throws NoSuchMethodException, ClassNotFoundException
    {
    }

// javadoc inherited
    public Method run()
        throws Exception
    {
        // The class is loaded by name on each run; a missing class or method ends the action with
        // an exception, never a null result.
        return Class.forName("com.solrator.toolkit.capi.CryptProvider")
                    .getMethod("getRandomDataFromDefaultProvider", new Class[] {int.class});
    }
}
