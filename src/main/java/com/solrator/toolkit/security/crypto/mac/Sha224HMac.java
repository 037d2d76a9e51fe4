package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements the Keyed Hash Message Authentication Code (HMAC) Algorithm with the SHA-224 Message Digest
 * Algorithm
 * 
 * @see java.security.Key
 * @see javax.crypto.MacSpi
 */
public class Sha224HMac extends HMac
{
	/**
	 * Create an instance of the {@link Sha224HMac}
	 */
	public Sha224HMac()
	{
		// SHA-224 processes 64-byte blocks, and the second argument matches that block size.
		super( AlgorithmID.MessageDigestAlgs.id_sha224, 64 );
	}
}
