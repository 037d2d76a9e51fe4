package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

/**
 * This class implements the Keyed Hash Message Authentication Code (HMAC) Algorithm with the SHA-256 Message Digest
 * Algorithm
 * 
 * @see java.security.Key
 * @see javax.crypto.MacSpi
 */
public class Sha256HMac extends HMac
{
	/**
	 * Create an instance of the {@link Sha256HMac}
	 */
	public Sha256HMac()
	{
		// SHA-256 processes 64-byte blocks, and the second argument matches that block size.
		super( AlgorithmID.MessageDigestAlgs.id_sha256, 64 );
	}
}
