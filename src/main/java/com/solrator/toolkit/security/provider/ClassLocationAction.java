package com.solrator.toolkit.security.provider;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * This is a helper class to get location of code source for a given class.
 *
 */
class ClassLocationAction implements PrivilegedExceptionAction {
    final String className;

    ClassLocationAction(final String className) {
        super();
        this.className = className;
    }

    /**
     * The class is loaded through this class's loader without running its static initializers. Run
     * through doPrivileged, a ClassNotFoundException arrives wrapped in PrivilegedActionException.
     */
    public URL run() throws ClassNotFoundException {
        return (Class.forName(className, false, this.getClass().getClassLoader())).getProtectionDomain().getCodeSource()
                .getLocation();
    }
}
