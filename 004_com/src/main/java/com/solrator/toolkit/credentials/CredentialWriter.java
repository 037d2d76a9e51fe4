package com.solrator.toolkit.credentials;

/**
 * This class is used to configure the credential writing process. This class is
 * extended to cover specific keystore types.
 */
public abstract class CredentialWriter {

	/**
	 * Subclass constructors must set this. writePossible and addConfiguration dereference it
	 * without a check.
	 */
	CredentialWriterDelegate delegate;
	
	/**
	 * Returns true if this credential writer can write a credential. The
	 * decision can be based on any credential writer properties settings.
	 */
	public boolean writePossible() {
		return delegate.canWrite();
	}

	/**
	 * Return the type of the credential writer
	 */
	public abstract String getType();

	/**
	 * [INTERNAL USE ONLY] Returns the internal delegate object associated with
	 * this credential writer
	 */
	CredentialWriterDelegate getDelegate() {
		return delegate;
	}
	
	/**
	 * Add a credential writer configuration object
	 * 
	 * @param configuration
	 *            a credential writer configuration object
	 */
	public void addConfiguration(Object configuration) {
		// A null configuration is ignored.
		if (configuration != null)
			delegate.addConfiguration(configuration);
	}

}
