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
 * Encapsulates an RSA private key in such a way that the actual bytes
 * are only available during the course of use.
 *
 * <p>This class keeps the private key information masked
 * in memory, and only unmasks it when the key is actually used.
 */
public abstract class RsaConfinedPrivateKey extends ConfinedPrivateKey implements RSAKey {
    /**
     * Transient, so default serialization does not write the masked key parts.
     */
    transient byte[][] keyParts;

    private static final long serialVersionUID = 0L;

    BigInteger modulus;

    /**
     * Creates an {@link com.solrator.toolkit.security.provider.ConfinedPrivateKey.Exportable} instance
     * for this class.
     *
     * @param keyParts the RSA key parts.
     * @param keyUsage the key usage settings
     * @return an {@link com.solrator.toolkit.security.provider.ConfinedPrivateKey.Exportable} instance
     * @throws java.security.InvalidKeyException if the instance cannot be created
     */
    public static ConfinedPrivateKey.Exportable getExportableInstance(byte[][] keyParts, KeyUsage keyUsage)
            throws InvalidKeyException {
        return new ExportableRsaPrivateKey(keyParts, keyUsage);
    }

    /**
     * Expands keyParts[0] with the hasher into a mask as long as keyParts[1], then XORs the two.
     * The caller must wipe the returned unmasked bytes.
     */
    static byte[] deriveKeyBytes(byte[][] keyParts) {
        ExtendedHasher md = new ExtendedHasher();

        byte[] returnBytes = new byte[keyParts[1].length];
        byte[] expandedBytes = null;

        try {
            md.setInput(keyParts[0]);
            expandedBytes = md.getOutput(returnBytes.length, 1);

            for (int i = 0; i < returnBytes.length; i++) {
                // Byte-wise XOR, e.g. mask 0xFF with part byte 0x5A gives 0xA5.
                int x = (expandedBytes[i] & 0xFF) ^ (keyParts[1][i] & 0xFF);
                returnBytes[i] = (byte) x;
            }
        } finally {
            // Runs in finally, so the hasher state and expanded mask are wiped even when hashing
            // throws.
            md.wipe();
            md = null;

            SecureUtils.wipe(expandedBytes);
            expandedBytes = null;
        }
        return returnBytes;
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param keyParts the RSA key parts.
     * @param keyUsage allowed key uses
     */
    public RsaConfinedPrivateKey(byte[][] keyParts, KeyUsage keyUsage) {
        super(keyUsage);
        this.keyParts = keyParts;
    }


// javadoc inherited
    public final BigInteger getModulus() {
        return this.modulus;
    }

// javadoc inherited
    public final String getAlgorithm() {
        return "RSA";
    }

// javadoc inherited
    public final void destroyCriticalData() {
        // Both parts are wiped before the references are dropped. Later operations can no longer
        // derive the key, and a second call does nothing.
        if (this.keyParts != null) {
            SecureUtils.wipe(this.keyParts[0]);
            this.keyParts[0] = null;
            SecureUtils.wipe(this.keyParts[1]);
            this.keyParts[1] = null;
            this.keyParts = null;
        }
    }

    final RSAPrivateKey toRsaPrivateKey() throws InvalidKeyException {
        // The unmasked bytes live only for the constructor call and are wiped in finally, on
        // success or failure.
        byte[] keyBytes = deriveKeyBytes(this.keyParts);
        try {
            return new RSAPrivateKey(keyBytes);
        }
        catch (InvalidKeyException e) {
            // Rethrown with a fixed message, keeping the original exception as the cause.
            throw new InvalidKeyException("The Entrust private key does not represent a properly encoded RSA private key", e);
        }
        finally {
            SecureUtils.wipe(keyBytes);
            keyBytes = null;
        }
    }

    /**
     * Performs the private key operation on a block.
     *
     * @param inBuffer bytes to modulate.
     * @param inOffset starting position in byte array to modulate.
     * @param inLength how many bytes to modulate.
     * @param primitiveOffset passed on to the block operation.
     * @param keyBytes passed on to the block operation.
     * @param random source of randomness.
     * @return an array of bytes which are modulated by the RSA algorithm using the
     * private key, padded with leading zeros to the length of the modulus.
     */
    synchronized byte[] decryptBlock(byte[] inBuffer, int inOffset, int inLength, int primitiveOffset, byte[] keyBytes, SecureRandom random)
        throws BadPaddingException
    {
        RSAPrivateKey rsaPrivateKey;
        try {
            rsaPrivateKey = toRsaPrivateKey();
        }
        catch (InvalidKeyException ike) {
            // Key errors are reported as BadPaddingException, the only checked exception this
            // method declares.
            throw (BadPaddingException) new BadPaddingException("Invalid private key").initCause(ike);
        }

        byte[] result;
        try {
            result = new RsaBlockDecryptor(this).decryptBlock(inBuffer, inOffset, inLength, primitiveOffset, keyBytes, rsaPrivateKey, random);
        }
        finally {
            // Drops the local reference to the unmasked key once the block operation ends.
            rsaPrivateKey = null;
        }

        // 'result' should be the same length as the modulus; add missing
        // leading zeros, or trim a single extra leading zero:
        int fixPadLength = ((this.modulus.bitLength() + 7) >>> 3) - result.length;

        if (fixPadLength > 0) {
            // Padding
            byte[] newResult = new byte[result.length + fixPadLength];
            System.arraycopy(result, 0, newResult, fixPadLength, result.length);
            result = newResult;
        } else if (fixPadLength < 0 && result[0] == 0) {
            // Unpadding
            byte[] newResult = new byte[result.length - 1];
            System.arraycopy(result, 1, newResult, 0, result.length - 1);
            result = newResult;
        }

        return result;
    }

    /**
     * Performs the private key operation on a message.
     *
     * @param inBuffer the encrypted message
     * @param inOffset starting offset
     * @param inLength message length
     * @param primitiveOffset passed on to the message operation
     * @param keyBytes passed on to the message operation
     * @param random source of randomness
     * @return the decrypted message
     * @throws javax.crypto.BadPaddingException if the key is invalid or the message could not be decrypted
     */
    byte[] decryptMessage(byte[] inBuffer, int inOffset, int inLength, int primitiveOffset, byte[] keyBytes, SecureRandom random)
        throws BadPaddingException
    {
        RSAPrivateKey rsaPrivateKey;
        try {
            rsaPrivateKey = toRsaPrivateKey();
        }
        catch (InvalidKeyException ike) {
            throw (BadPaddingException) new BadPaddingException("Invalid private key").initCause(ike);
        }

        try {
            return new RsaBlockDecryptor(this).decryptMessage(inBuffer, inOffset, inLength, primitiveOffset, keyBytes, rsaPrivateKey, random);
        }
        catch (Exception ex) {
            // Any exception, including runtime ones, becomes a BadPaddingException carrying the
            // cause.
            throw (BadPaddingException) new BadPaddingException("Message could not be decrypted").initCause(ex);
        }
        finally {
            rsaPrivateKey = null;
        }
    }

    /**
     * Performs the private key signing operation.
     *
     * @param content data to sign.
     * @param random source of randomness.
     * @return the signature bytes.
     */
    byte[] signBlock(byte[] content, SecureRandom random)
        throws SignatureException
    {
        RSAPrivateKey rsaPrivateKey;
        try {
            rsaPrivateKey = toRsaPrivateKey();
        }
        catch (InvalidKeyException ike) {
            throw new SignatureException("Invalid private key", ike);
        }

        try {
            // The modulus length is rounded up to whole bytes, e.g. 2047 bits gives 256.
            return RsaOperations.sign(rsaPrivateKey, ((this.modulus.bitLength() + 7) >>> 3), content, random);
        }
        finally {
            rsaPrivateKey = null;
        }
    }
}
