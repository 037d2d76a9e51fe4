package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.cipher.AsymmetricCipher;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This <code>CipherSpi</code> implements RSA encryption/decryption with PKCS-1 padding.
 *
 * <p>Key objects used with this class must implement <code>RSAKey</code>.
 *
 * <p>Algorithm parameters in opaque format are not supported.
 *
 * <p>Only the "PKCS1Padding" padding scheme is accepted.
 */
public class RsaCipher extends AsymmetricCipher {

    /**
     * Subclasses overwrite this in their constructors. The value is handed to the implementation
     * at init.
     */
    String mode = "ECB";
    private RsaImplementation implementation;
    private int keyBytes;

    // javadoc inherited
    @Override
    protected final void engineSetPadding(String paddingScheme)
        throws NoSuchPaddingException
    {
        // The comparison ignores case. Any other scheme throws, and the accepted name is not
        // stored.
        if (!"PKCS1Padding".equalsIgnoreCase(paddingScheme)) {
            throw new NoSuchPaddingException ("The requested RSA padding scheme is not supported: " + paddingScheme);
        }
    }

    // javadoc inherited
    @Override
    protected final void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Stored without checking. It replaces any mode preset by a subclass constructor and takes
        // effect at the next init.
        this.mode = mode;
    }

    // javadoc inherited
    @Override
    protected final AlgorithmParameters engineGetParameters()
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        // RSA encryption needs no initialization vector
        return (null);
    }

    // javadoc inherited
    @Override
    protected final int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Returns the modulus size in bits, e.g. 2048 for a 2048-bit key.
        return getModulusBitLength(key);
    }

    /**
     * Determine the size of the key's modulus.
     */
    private int getModulusBitLength(Key key)
        throws InvalidKeyException
    {
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }

        String keyClassName = key.getClass().getName();

        if (key instanceof RSAKey) {
            return (((RSAKey)key).getModulus().bitLength());
        } else {
            throw new InvalidKeyException("The RSA asymmetric cipher only operates with RSA keys; unsupported key found (" + keyClassName + ")");
        }
    }

    // javadoc inherited
    @Override
    protected int implInit(int opmode, Key key, AlgorithmParameters algPar, AlgorithmParameterSpec aps)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Only an AlgorithmParameterSpec is forwarded. Opaque AlgorithmParameters are always
        // rejected.
        if (algPar != null)
            throw new InvalidAlgorithmParameterException("Algorithm parameters in opaque format are not supported");

        if (opmode == Cipher.WRAP_MODE) {
            // for wrapping, the input key has to be public key
            if ((key instanceof PublicKey) == false)
                throw new InvalidKeyException("When initializing the RSA cipher for key wrapping, a public key is required (Found " + key.getClass().getName() + ")");
        } else if (opmode == Cipher.UNWRAP_MODE) {
            // for unwrapping the input key has to be a private key
            if ((key instanceof PrivateKey) == false)
                throw new InvalidKeyException("When initializing the RSA cipher for key unwrapping, a private key is required (Found " + key.getClass().getName() + ")");
        }

        /**
         * Token, CAPI and keychain private keys need their own algorithm implementation;
         * all other keys use the default one:
         */
        String implClassName = null;

        String keyClassName = key.getClass().getName();

        // Keys are matched by exact class name, so subclasses of these key classes get the default
        // implementation. The key classes need not be loadable here.
        if ("com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClassName)) {
            implClassName = "com.solrator.toolkit.security.crypto.rsa.RsaPkcs11Cipher";
        } else if ("com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClassName)) {
            implClassName = "com.solrator.toolkit.security.crypto.rsa.CapiRsaCipher";
        } else if ("com.solrator.toolkit.credentials.KeychainRsaPrivateKey".equals(keyClassName)) {
            implClassName = "com.solrator.toolkit.security.crypto.rsa.RsaCipherImplKeychain";
        }

        if (implClassName != null) {
            try {
                // Loaded by reflection. Any failure to load or construct becomes an
                // InvalidKeyException carrying the cause.
                implementation = (RsaImplementation) Class.forName(implClassName).newInstance();
            } catch (Exception e) {
                throw new InvalidKeyException("Unable to instantiate the RSA algorithm implementation ('" + implClassName + "') appropriate for usage with this type of key '" + keyClassName + "'", e);
            }
        } else {
            implementation = new DefaultRsaImplementation();
        }

        // Whole bytes of the modulus, rounded up: 2048 bits gives 256 and 1023 bits gives 128.
        // The modulus of a CAPI key stays in CAPI, which tells the key's length.
        keyBytes = (implementation instanceof CapiRsaCipher) ? CapiRsaCipher.getKeyBytes(key) : (getModulusBitLength(key) + 7) >>> 3;

        // Encrypt and wrap use the key in the encrypting direction. Every other opmode passes
        // false.
        implementation.init((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE), key, aps, getPrng(), mode);

        // Allow enough room for the output data of one block:

        return keyBytes;
    }

    // javadoc inherited
    @Override
    protected final byte[] implProcessData(byte[] input, int inOff, int inLen)
        throws BadPaddingException, IllegalBlockSizeException
    {
        return implementation.process(input, inOff, inLen);
    }

    // javadoc inherited
    @Override
    protected final int implGetOutputSize(int inputLen)
    {
        // Input longer than one modulus block gives 0. Otherwise the output is always exactly one
        // block of keyBytes.
        if (inputLen > keyBytes) {
            return 0;       // Invalid block
        } else {
            return keyBytes;
        }
    }

    public static final class EsPkcs1v15 extends RsaCipher {
        public EsPkcs1v15() {
            // Preset mode value, passed to the implementation at init unless engineSetMode
            // replaces it first.
            mode = "1";
        }
    }

    public static final class SsaPkcs1v15 extends RsaCipher {
        public SsaPkcs1v15() {
            mode = "2";
        }
    }

    public static final class EsOaep extends RsaCipher {
        public EsOaep() {
            mode = "OAEP";
        }
    }
}
