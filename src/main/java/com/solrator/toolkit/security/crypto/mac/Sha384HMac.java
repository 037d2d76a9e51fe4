package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements the Keyed Hash Message Authentication Code (HMAC) Algorithm with the SHA-384 Message Digest
 * Algorithm
 * 
 * @see java.security.Key
 * @see javax.crypto.MacSpi
 */
public class Sha384HMac extends HMac
{
	/**
	 * Create an instance of the {@link Sha384HMac}
	 */
	public Sha384HMac()
	{
		// SHA-384 processes 128-byte blocks, and the second argument matches that block size.
		super( AlgorithmID.MessageDigestAlgs.id_sha384, 128 );
	}
}
