/*
 * Returns the JVM's system properties from within a privileged action, for use with
 * AccessController.doPrivileged.
 */
package com.solrator.toolkit.security.crypto.random;

import java.security.PrivilegedAction;
import java.util.Properties;

class SystemPropertiesAction implements PrivilegedAction {
// javadoc inherited
    public Properties run() {
        return System.getProperties();
    }
}
