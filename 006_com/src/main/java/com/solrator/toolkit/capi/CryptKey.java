package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * The object handle used by {@link JniCapi} and {@link com.solrator.toolkit.capi.CapiUtil}
 * to keep track of key objects.
 *
 * This class is used only internally.
 */
public class CryptKey extends CapiHandle {
    private static Set openKeys = new HashSet();

    private KeyAlgorithms algorithm;
    private CryptProvider provider;

    static void setLeakCheck(boolean action) {
        // Reports the CryptKey handles still held in openKeys.
        printOpenHandles(action, openKeys, "CryptKey");
    }

    public static CryptKey getInstance(
        CryptProvider provider,
        KeySpec keySpec
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();

        CryptKey key = JniCapi.a(
            provider,
            keySpec
        );

        // provider is assigned here, after construction, because the constructor only takes the
        // pointer. importKey does the same.
        key.provider = provider;
        return key;
    }

    public static CryptKey importKey(
        CryptProvider provider,
        byte[] keyData,
        CryptKey keyToDecryptWith,
        int flags
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();

        CryptKey key = JniCapi.a(
            provider,
            keyData,
            keyToDecryptWith,
            flags
        );

        key.provider = provider;
        return key;
    }

    /**
     * Creates a key holder to wrap the given pointer.
     * This method is package visibility.
     *
     * @param pointer the pointer to the key.
     */
    CryptKey(long pointer) {
        super(pointer);
        register(openKeys, this);
    }

    public void close()
    {
        boolean flag = (0L != getHandle());
        if (flag) {
            try {
                // ERROR_BUSY keeps the key registered so close can be retried. Any other failure,
                // like success, stops tracking it.
                JniCapi.a(this);
                unregister(openKeys, this, true);
            } catch (CapiException ce) {
                if (ce.getSystemError() != Error.ERROR_BUSY) {
                    unregister(openKeys, this, true);
                }
            }
        }
    }

    /**
     * Encrypts data. This convenience method calls the correct set of
     * JNI methods.
     *
     * The byte array is readonly, meaning if the caller is
     * specific about security, he or she should zero out the array.
     */
    public byte[] encrypt(
        boolean isFinal,
        byte[] buffer,
        int offset,
        int length
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // Bounds are checked before the native call. For example, with a 16-byte buffer, offset 10
        // and length 8 reach 18 and throw. offset 8 with length 8 passes.
        if (
            (offset < 0)
            || (length < 0)
            || (offset + length > buffer.length)
        ) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return JniCapi.a(
            this,
            null,
            isFinal,
            0,
            buffer,
            offset,
            length
        );
    }

    /**
     * Decrypts data. This convenience method calls the correct set of
     * JNI methods.
     *
     * The byte array is readonly, meaning if the caller is
     * specific about security, he or she should zero out the array.
     */
    public byte[] decrypt(
        boolean isFinal,
        byte[] buffer,
        int offset,
        int length
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // Same bounds rule as encrypt: offset and length must be non-negative, and offset + length
        // must not exceed buffer.length.
        if (
            (offset < 0)
            || (length < 0)
            || (offset + length > buffer.length)
        ) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return JniCapi.b(
            this,
            null,
            isFinal,
            0,
            buffer,
            offset,
            length
        );
    }

    /**
     * Returns the Algorithm associated with this key, read from the key's
     * KP_ALGID parameter and cached. Returns null if that algorithm is not
     * a key algorithm.
     */
    public KeyAlgorithms getAlgorithm()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // Only a KeyAlgorithms result is cached. If KP_ALGID maps to some other Algorithms, or to
        // none, null is returned and the parameter is read again on the next call.
        if (algorithm != null) {
            return algorithm;
        }

        byte[] algorithmBytes = getKeyParameter(KeyParam.KP_ALGID);
        // KP_ALGID is read as an int at offset 0 of the returned bytes.
        int iAlgorithm = CapiConstants.readInt(algorithmBytes, 0);
        Algorithms temp = Algorithms.fromAlgId(iAlgorithm);
        if (temp instanceof KeyAlgorithms) {
            algorithm = (KeyAlgorithms) temp;
        }
        return algorithm;
    }

    public byte[] getKeyParameter(KeyParam param)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(
            this,
            param
        );
    }

    /**
     * Returns the CryptProvider associated with this key. 
     *
     * @return the CryptProvider associated with this key
     */
    public CryptProvider getCryptProvider()  {

        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }
}
