package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
 * <p>Used to read an Entrust Credential (Entrust Profile) from an input stream.</p>
 * 
 * @see CredentialReader
 * 
 */
public final class StreamProfileReader extends CredentialReader {
	
	/**
	 * Constructs a StreamProfileReader from an InputStream.
	 */
	public StreamProfileReader(InputStream in) {
		// Passes null for both algorithm names, which the three-argument form accepts.
		this(in, null, null);
	}
	
	/**
	 * Constructs a StreamProfileReader from an InputStream.
	 * 
	 * @param in - the InputStream to read credential data from
	 * @param digestEncryptionAlgorithm - passed to the underlying profile reader, may be null
	 * @param digestAlgorithm - passed to the underlying profile reader, may be null
	 * 
	 * @throws IllegalArgumentException if the InputStream is null 
	 */
	public StreamProfileReader(InputStream in, String digestEncryptionAlgorithm, String digestAlgorithm) {
		
		// Rejected here, before the underlying reader is created, with a message naming the
		// parameter.
		if (in == null) {
			throw new IllegalArgumentException("'inputStream' cannot be null");
		}
		
		this.verifier = new StreamProfileReader2(in, digestEncryptionAlgorithm, digestAlgorithm);
	}
	
	/**
	 * Provides a means to determine the type of this credential reader at runtime
	 */
	@Override
	public String getType() {
		return "StreamProfileReader";
	}
}
