package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for all digital signature algorithm implementations.
 */
public abstract class DigitalSignature extends Signature
    implements ExtendedSignature
{
    private static final String uninitializedParamsMessage =
        "The algorithm was not initialized following the setting of algorithm " +
            "parameters; following the setting of algorithm parameters, the algorithm " +
            "MUST be initialized before signatures can be generated or verified (this " +
            "ensures the algorithm is always operating with the proper paremeters)";

    /**
     * Each of these is null when its class cannot be loaded; resolveAlgorithm tests for null
     * before isInstance, so without the PKCS #11 or MS-CAPI classes every key is routed to
     * defaultAlgorithm.
     */
    static final Class pkcs11KeyClass;
    static final Class capiKeyClass;
    static final Class capiDummyKeyClass;
    static final Class keychainKeyClass;

    static {
        // The key classes are optional; a class that cannot be loaded is left null
        Class tmpClass = null;
        // The lookup runs inside doPrivileged, so the class load uses this code's own permissions
        // rather than the caller's; any exception leaves the field null.
        try {
            tmpClass =
                (Class) AccessController.doPrivileged(new TokenPrivateKeyLoader());
        }
        catch (Exception e) {
            tmpClass = null;
        }
        finally { pkcs11KeyClass = tmpClass; }

        try {
            tmpClass =
                (Class) AccessController.doPrivileged(new CapiPrivateKeyLoader());
        }
        catch (Exception e) {
            tmpClass = null;
        }
        finally { capiKeyClass = tmpClass; }

        try {
            tmpClass =
                (Class) AccessController.doPrivileged(new CapiDummyPrivateKeyLoader());
        }
        catch (Exception e) {
            tmpClass = null;
        }
        finally { capiDummyKeyClass = tmpClass; }

        try {
            tmpClass =
                (Class) AccessController.doPrivileged(new KeychainPrivateKeyLoader());
        }
        catch (Exception e) {
            tmpClass = null;
        }
        finally { keychainKeyClass = tmpClass; }
    }

    private String defaultAlgorithm;
    private String pkcs11Algorithm;
    private String capiAlgorithm;
    private String keychainAlgorithm;
    private DigitalSignatureImpl impl;
    private AlgorithmParameterSpec algorithmParams;
    /**
     * Set by engineSetParameter and cleared by either init method. While set, update and sign
     * throw, so no data is processed under parameters the implementation has not been initialized
     * with.
     */
    private boolean needsInitialization;
    private boolean hashOnSign;

    /**
     * Initializes the JCA/JCE engine class for the specified digital signature
     * algorithm.
     *
     * @param algorithm the standard name of the digital signature algorithm.
     * @param hashOnSign passed to the implementation's configureDigestAlg(boolean);
     *                   specifies whether the implementation digests the data itself
     *                   or is given an already computed digest value.
     * @param defaultAlgorithm the name of the implementation used for keys that are
     *                         neither PKCS #11 nor MS-CAPI keys.
     * @param pkcs11Algorithm the name of the implementation used for PKCS #11 keys, or
     *                        null if the algorithm is not supported in PKCS #11; in that
     *                        case an InvalidKeyException is raised on initialization
     *                        with such a key.
     * @param capiAlgorithm the name of the implementation used for MS-CAPI keys, or null
     *                      if the algorithm is not supported in MS-CAPI; in that case an
     *                      InvalidKeyException is raised on initialization with such a
     *                      key.
     */
    protected DigitalSignature
        (String algorithm, boolean hashOnSign, String defaultAlgorithm,
         String pkcs11Algorithm, String capiAlgorithm)
    {
        super(algorithm);
        this.hashOnSign = hashOnSign;
        this.defaultAlgorithm = defaultAlgorithm;
        this.pkcs11Algorithm = pkcs11Algorithm;
        this.capiAlgorithm = capiAlgorithm;
    }

    /**
     * As above, with the name of the implementation used for keychain keys, or null if the
     * algorithm is not supported in the keychain; in that case an InvalidKeyException is raised
     * on initialization with such a key.
     */
    protected DigitalSignature
        (String algorithm, boolean hashOnSign, String defaultAlgorithm,
         String pkcs11Algorithm, String capiAlgorithm, String keychainAlgorithm)
    {
        this(algorithm, hashOnSign, defaultAlgorithm, pkcs11Algorithm, capiAlgorithm);
        this.keychainAlgorithm = keychainAlgorithm;
    }

    /**
     * Delegates with a null PRNG, which makes the implementation fall back to the provider's
     * default SecureRandom.
     */
    protected final void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        engineInitSign(key, null);
    }

    protected final void engineInitSign(PrivateKey key, SecureRandom prng)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (key == null) { throw new InvalidKeyException("The private key is required (cannot be null)"); }

        // The implementation is chosen from the key type first. The PRNG is handed over before
        // engineInitSign so that it is in place when key setup runs, and configureDigestAlg comes
        // last.
        selectImplementation(resolveAlgorithm(key, getAlgorithm()));
        impl.setPrng(prng);
        // Default parameters are generated once and stored, so later initializations reuse them;
        // in this base class the default is null.
        if (algorithmParams == null) { algorithmParams = generateDefaultParameters(); }
        impl.engineInitSign(key, algorithmParams);
        impl.configureDigestAlg(hashOnSign);

        needsInitialization = false;
    }

    protected final void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (key == null) { throw new InvalidKeyException("The public key is required (cannot be null)"); }
        // Unlike signing, verification does not generate default parameters; a null
        // algorithmParams is passed through as is.
        selectImplementation(resolveAlgorithm(key, getAlgorithm()));
        impl.engineInitVerify(key, algorithmParams);
        impl.configureDigestAlg(hashOnSign);
        needsInitialization = false;
    }

    private void selectImplementation(String implName)
        throws RuntimeException
    {
        // Compared by fully qualified class name. The names given to the constructor must equal
        // getClass().getName() of what getDigitalSignatureImpl returns; otherwise a new instance,
        // with fresh state, is created on every init.
        if(impl == null || !implName.equals(impl.getClass().getName()))
        {
            impl = getDigitalSignatureImpl(implName);
        }
    }

    /**
     * PKCS #11 keys are checked before MS-CAPI keys, then keychain keys. A key matching none goes
     * to defaultAlgorithm and is never rejected here.
     */
    private String resolveAlgorithm(Key key, String algName)
        throws InvalidKeyException
    {
        if (pkcs11KeyClass != null && pkcs11KeyClass.isInstance(key)) {
            if (pkcs11Algorithm == null) {
                throw new InvalidKeyException(
                    "The '" + algName + "' digital signature algorithm is not " +
                    "supported in PKCS #11 (Cryptoki)"
                );
            }
            return pkcs11Algorithm;
        }

        if ((capiKeyClass != null && capiKeyClass.isInstance(key)) ||
            (capiDummyKeyClass != null && capiDummyKeyClass.isInstance(key)))
        {
            if (capiAlgorithm == null) {
                throw new InvalidKeyException(
                    "The '" + algName + "' digital signature algorithm is not " +
                    "supported in MS-CAPI"
                );
            }
            return capiAlgorithm;
        }

        if (keychainKeyClass != null && keychainKeyClass.isInstance(key)) {
            if (keychainAlgorithm == null) {
                throw new InvalidKeyException(
                    "The '" + algName + "' digital signature algorithm is not " +
                    "supported in the keychain"
                );
            }
            return keychainAlgorithm;
        }

        return defaultAlgorithm;
    }

    protected final void engineUpdate(byte input)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        impl.engineUpdate(input);
    }

    protected final void engineUpdate(byte[] input, int offset, int length)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        // The offset + length < 0 test catches int overflow: offset 10 with length
        // Integer.MAX_VALUE wraps to -2147483639, which would otherwise pass the upper-bound
        // check.
        if (offset < 0 || offset > input.length ||
            length < 0 || (offset + length < 0) || (offset + length > input.length))
        {
            throw new IndexOutOfBoundsException();
        }

        impl.engineUpdate(input, offset, length);
    }

    protected final byte[] engineSign()
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        return impl.engineSign();
    }

    protected final int engineSign(byte[] outbuf, int offset, int len)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        // Same range rules as engineUpdate, applied to the output buffer.
        if (offset < 0 || offset > outbuf.length ||
            len < 0 || (offset + len < 0) || (offset + len > outbuf.length))
        {
            throw new IndexOutOfBoundsException();
        }
        return impl.engineSign(outbuf, offset, len);
    }

    protected final boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        if (sigBytes == null) { throw new IllegalArgumentException("The signature is required (cannot be null)"); }
        return impl.engineVerify(sigBytes);
    }

    protected final boolean engineVerify(byte[] sigBytes, int offset, int length)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        if (needsInitialization) { throw new SignatureException(uninitializedParamsMessage); }
        if (offset < 0 || offset > sigBytes.length ||
            length < 0 || (offset + length < 0) || (offset + length > sigBytes.length))
        {
            throw new IndexOutOfBoundsException();
        }
        return impl.engineVerify(sigBytes, offset, length);
    }

    protected final void engineSetParameter(String param, Object value)
        throws InvalidParameterException
    {
        throw new InvalidParameterException(
            "Setting parameters using engineSetParameter(String, Object) " +
                "is not supported, use engineSetParameter(AlgorithmParameterSpec) " +
                "instead"
        );
    }

    protected final void engineSetParameter(AlgorithmParameterSpec paramSpec)
        throws InvalidAlgorithmParameterException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        assertParametersValid(paramSpec);
        // The spec is only stored here. It reaches the implementation at the next initSign or
        // initVerify, and until then update and sign fail.
        needsInitialization = true;
        this.algorithmParams = paramSpec;
    }

    protected final Object engineGetParameter(String param)
        throws InvalidParameterException
    {
        throw new InvalidParameterException(
            "Setting parameters using engineGetParameter(String) " +
                "is not supported, use engineGetParameters() instead"
        );
    }

    protected final AlgorithmParameters engineGetParameters()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Converts the current spec even if it was set but not yet applied by an init; null in
        // this base class.
        return toAlgorithmParameters(algorithmParams);
    }

    /**
     * Returns the digest value of the data that was signed, or to be verified.
     *
     * @return the digest value as reported by the implementation; null if the
     *         algorithm has not yet been initialized (using one of the initSign()
     *         methods or the initVerify() method).
     */
    public final byte[] getDigest()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        // impl is assigned as soon as an init call resolves the key type, even if that init then
        // fails.
        if(impl == null) return null;
        return impl.getDigest();
    }

    /**
     * Gets the PRNG used by this security algorithm.
     *
     * @return the PRNG used by this security algorithm.
     * @throws IllegalStateException if the algorithm has not yet been initialized.
     */
    protected final SecureRandom getPrng()
        throws IllegalStateException
    {
        if(impl == null)
        {
            throw new IllegalStateException("The pseudo-random number generator cannot be accessed prior to initialization");
        }

        return impl.getPrng();
    }

    /**
     * Rule for algorithms without parameters: only null is accepted. Subclasses that take
     * parameters override this together with generateDefaultParameters and toAlgorithmParameters.
     */
    protected void assertParametersValid(AlgorithmParameterSpec paramSpec)
        throws InvalidAlgorithmParameterException
    {
        if (paramSpec != null) {
            throw new InvalidAlgorithmParameterException(
                "Algorithm parameters are not used by the '" + getAlgorithm() + "' digital" +
                " signature algorithm"
            );
        }
    }

    protected AlgorithmParameterSpec generateDefaultParameters()
    {
        return null;
    }

    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec params) {
        return null;
    }

    /**
     * Called with the name chosen by resolveAlgorithm: defaultAlgorithm, pkcs11Algorithm or
     * capiAlgorithm.
     */
    protected abstract DigitalSignatureImpl getDigitalSignatureImpl
        (String algorithm)
        throws RuntimeException;
}
