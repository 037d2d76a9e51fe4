package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * This class implements the CMAC Algorithm for use with Triple DES (DESede).
 * 
 * @see javax.crypto.MacSpi
 */
public class TripleDESCMac extends CMac
{
	/**
	 * Create an instance of {@link TripleDESCMac CMAC} operating with DESede (Triple DES)
	 * 
	 * @exception NoSuchAlgorithmException
	 *                thrown if the DESede cipher algorithm is not available
	 * @exception NoSuchPaddingException
	 *                thrown if the requested padding mechanism is not available
	 */
	public TripleDESCMac() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// DESede is the standard JCA name for Triple DES, whose block size is 8 bytes.
		super( "DESede" );
	}
}
