/*
 * Signals a malformed container name; one shared instance is thrown.
 */
package com.solrator.toolkit.credentials;

@SuppressWarnings("serial")
class ContainerNameFormatException extends Exception {
	
	static final ContainerNameFormatException INSTANCE = new ContainerNameFormatException();
}
