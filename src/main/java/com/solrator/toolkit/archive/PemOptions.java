/*
 * Holds the processing choices for an archive: whether it is signed, encrypted, compressed or
 * Base64 encoded, and which symmetric algorithm and key length to use. setEncryptionAlgorithm is
 * the only way to change the algorithm. It accepts only certain algorithm and key-length pairs, so
 * getKeyLength always matches the algorithm. The writer and reader consult these flags to decide
 * which header sections and stream layers exist.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;

public class PemOptions
{
	private int keyLength;
	private AlgorithmID encryptionAlgorithm;
	private boolean base64Encoded;
	private boolean compressed;
	private boolean signed;
	private boolean encrypted;

	/**
	 * AES, IDEA, DES and triple-DES ignore the keyLength argument and store the fixed size for
	 * that algorithm. For example, (id_aes192_CBC, 40) stores 192 and (desCBC, 0) stores 64.
	 */
	public void setEncryptionAlgorithm(
		AlgorithmID encryptionAlgorithm,
		int keyLength)
		throws ArchiveAlgorithmException
	{
		if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC))
		{
			this.encryptionAlgorithm = encryptionAlgorithm;
			this.keyLength = 128;
		}
		else
		{
			if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC))
			{
				this.encryptionAlgorithm = encryptionAlgorithm;
				this.keyLength = 192;
			}
			else
			{
				if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC))
				{
					this.encryptionAlgorithm = encryptionAlgorithm;
					this.keyLength = 256;
				}
				else
				{
					// CAST3, CAST5 and RC2 take the caller's length but only from a fixed pair
					// each: CAST3 40 or 64, CAST5 80 or 128, RC2 40 or 128. So (cast5CBC, 96)
					// falls through to the exception.
					if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.cast3CBC) && (keyLength == 40 || keyLength == 64))
					{
						this.encryptionAlgorithm = encryptionAlgorithm;
						this.keyLength = keyLength;
					}
					else
					{
						if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.cast5CBC) && (keyLength == 80 || keyLength == 128))
						{
							this.encryptionAlgorithm = encryptionAlgorithm;
							this.keyLength = keyLength;
						}
						else
						{
							if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.ideaCBC))
							{
								this.encryptionAlgorithm = encryptionAlgorithm;
								this.keyLength = 128;
							}
							else
							{
								if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.desCBC))
								{
									this.encryptionAlgorithm = encryptionAlgorithm;
									this.keyLength = 64;
								}
								else
								{
									if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC))
									{
										this.encryptionAlgorithm = encryptionAlgorithm;
										this.keyLength = 192;
									}
									else
									{
										if (encryptionAlgorithm.equalOIDs(AlgorithmID.CipherAlgs.rc2CBC)
											&& (keyLength == 40
												|| keyLength == 128))
										{
											this.encryptionAlgorithm = encryptionAlgorithm;
											this.keyLength = keyLength;
										}
										else
										{
											// Thrown before any field is assigned, so a rejected
											// call leaves the previous algorithm and key length in
											// place.
											throw new ArchiveAlgorithmException(
												"The given algorithm and key length are not acceptable for Entrust Archive encryption");
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void setSigned(boolean signed)
	{
		this.signed = signed;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public void setCompressed(boolean compressed)
	{
		this.compressed = compressed;
	}

	public void setBase64Encoded(boolean base64Encoded)
	{
		this.base64Encoded = base64Encoded;
	}

	public int getKeyLength()
	{
		return (keyLength);
	}

	public AlgorithmID getEncryptionAlgorithm()
	{
		return (encryptionAlgorithm);
	}

	public boolean isSigned()
	{
		return (signed);
	}

	public boolean isEncrypted()
	{
		return (encrypted);
	}

	public boolean isCompressed()
	{
		return (compressed);
	}

	public boolean isBase64Encoded()
	{
		return (base64Encoded);
	}

	/**
	 * Copies every field of the source, overwriting the defaults set first. A null source, or a
	 * source whose algorithm is null, throws NullPointerException.
	 */
	public PemOptions(PemOptions source)
	{
		this.encrypted = true;
		this.signed = true;
		this.compressed = false;
		this.base64Encoded = false;
		this.encryptionAlgorithm = AlgorithmID.CipherAlgs.id_aes256_CBC;
		this.keyLength = 0x100;
		this.compressed = source.compressed;
		this.base64Encoded = source.base64Encoded;
		// The algorithm is cloned, so changing the copy's AlgorithmID does not affect the source.
		this.encryptionAlgorithm = (AlgorithmID) (source.encryptionAlgorithm.clone());
		this.encrypted = source.encrypted;
		this.signed = source.signed;
		this.keyLength = source.keyLength;
	}

	/**
	 * Defaults to encrypted and signed with AES-256 in CBC mode and a key length of 0x100 (256),
	 * uncompressed and without Base64.
	 */
	public PemOptions()
	{
		this.encrypted = true;
		this.signed = true;
		this.compressed = false;
		this.base64Encoded = false;
		this.encryptionAlgorithm = AlgorithmID.CipherAlgs.id_aes256_CBC;
		this.keyLength = 0x100;
	}
}
