/*
 * Turns a shared secret into key bytes of a requested bit length by hashing the secret, a counter
 * and optional parameters block after block and joining the digests. The digest defaults to SHA1
 * from one named provider, and setDigestAlgorithm may replace it before deriveKey runs; getKey
 * returns the stored result.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.util.ByteArray;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DigestKeyDeriver
{
    private ByteArray key;
    private MessageDigest digest;

    byte[] getKey()
    {
        return this.key.getArray();
    }

    // Builds the key from digest(sharedSecret || counter || algorithmParams) blocks, with a 4-byte big-endian counter
    void deriveKey(byte[] sharedSecret, int keySize, byte[] algorithmParams) throws InvalidKeyException
    {
        byte[] counter = new byte[4];

        ByteArray block = new ByteArray();
        ByteArray key = new ByteArray();
        for (int i = 0; i < counter.length; i++)
            counter[i] = 0;
        // keySize is in bits, rounded up to whole bytes. For 256, 32 bytes are needed, so two
        // 20-byte SHA1 blocks are made and the last 8 bytes are cut. A keySize of 0 skips the loop
        // and gives an empty key.
        while (key.getLength() < (keySize + 7) / 8) {
            int j;
            // The counter is incremented as a big-endian number before each block, so the first
            // block uses 00 00 00 01. j drops below 0 only when all four bytes wrap to zero.
            for (j = counter.length - 1; j >= 0; j--) {
                counter[j] = ((byte)(counter[j] + 1));
                if (counter[j] != 0) {
                    break;
                }
            }

            if (j < 0) {
                throw new InvalidKeyException("Invalid arguement: key length is too long.");
            }
            ByteArray input = new ByteArray(sharedSecret);
            input.append(counter);
            input.append(algorithmParams);
            // digest() also resets the MessageDigest, so each block hashes only its own input.
            this.digest.update(input.getArray());
            block = new ByteArray(this.digest.digest());
            key.append(block);
        }

        key.truncate((keySize + 7) / 8);
        this.key = key;
    }

    void deriveKey(byte[] sharedSecret, int keySize) throws InvalidKeyException
    {
        deriveKey(sharedSecret, keySize, new byte[0]);
    }

    void setDigestAlgorithm(String name) throws NoSuchAlgorithmException
    {
        try
        {
            this.digest = MessageDigest.getInstance(name, "Entrust");
        } catch (Exception ex) {
            this.digest = MessageDigest.getInstance(name);
        }
    }

    DigestKeyDeriver()
        throws NoSuchAlgorithmException
    {
        try
        {
            this.digest = MessageDigest.getInstance("SHA1", "Entrust");
        } catch (Exception ex) {
            throw new NoSuchAlgorithmException("Could not find Message Digest algorithm 'SHA1' in provider 'Entrust'");
        }
    }
}
