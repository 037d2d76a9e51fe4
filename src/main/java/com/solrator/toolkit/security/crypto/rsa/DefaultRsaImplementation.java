/*
 * Runs one RSA block per call of process, after init has bound a key, a padding mode and an OAEP
 * label. init puts the key into one of three fields (public, plain private or confined private)
 * and clears the other two. process picks its transformation by testing those fields in that
 * order. Encryption pads the input with RsaPaddingCodec to one octet less than the modulus length
 * and puts a zero octet in front before the key transformation. Decryption checks that zero octet
 * and has the codec strip the padding; confined keys decrypt through their own decryptWithKey
 * instead.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.DerCoder;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The default RSA cipher implementation, in software: RSA public keys, RSA private keys and
 * confined RSA private keys, with PKCS #1 v1.5 padding (block types 1 and 2) or OAEP.
 */
final class DefaultRsaImplementation extends RsaImplementation {

    /** Block type values understood by RsaPaddingCodec. */
    private static final int OAEP = 3;

    /**
     * Set only at the end of init, after every key and parameter check has passed; it chooses the
     * branch taken in process.
     */
    private boolean encrypt;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private RsaConfinedPrivateKey confinedKey;
    /**
     * The modulus length in octets; every encoded block is built to this length and every cipher
     * text is measured against it.
     */
    private int keyLength;
    private int blockType;
    /**
     * Empty unless OAEP parameters were given, in which case it holds their DER encoding; the
     * codec receives it in both directions.
     */
    private byte[] label;
    private SecureRandom random;

    @Override
    void init(boolean encrypt, Key key, AlgorithmParameterSpec params, SecureRandom random, String mode)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Cleared first so that a key bound by an earlier init can't be picked up by process,
        // which tests these fields in turn.
        publicKey = null;
        privateKey = null;
        confinedKey = null;

        if (key instanceof RSAPublicKey) {
            keyLength = RsaOperations.checkPublicKey((RSAPublicKey) key);
            publicKey = (RSAPublicKey) key;
        } else if (key instanceof RsaConfinedPrivateKey) {
            RsaConfinedPrivateKey confined = (RsaConfinedPrivateKey) key;
            // Encrypting with a confined key is a private key operation, so it needs signing
            // rights; decrypting needs decryption rights.
            if (encrypt ? !confined.isSigningAllowed() : !confined.isDecryptionAllowed()) {
                throw new InvalidKeyException("The operation is not permitted by the key usage bound to this confined RSA private key");
            }
            // Rounds the bit length up to whole octets: a 2047-bit or a 2048-bit modulus both give
            // 256.
            keyLength = (confined.getModulus().bitLength() + 7) >>> 3;
            confinedKey = confined;
        } else if (key instanceof RSAPrivateKey) {
            keyLength = RsaOperations.checkPrivateKey((RSAPrivateKey) key);
            privateKey = (RSAPrivateKey) key;
        } else {
            throw new InvalidKeyException("The RSA asymmetric cipher only operates with RSA keys; unsupported key found (" + key.getClass().getName() + ")");
        }

        if ("1".equals(mode)) {
            blockType = 1;
        } else if ("2".equals(mode)) {
            blockType = 2;
        } else if ("OAEP".equalsIgnoreCase(mode)) {
            blockType = OAEP;
        } else {
            // Encrypting with the public key, or decrypting with the private key, is encryption
            // (block type 2); the other two directions are signature padding (block type 1).
            blockType = (encrypt == (key instanceof PublicKey)) ? 2 : 1;
        }

        if (params == null) {
            label = new byte[0];
        } else if (params instanceof RSAOAEPParameterSpec && blockType == OAEP) {
            label = DerCoder.encode(((RSAOAEPParameterSpec) params).toASN1Object());
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported RSA algorithm parameters: " + params.getClass().getName());
        }

        this.encrypt = encrypt;
        this.random = random;
    }

    @Override
    byte[] process(byte[] input, int offset, int length)
        throws BadPaddingException, IllegalBlockSizeException
    {
        if (encrypt) {
            // The codec produces the block without its leading zero octet.
            byte[] block = RsaPaddingCodec.encode(input, keyLength - 1, offset, length, blockType, label, random);
            // The new array starts zeroed and octet 0 is never written, so the encoded value stays
            // below a modulus of keyLength octets, whose top octet is non-zero.
            byte[] encoded = new byte[keyLength];
            System.arraycopy(block, 0, encoded, 1, block.length);
            try {
                if (publicKey != null) {
                    return RsaOperations.recover(publicKey, keyLength, encoded);
                } else if (privateKey != null) {
                    return RsaOperations.sign(privateKey, keyLength, encoded, random);
                } else {
                    return confinedKey.sign(encoded, random);
                }
            } catch (SignatureException e) {
                // A failure in the key operation is reported as a padding error, with the original
                // exception kept as its cause.
                throw (BadPaddingException) new BadPaddingException("RSA operation failed").initCause(e);
            } finally {
                // The padded plaintext and its zero-prefixed copy are both wiped once the
                // transformation returns or throws.
                SecureUtils.wipe(block);
                SecureUtils.wipe(encoded);
            }
        }

        // Shorter input is accepted; only input longer than the modulus is refused here.
        if (length > keyLength) {
            throw new IllegalBlockSizeException("The RSA cipher text is longer than the modulus (" + length + " > " + keyLength + " octets)");
        }
        if (confinedKey != null) {
            return confinedKey.decryptWithKey(input, offset, length, blockType, label, random);
        }
        byte[] cipherText = new byte[length];
        System.arraycopy(input, offset, cipherText, 0, length);
        byte[] encoded;
        try {
            if (publicKey != null) {
                encoded = RsaOperations.recover(publicKey, keyLength, cipherText);
            } else {
                // The private key path checks that the value is below the modulus before
                // transforming it; the public key path hands the bytes to RsaOperations.recover
                // without a check here.
                if (new BigInteger(1, cipherText).compareTo(privateKey.getModulus()) >= 0) {
                    throw new BadPaddingException("Cipher text representative out of range");
                }
                encoded = RsaOperations.sign(privateKey, keyLength, cipherText, random);
            }
        } catch (SignatureException e) {
            throw (BadPaddingException) new BadPaddingException("RSA operation failed").initCause(e);
        }
        try {
            // A non-zero first octet can't have come from the encryption path, which always leaves
            // a zero there.
            if (encoded[0] != 0) {
                throw new BadPaddingException("Decryption error");
            }
            byte[] block = new byte[keyLength - 1];
            System.arraycopy(encoded, 1, block, 0, block.length);
            return RsaPaddingCodec.decode(block, blockType, label);
        } finally {
            SecureUtils.wipe(encoded);
        }
    }
}
