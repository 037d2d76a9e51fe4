package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class implements a CBC-based MAC algorithm using Triple DES (DESede). This implementation supports output bit
 * lengths of 16 to 64 bits (in byte increments). To get a specific output length, see
 * {@link com.solrator.toolkit.security.spec.MacParameterSpec} for details.
 * 
 * @see javax.crypto.MacSpi
 * @see com.solrator.toolkit.security.spec.MacParameterSpec
 */
public class TripleDESMac extends SymmetricCipherMac
{
	/**
	 * Create an instance of {@link TripleDESMac} using the Triple DES cipher operating in CBC mode
	 * 
	 * @exception NoSuchAlgorithmException
	 *                thrown if the Triple DES cipher is not available
	 * @exception NoSuchPaddingException
	 *                thrown if the requested padding mechanism is not available
	 */
	public TripleDESMac() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// With DESede's 8-byte block the MAC defaults to 64 bits. A MacParameterSpec may shorten
		// it to 16 to 64 bits in 8-bit steps.
		super( "DESede" );
	}
}
