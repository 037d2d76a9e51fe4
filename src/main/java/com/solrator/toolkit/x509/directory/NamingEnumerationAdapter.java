/*
 * Exposes a Vector's elements through NamingEnumeration, with the JNDI and plain Enumeration
 * methods reading one Enumeration taken at construction.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * minimal implementation of javax.naming.NamingEnumeration around
 * java.util.Enumeration
 */
class NamingEnumerationAdapter implements NamingEnumeration {
	private Enumeration elements = null;

	public NamingEnumerationAdapter(Vector v) {
		elements = v.elements();
	}

	public Object next() throws NamingException {
		return elements.nextElement();
	}

	public boolean hasMore() throws NamingException {
		return elements.hasMoreElements();
	}

	/**
	 * Drops the enumeration, so any later call throws NullPointerException.
	 */
	public void close() throws NamingException {
		elements = null;
	}

	public boolean hasMoreElements() {
		return elements.hasMoreElements();
	}

	public Object nextElement() {
		return elements.nextElement();
	}

}
