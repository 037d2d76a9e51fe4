package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import iaik.utils.Base64Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class extends the CredentialReader (and therefore pipes through several of the 
 * credential reader's methods to the underlying Entrust reader) and determines the 
 * password for Unattended Login, which it passes to the Entrust User.
 * 
 * 
 */
public final class UALCredentialReader extends CredentialReader {


	/**
	 * Constructor. Reads the Entrust credentials from the first stream and the
	 * UAL password from the UAL credential stream.
	 * 
	 * @param entrustCredentialsStream an input stream
	 * @param ualCredentialsStream an input stream
	 * @exception Base64Exception if the stream contents is not expected Base64 data.
	 * @exception java.io.IOException if reading or closing a stream fails
	 * @exception com.solrator.toolkit.exceptions.UserFatalException
	 * Thrown to indicate a fatal exception.
	 */
	public UALCredentialReader(
			InputStream entrustCredentialsStream, 
			InputStream ualCredentialsStream) throws Base64Exception,
			UserFatalException, IOException {
		// Every constructor stores a UALPasswordCredentialReader in the inherited field, so calls
		// routed through it use the UAL password instead of one the caller passes. The UAL stream
		// is read and closed during construction. A null URL means an update is never written
		// back, even if one is required.
		this.a = new UALPasswordCredentialReader(
				new StreamProfileReader(entrustCredentialsStream),
				ualCredentialsStream, null);
	}


	/**
	 * Constructor. Reads the Entrust credentials from the first stream and the
	 * UAL password from the UAL credential stream. If the UAL password needs
	 * to be updated, the UAL credential file is written to ualCredentialsUrl.
	 * 
	 * @param entrustCredentialsStream an input stream
	 * @param ualCredentialsStream an input stream
	 * @param ualCredentialsUrl a path to the UAL credential file
	 * @exception Base64Exception if the stream contents is not expected Base64 data
	 * @exception IOException if reading or closing a stream fails
	 * @exception UserFatalException Thrown to indicate a fatal exception
	 */
	public UALCredentialReader(
			InputStream entrustCredentialsStream, 
			InputStream ualCredentialsStream,
			String ualCredentialsUrl) throws Base64Exception,
			UserFatalException, IOException {
		// The URL is kept only if the extracted UAL data says an update is required. Otherwise it
		// is ignored.
		this.a = new UALPasswordCredentialReader(
				new StreamProfileReader(entrustCredentialsStream),
				ualCredentialsStream, ualCredentialsUrl);
	}


	/**
	 * Constructor. Wraps the Entrust credential reader and reads the UAL
	 * password from the UAL credential stream.
	 * 
	 * @param entrustCredentialReader a Entrust credential file reader
	 * @param ualCredentialsStream an input stream
	 * @exception Base64Exception if the stream contents is not expected Base64 data
	 * @exception IOException if reading or closing the stream fails
	 * @exception UserFatalException Thrown to indicate a fatal exception
	 */
	public UALCredentialReader(
			CredentialReader entrustCredentialReader,
			InputStream ualCredentialsStream) throws Base64Exception,
			UserFatalException, IOException {
		// entrustCredentialReader must not be null, or IllegalArgumentException is thrown.
		this.a = new UALPasswordCredentialReader(
				entrustCredentialReader, ualCredentialsStream, null);
	}


	/**
	 * Constructor. Wraps the Entrust credential reader and reads the UAL
	 * password from the UAL credential stream. If the UAL password needs
	 * to be updated, the UAL credential file is written to ualCredentialsUrl.
	 * 
	 * @param entrustCredentialReader an Entrust credential file reader
	 * @param ualCredentialStream an input stream
	 * @param ualCredentialsUrl a path to the UAL credential file
	 * @exception Base64Exception if the stream contents is not expected Base64 data.
	 * @exception IOException if reading or closing the stream fails
	 * @exception UserFatalException Thrown to indicate a fatal exception
	 */
	public UALCredentialReader(
			CredentialReader entrustCredentialReader,
			InputStream ualCredentialStream,
			String ualCredentialsUrl) throws Base64Exception,
			UserFatalException, IOException {
		this.a = new UALPasswordCredentialReader(
				entrustCredentialReader, ualCredentialStream, 
				ualCredentialsUrl);
	}
	
	/**
	 * Returns the type of the Entrust credential reader as a String.
	 * 
	 * @return the type.
	 */
	public String getType() {
		// A fixed string, whatever kind of reader is wrapped.
		return "UALCredentialReader";
	}
}
