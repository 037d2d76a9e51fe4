package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;

/**
 * A class representing a private key for the RSA scheme stored within the
 * Entrust security boundary.
 * 
 */
public abstract class RsaConfinedPrivateKey extends ConfinedPrivateKey
    implements RSAKey
{
	private static final long serialVersionUID = 0L;

    /**
     * Creates an instance of an exportable RSA private key.
     * 
     * @param p_obfuscatedKey
     *        the key
     * @param p_usage
     *        the usage constraints
     */
    public static ConfinedPrivateKey.Exportable getExportableInstance
        (byte[][] p_obfuscatedKey, KeyUsage p_usage)
        throws InvalidKeyException
    {
        return new ExportableRsaPrivateKey(p_obfuscatedKey, p_usage);
    }

    /**
     * Returns the encoding of the private key.
     */
    static byte[] unmaskKey(final byte[][] p_obfuscatedKey)
    {
        // Derives a mask from element [0] and XORs it over element [1]; the result has the length
        // of element [1]. The caller owns the returned encoding and must wipe it.
        final ExtendedHasher hasher = new ExtendedHasher();
        final byte[] encodedKey = new byte[p_obfuscatedKey[1].length];
        byte[] mask = null;

        try {
            // The mask is derived from the first element.
            hasher.setInput(p_obfuscatedKey[0]);

            // Apply the mask to the obfuscated key.
            mask = hasher.getOutput(encodedKey.length, 1);
            // Byte-wise XOR, e.g. mask 0x0F with stored 0xF0 gives 0xFF.
            for (int i = 0; i < encodedKey.length; ++i) {
                encodedKey[i] = (byte)((mask[i] & 0xFF) ^ (p_obfuscatedKey[1][i]
                    & 0xFF));
            }

            return encodedKey;
        } finally {
            // Runs even if hashing throws, so the hasher state and mask never outlive the call;
            // mask may still be null here.
            hasher.wipe();
            SecureUtils.wipe(mask);
            mask = null;
        }
    }

    /**
     * The modulus.
     */
    BigInteger modulus;

    /**
     * The key (also designates the destroy () state).
     */
    transient byte[][] obfuscatedKey;

    /**
     * Creates an object storing the given confined private key.
     * 
     * @param p_obfuscatedKey
     *        the key
     * @param p_usage
     *        the key usage constraints
     */
    public RsaConfinedPrivateKey(final byte[][] p_obfuscatedKey,
        final KeyUsage p_usage)
    {
        super(p_usage);
        // Stores the array itself. Keys built with toUnexportableInstance share it, so destroying
        // one key wipes the material of both.
        obfuscatedKey = p_obfuscatedKey;
    }

    @Override
    public final BigInteger getModulus()
    {
        // Assigned by subclass constructors; this class never sets it.
        return modulus;
    }

    /**
     * Returns the standard algorithm name "RSA".
     */
    @Override
    public final String getAlgorithm()
    {
        return "RSA";
    }

    /**
     * Wipes down the obfuscated key material.
     */
    @Override
    public final void destroyCriticalData()
    {
        // A null array marks the key as destroyed, so repeat calls do nothing. After this, the key
        // can no longer be unmasked.
        if (obfuscatedKey != null) {
            SecureUtils.wipe(obfuscatedKey[0]);
            obfuscatedKey[0] = null;
            SecureUtils.wipe(obfuscatedKey[1]);
            obfuscatedKey[1] = null;
            obfuscatedKey = null;
        }
    }

    /**
     * Returns an equivalent IAIK object representation of this key.
     */
    final RSAPrivateKey toRsaPrivateKey() throws InvalidKeyException
    {
        byte[] encodedKey = null;

        // Kept outside the try: if unmasking throws, there is no encoding to wipe.
        encodedKey = unmaskKey(obfuscatedKey);
        try {
            return new RSAPrivateKey(encodedKey);
        } catch (final InvalidKeyException ike) {
            throw new InvalidKeyException("The Entrust private key does not "
                + "represent a properly encoded RSA private key", ike);
        } finally {
            // The plaintext encoding is wiped whether parsing succeeded or failed.
            SecureUtils.wipe(encodedKey);
            encodedKey = null;
        }
    }

    /**
     * Performs the private key operation on the given input; the result is
     * adjusted to the length of the modulus.
     * <P>
     * This method is synchronized on the key.
     * 
     * @param p_input
     *        the input data
     * @param p_offset
     *        the offset in <code>input</code> where the data starts
     * @param p_length
     *        the length of the data in <code>input</code>
     * @param p_cipher
     *        passed on to the RSA operation
     * @param p_pss
     *        passed on to the RSA operation
     * @param p_random
     *        the random number generator to use
     * @return the result of the operation
     * @exception BadPaddingException
     *            if the private key is invalid
     */
    synchronized byte[] decrypt(final byte[] p_input,
        final int p_offset, final int p_length,
        final int p_cipher, final byte[] p_pss, final SecureRandom p_random)
        throws BadPaddingException
    {
         RSAPrivateKey key = null;

        try {
            try {
                // A conversion failure is rethrown as BadPaddingException so the method declares
                // only the cipher exception.
                key = toRsaPrivateKey();
            } catch (final InvalidKeyException ike) {
                // We do not expect the object to store invalid key data
                final BadPaddingException bpe
                    = new BadPaddingException("Invalid private key");
                bpe.initCause(ike);
                throw bpe;
            }

            final MessageCipher cipher = new MessageCipher(this);
            byte[] m = cipher.decrypt(p_input, p_offset, p_length,
                p_cipher, p_pss, key, p_random);

            // Left-pad the result to the length of the modulus
            final int paddingLength = (((modulus.bitLength() + 7) >>> 3))
                - m.length;

            // The length is the modulus size in octets. For example, a 2048-bit modulus gives
            // (2048 + 7) >>> 3 = 256, so a 255-byte result gets one leading zero byte.
            if (paddingLength > 0) {
                byte[] tmp = new byte[m.length + paddingLength];
                System.arraycopy(m, 0, tmp, paddingLength, m.length);

                m = tmp;
                tmp = null;
            } else if (paddingLength < 0 && m[0] == 0) {
                // Remove a leading zero byte
                byte[] tmp = new byte[m.length - 1];
                System.arraycopy(m, 1, tmp, 0, tmp.length);

                m = tmp;
                tmp = null;
            }

            // Only a single leading zero is trimmed. A longer result whose first byte is non-zero
            // is returned at its own length.
            return m;
        } finally {
            // Only the local reference is cleared.
            key = null;
        }
    }

    /**
     * Decrypts the given message.
     * 
     * @param p_input
     *        the input data
     * @param p_offset
     *        the offset in <code>input</code> where the data starts
     * @param p_length
     *        the length of the data in <code>input</code>
     * @param p_cipher
     *        passed on to the RSA operation
     * @param p_pss
     *        passed on to the RSA operation
     * @param p_random
     *        the random number generator to use
     * @return the decrypted message
     * @exception BadPaddingException
     *            if the private key is invalid or the message could not be
     *            decrypted
     */
    byte[] decryptWithKey(final byte[] p_input, final int p_offset,
        final int p_length, final int p_cipher,
        final byte[] p_pss, final SecureRandom p_random)
        throws BadPaddingException
    {
         RSAPrivateKey key = null;

        try {
            key = toRsaPrivateKey();
        } catch (final InvalidKeyException ike) {
            // We do not expect the object to store invalid key data
            final BadPaddingException bpe
                = new BadPaddingException("Invalid private key");
            bpe.initCause(ike);
            throw bpe;
        }

        try {
            final MessageCipher cipher = new MessageCipher(this);
            return cipher.decryptWithKey(p_input, p_offset,
                p_length, p_cipher, p_pss, key, p_random);
        } catch (final Exception e) {
            final BadPaddingException bpe
                = new BadPaddingException("Message could not be decrypted");
            bpe.initCause(e);
            throw bpe;
        } finally {
            key = null;
        }
    }

    /**
     * Signs the given digest of a message using the RSA private key.
     * 
     * @param p_digest
     *        the digest
     * @param p_random
     *        the random number generator to use
     * @return the signature
     * @exception SignatureException
     *            if the private key is invalid
     */
    byte[] sign(final byte[] p_digest, final SecureRandom p_random)
        throws SignatureException
    {
        RSAPrivateKey key = null;

        try {
            key = toRsaPrivateKey();
        } catch (final InvalidKeyException ike) {
            throw new SignatureException("Invalid private key", ike);
        }

        try {
            // Modulus size in octets, e.g. 3072 bits gives 384.
            final int modulusLength = (modulus.bitLength() + 7) >>> 3;

            return RsaOperations.sign(key, modulusLength, p_digest,
                p_random);
        } finally {
            key = null;
        }
    }

} // end of RsaConfinedPrivateKey
