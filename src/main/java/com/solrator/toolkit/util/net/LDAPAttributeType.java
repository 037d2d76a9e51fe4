/*
 * Abstract holder pairing a directory attribute name with a separate text for display, both fixed
 * at construction.
 */
package com.solrator.toolkit.util.net;

public abstract class LDAPAttributeType {
	private String directoryAttributeName;
	private String displayString;
	
	public LDAPAttributeType(String directoryAttributeName, String displayString) {
		this.directoryAttributeName = directoryAttributeName;
		this.displayString = displayString;
	}

	public String getDirectoryAttributeName() {
		return this.directoryAttributeName;
	}

	/**
	 * Returns the display text, not the directory attribute name.
	 */
	public String toString() {
		return this.displayString;
	}
}
