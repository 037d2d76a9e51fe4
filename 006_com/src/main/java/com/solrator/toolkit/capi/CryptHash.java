package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * The object handle used by {@link JniCapi} and {@link com.solrator.toolkit.capi.CapiUtil}
 * to keep track of hash objects.
 *
 * This class is used only internally.
 */
public class CryptHash extends CapiHandle {

    private static Set openHashes = new HashSet();

    private int hashSize = 0;
    private CryptProvider provider;
    private HashAlgorithms algorithm;

    static void setLeakCheck(boolean action) {
        // Reports the CryptHash handles still held in openHashes.
        printOpenHandles(action, openHashes, "CryptHash");
    }

    public static CryptHash getHashInstance(
        CryptProvider provider,
        HashAlgorithms algorithm
    )
        throws CapiException {

        // The crypto-operations check runs before any JniCapi call; every other public member here
        // does the same.
        SecurityEngine.assertCryptoOperationsAllowed();

        return JniCapi.a(
            provider,
            algorithm,
            null
        );
    }

    /**
     * Creates a hash holder to wrap the given pointer.
     * This method is package visibility.
     *
     * @param pointer the pointer to the hash.
     */
    CryptHash(
        long pointer,
        CryptProvider provider,
        HashAlgorithms algorithm,
        int hashSize
    ) {
        // hashSize is fixed at construction. setHashValue checks its input against this value.
        super(pointer);
        register(openHashes, this);
        this.hashSize = hashSize;
        this.algorithm = algorithm;
        this.provider = provider;
    }

    public void close()
    {
        boolean flag = (0L != getHandle());
        if (flag) {
            // If close fails with ERROR_BUSY, the hash stays registered so close can be retried.
            // Any other failure stops tracking the handle, just as success does.
            try {
                JniCapi.a(this);
                unregister(openHashes, this, true);
            } catch (CapiException ce) {
                if (ce.getSystemError() != Error.ERROR_BUSY) {
                    unregister(openHashes, this, true);
                }
            }
        }
    }

    /**
     * Returns the size of the hash value produced by the hashing operation.
     */
    public int getHashSize() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hashSize;
    }

    /**
     * Returns the CryptProvider
     */
    public CryptProvider getProvider() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return provider;
    }

    /**
     * Returns the hash algorithm used for this hashing operation.
     */
    public HashAlgorithms getAlgorithm() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return algorithm;
    }

    /**
     * Update the digest with the specified input buffer.
     *
     * @throws CapiException is thrown on error.
     */
    public void update(byte[] buffer, int offset, int length)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();

        // Be sure to pass in any flags if so required by calling algorithm:
        JniCapi.a(
            this,
            buffer,
            offset,
            length,
            0 // flags
        );
    }

    /**
     * Returns the hash value. This will finalize the hash object.
     *
     * @throws CapiException is thrown on error.
     */
    public byte[] getHashValue()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.b(this);
    }

    /**
     * Sets the value of this hash object.
     *
     * @param hashVal the hash value.
     * @throws CapiException is thrown on error.
     */
    public void setHashValue(byte[] hashVal)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // The length must equal hashSize exactly. For example, with hashSize 20, a 16-byte or
        // 32-byte value throws before the native call.
        if (hashVal.length != hashSize) {
            throw new CapiException("Given hash length does not match hash length required by CAPI");
        }

        JniCapi.a(
            this,
            HashParam.HP_HASHVAL,
            hashVal
        );
    }

    /**
     * Signs the hash that has been constructed with the private key associated
     * with this hash object, returning the result as an encoded byte array.
     */
    public byte[] getSignedHash()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        try {
            // Signing is tried first with the AT_SIGNATURE key. Only NTE_BAD_KEYSET or NTE_NO_KEY
            // fall through to a second attempt with AT_KEYEXCHANGE; any other error is rethrown.
            return JniCapi.a(
                this,
                KeySpec.AT_SIGNATURE,
                0 // flags
            );
        } catch (CapiException ce) {
            // We can and will retry nicely:
            Error error = ce.getSystemError();

            if (
                (error != Error.NTE_BAD_KEYSET)
                && (error != Error.NTE_NO_KEY)
            ) {
                throw ce;
            }
        }

        // We can get here only if the first call threw CapiException w/NTE_BAD_KEYSET or NTE_NO_KEY
        return JniCapi.a(
            this, 
            KeySpec.AT_KEYEXCHANGE,
            0 // Just like above...
        );
    }
}
