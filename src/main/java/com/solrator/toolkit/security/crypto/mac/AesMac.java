package com.solrator.toolkit.security.crypto.mac;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * CBC-MAC over AES: the MAC is the last block of AES/CBC encryption with a zero IV. A
 * {@link com.solrator.toolkit.security.spec.MacParameterSpec} may shorten it.
 */
public class AesMac extends SymmetricCipherMac
{
	public AesMac() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super( "AES" );
	}
}
