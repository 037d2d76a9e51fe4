package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements the Keyed Hash Message Authentication Code (HMAC) Algorithm with the SHA-512 Message Digest
 * Algorithm
 * 
 * @see java.security.Key
 * @see javax.crypto.MacSpi
 */
public class Sha512HMac extends HMac
{
	/**
	 * Create an instance of the {@link Sha512HMac}
	 */
	public Sha512HMac()
	{
		// SHA-512 processes 128-byte blocks, and the second argument matches that block size.
		super( AlgorithmID.MessageDigestAlgs.id_sha512, 128 );
	}
}
