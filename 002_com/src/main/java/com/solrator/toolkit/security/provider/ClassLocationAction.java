/*
 * Privileged action that loads the named class through this class's own loader, without
 * initializing it, and returns the location URL of its code source.
 */
package com.solrator.toolkit.security.provider;

import java.security.PrivilegedExceptionAction;

class ClassLocationAction implements PrivilegedExceptionAction {

    final String className;
    
    ClassLocationAction(String name) throws ClassNotFoundException {

	this.className = name; }

    public Object run() throws ClassNotFoundException {

	return Class.forName(className, false, getClass().getClassLoader()).getProtectionDomain().
	    getCodeSource().getLocation(); }
}
