package com.solrator.toolkit.security.crypto.mac;

import java.security.PrivilegedExceptionAction;

/**
 * Instantiates the implementation of a MAC algorithm by its class name, as a privileged action.
 */
class ImplInstantiator implements PrivilegedExceptionAction {
	/**
	 * Loaded with Class.forName, so it must be a fully qualified name of a MacImpl subclass with
	 * an accessible no-arg constructor.
	 */
	final String implClassName;
	final HMac owner;

	ImplInstantiator(HMac owner, String implClassName) throws IllegalAccessException,
			InstantiationException, ClassNotFoundException {
		this.owner = owner;
		this.implClassName = implClassName;
	}

	public MacImpl createImpl() throws Exception {
		return (MacImpl) Class.forName(implClassName).newInstance();
	}

	/**
	 * Any failure from loading or construction is wrapped by AccessController.doPrivileged and
	 * rethrown by the caller as a RuntimeException.
	 */
	public Object run() throws Exception {
		return createImpl();
	}
}
