package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * DigitalSignature is the abstract base class for all digital signature algorithm implementations.
 * A digital signature algorithm is responsible for using a specific cryptographic algorithm to
 * generate signatures against data using an appropriate signing key pair.
 * 
 * <p>
 * The signing key distinguishes the exact implementation to be used when performing digital
 * signature operations. Depending on the key type (software, PKCS #11 or MS-CAPI), a different
 * implementation class is selected for the same digital signature algorithm.
 * 
 * <p>
 * A DigitalSignature algorithm MUST be initialized prior to performing operations. The algorithm
 * is initialized using the following: algorithm parameters (type AlgorithmParameterSpec;
 * optional), an initialization mode (sign or verify), and a key. After algorithm parameters have
 * been set, the algorithm MUST be initialized again before data can be signed or verified.
 * 
 * <p>
 * Once an algorithm is initialized, it can accept message data using the engineUpdate() method.
 * After the message has been provided, a signature can be created using engineSign(), or, in the
 * verifying mode, verified using engineVerify(). The message digest can be obtained using
 * getDigest().
 */
public abstract class DigitalSignature extends Signature implements ExtendedSignature {

    /**
     * Thrown by update, sign and verify whenever engineSetParameter has run since the
     * last successful engineInitSign or engineInitVerify.
     */
    private static final String ALGORITHM_NOT_INITIALIZED_MESSAGE = "The algorithm was not initialized following the"
            + " setting of algorithm parameters; following the setting of algorithm parameters, the"
            + " algorithm MUST be initialized before signatures can be"
            + " generated or verified (this ensures the algorithm is always operating with the proper"
            + " paremeters)";

    /**
     * Algorithm implementation object that is actually used for the algorithm functionality. This
     * is selected based on the algorithm information and the key type. A single algorithm
     * instance might support a number of different implementation objects, one of which is chosen
     * to provide the correct functionality based on the key value specified.
     */
    private DigitalSignatureImpl digitalSignatureImpl;
    /**
     * The last spec accepted by engineSetParameter, or the default produced by
     * generateDefaultParameters on a sign init. It is kept across later inits and passed to both
     * sign and verify initialization.
     */
    private AlgorithmParameterSpec algorithmParameters;
    /**
     * True from an accepted engineSetParameter call until the next init that completes. While
     * true, update and sign throw SignatureException, so data is never processed under parameters
     * the implementation was not initialized with.
     */
    private boolean parametersPending;
    SignatureAlgorithmInfo algorithmInfo;
    /**
     * Fixed at construction and handed to configureDigestAlg after every init.
     */
    private boolean useAlternateDigest;

    /**
     * Constructor for use by derived classes.
     * 
     * @param algInfo
     *            Information about the implementation of the digital signature algorithm.
     * @param jcaAlgorithmName
     *            The JCA name of the Digital Signature algorithm to be accessed through this
     *            Signature implementation.
     * @param useAlternate
     *            Passed to the implementation when configuring its digest algorithm.
     */
    protected DigitalSignature(SignatureAlgorithmInfo algInfo, String jcaAlgorithmName,
            boolean useAlternate) {
        // getAlgorithm() returns this name. It is used in error messages and passed to
        // resolveAlgorithmName for its messages.
        super(jcaAlgorithmName);
        algorithmInfo = algInfo;
        useAlternateDigest = useAlternate;
    }

    /******************************************************************************************
     ** Key initialization methods
     ******************************************************************************************/

    /**
     * See {@link java.security.Signature}
     * 
     * @throws InvalidKeyException
     *             The private key is null or otherwise not valid for performing digital signature
     *             operations (not suppported by the algorithm).
     */
    protected final void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // A null random makes the implementation fall back to the default provider PRNG.
        engineInitSign(privateKey, null);
    }

    /**
     * See {@link java.security.Signature}, adds the ability to initialize the operation with an
     * explicit SecureRandom source.
     * 
     * @throws InvalidKeyException
     *             The private key is null or otherwise not valid for performing digital signature
     *             operations (not suppported by the algorithm).
     * @throws RuntimeException
     *             See 'getDigitalSignatureImpl' (derived class); any library runtime exception
     *             could occur here.
     */
    protected final void engineInitSign(PrivateKey privateKey, SecureRandom random)
            throws InvalidKeyException {

        SecurityEngine.assertCryptoOperationsAllowed();

        // Verify the inputs
        if (privateKey == null) {
            // Checked before an implementation is resolved, so a null key never replaces the
            // current implementation.
            throw new InvalidKeyException("The private key is required (cannot be null)");
        }

        // Select the algorithm implementation class to be used for the specified key
        selectDigitalSignatureImpl(algorithmInfo.resolveAlgorithmName(privateKey, getAlgorithm()));

        // Pass through the initialization
        digitalSignatureImpl.setPrng(random);
        // Initialize the parameters
        if (algorithmParameters == null) {
            // A default is generated only when no spec has been set. It is stored, so later inits
            // and engineGetParameters see the same value until engineSetParameter replaces it.
            algorithmParameters = generateDefaultParameters();
        }
        // setPrng runs before init, and a null random clears any PRNG given to an earlier init so
        // the default provider PRNG is used.
        digitalSignatureImpl.engineInitSign(privateKey, algorithmParameters);
        digitalSignatureImpl.configureDigestAlg(useAlternateDigest);
        // Cleared only after the implementation initialized without throwing. If it throws, the
        // pending flag keeps its value, although the implementation may already have been swapped
        // for the new key type.
        parametersPending = false;
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws InvalidKeyException
     *             The public key is null or otherwise not valid for performing digital signature
     *             operations (not suppported by the algorithm).
     * @throws RuntimeException
     *             See 'getDigitalSignatureImpl' (derived class); any library runtime exception
     *             could occur here.
     */
    protected final void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

        SecurityEngine.assertCryptoOperationsAllowed();

        // Verify the inputs
        if (publicKey == null) {
            throw new InvalidKeyException("The public key is required (cannot be null)");
        }

        // Select the algorithm implementation class to be used for the specified key
        selectDigitalSignatureImpl(algorithmInfo.resolveAlgorithmName(publicKey, getAlgorithm()));
        // Unlike signing, no default is generated here. The implementation receives null unless
        // parameters were set, or a previous sign init stored a default.
        digitalSignatureImpl.engineInitVerify(publicKey, algorithmParameters); 
        digitalSignatureImpl.configureDigestAlg(useAlternateDigest);
        // Same rule as signing: cleared only after a successful init.
        parametersPending = false;
    }

    /**
     * Assumes that parameter checks have been performed, assigned the digital signature
     * implementation object based on the supplied algorithm name (this could change based on the
     * key information supplied). MUST be called by the engineInitSign and engineInitVerify methods
     * above!
     * 
     * @param algorithmName
     *            The class name of the digital signature algorithm implementation.
     * @throws RuntimeException
     *             Runtime exceptions as propogated from getDigitalSignatureImpl.
     */
    private void selectDigitalSignatureImpl(String algorithmName) throws RuntimeException {

        // If the digital signature implementation class is already available, then use it
        if (digitalSignatureImpl == null
                || !algorithmName.equals(digitalSignatureImpl.getClass().getName())) {
            // Resolved names are implementation class names, so an existing object is reused only
            // when its exact class matches. Switching key type (software, PKCS #11, MS-CAPI)
            // creates a new object. Reuse keeps the object's cached default PRNG.
            digitalSignatureImpl = getDigitalSignatureImpl(algorithmName);
        }
    }

    /******************************************************************************************
     ** Digital Signature methods: Update (buffering data), Sign, and verify
     ******************************************************************************************/

    /**
     * See {@link java.security.Signature}
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized since algorithm parameters were set
     */
    protected final void engineUpdate(byte b) throws SignatureException {

        // Rejects data until the algorithm is re-initialized after new parameters.
        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Invoke the implementation
        digitalSignatureImpl.engineUpdate(b);
        return;
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized since algorithm parameters were set
     */
    protected final void engineUpdate(byte[] b, int off, int len) throws SignatureException {

        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Validate the input parameters
        if ((off < 0) || (off > b.length)
                || (len < 0)
                || ((off + len) < 0)
                || ((off + len) > b.length)) {
            // The (off + len) < 0 test catches int overflow. For example, off = 10 and len =
            // Integer.MAX_VALUE wrap to a negative sum that would pass the upper-bound test. A
            // null b fails earlier with NullPointerException at b.length.
            throw new IndexOutOfBoundsException();
        }

        // Invoke the implementation
        digitalSignatureImpl.engineUpdate(b, off, len);
        return;
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized since algorithm parameters were set
     */
    protected final byte[] engineSign() throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();

        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Invoke the implementation and return its result
        return (digitalSignatureImpl.engineSign());
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized since algorithm parameters were set
     */
    protected final int engineSign(byte[] b, int off, int len) throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();

        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Validate the input parameters
        if ((off < 0) || (off > b.length)
                || (len < 0)
                || ((off + len) < 0)
                || ((off + len) > b.length)) {
            // Same bounds rule as engineUpdate, applied to the output buffer that receives the
            // signature.
            throw new IndexOutOfBoundsException();
        }

        // Invoke the implementation and return its result
        return (digitalSignatureImpl.engineSign(b, off, len));
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws IllegalArgumentException
     *             The 'sigBytes' to be verified is null
     */
    protected final boolean engineVerify(byte[] sigBytes) throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();

        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Check for input problems
        if (sigBytes == null) {
            // A null signature is reported as IllegalArgumentException, not SignatureException.
            throw new IllegalArgumentException("The signature is required (cannot be null)");
        }

        // Invoke the implementation and return its result
        return (digitalSignatureImpl.engineVerify(sigBytes));
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws SignatureException
     *             If the algorithm has not been initialized since algorithm parameters were set
     */
    protected final boolean engineVerify(byte[] sigBytes, int off, int len) throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();
        
        if (parametersPending) {
            throw new SignatureException(ALGORITHM_NOT_INITIALIZED_MESSAGE);
        }

        // Validate the input parameters
        if ((off < 0) || (off > sigBytes.length)
                || (len < 0)
                || ((off + len) < 0)
                || ((off + len) > sigBytes.length)) {
            // Same overflow-safe bounds rule as engineUpdate, applied to the signature slice.
            throw new IndexOutOfBoundsException();
        }

        // Invoke the implementation and return its result
        return (digitalSignatureImpl.engineVerify(sigBytes, off, len));
    }

    /**
     * See {@link java.security.Signature}, deprecated interface. By default we do not support it.
     * 
     * @throws InvalidParameterException
     *             The method is not supported.
     */
    protected final void engineSetParameter(String param, Object value)
            throws InvalidParameterException {

        // Always throws; parameters can only be set through an AlgorithmParameterSpec.
        throw new InvalidParameterException("Setting parameters using engineSetParameter(String, "
                + "Object) is not supported, use engineSetParameter(" + "AlgorithmParameterSpec) instead");
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @throws InvalidAlgorithmParameterException
     *             If the supplied parameters are invalid.
     */
    protected final void engineSetParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {

        // Validation runs before any state changes, so a rejected spec leaves the stored
        // parameters and the pending flag untouched.
        assertParametersValid(params);
        // Any accepted spec, including null, forces a re-init before more data can be signed or
        // verified.
        parametersPending = true;
        algorithmParameters = params;
    }

    /**
     * See {@link java.security.Signature}, deprecated interface. Always throws
     * InvalidParameterException.
     * 
     * @throws InvalidParameterException
     *             The method is not supported.
     */
    protected final Object engineGetParameter(String param) throws InvalidParameterException {

        throw new InvalidParameterException("Setting parameters using engineGetParameter(String) is"
                + " not supported, use engineGetParameters() instead");
    }

    /**
     * See {@link java.security.Signature}
     * 
     * @return The algorithm parameters as converted by toAlgorithmParameters.
     */
    protected final AlgorithmParameters engineGetParameters() {

        SecurityEngine.assertCryptoOperationsAllowed();

        // With the default toAlgorithmParameters this returns null, even after parameters were
        // set.
        return toAlgorithmParameters(algorithmParameters);
    }

    /**
     * Gets the underlying PRNG.
     * 
     * @return The underlying PRNG
     * @throws IllegalStateException
     *             If called before the engineInitSign or engineInitVerify have been called (before
     *             an implementation has been selected).
     */
    protected final SecureRandom getPrng() throws IllegalStateException {

        // Check input object state
        if (digitalSignatureImpl == null) {
            // No implementation exists until the first engineInitSign or engineInitVerify.
            throw new IllegalStateException("The pseudo-random number generator cannot be "
                    + "accessed prior to initialization");
        }

        // Obtain the PRNG from the digital signature implementation.
        return (digitalSignatureImpl.getPrng());
    }
    
    /**
     * Returns the digest from the implementation, or null before initialization.
     */
    public final byte[] getDigest() {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        
        if (digitalSignatureImpl == null) {
            // Null before the first init. After that, the result comes from whichever
            // implementation the last init selected.
            return null;
        }
        
        return digitalSignatureImpl.getDigest();
    }

    /******************************************************************************************
     ** Abstract methods that derived classes use to specialize functionality
     ******************************************************************************************/

    /**
     * Produces an "algorithm implementation" object as used to implement the functionality of the
     * known Signature algorithm (defined by getAlgorithm). When a particular key instance is
     * configured for this Java abstract algorithm, the actual implementation algorithm might
     * differ; this allows flexibility in being able to handle different key types with different
     * algorithm implementations. Multiple algorithm implementations might be used in the class
     * lifetime for different key types.
     * 
     * @param jcaName
     *            The class name of the algorithm implementation to be produced.
     * @return The algorithm implementation object.
     * @throws RuntimeException
     *             Allows extending classes to throw any runtime exception.
     */
    protected abstract DigitalSignatureImpl
            getDigitalSignatureImpl(String jcaName) throws RuntimeException;

    /**
     * Optional hook that supplies default algorithm parameters when signing is initialized without
     * any parameters having been set. The default returns null.
     * 
     * @return An algorithm parameters spec object as defined by the extending digital signature
     *         algorithm; return null if no algorithm parameters are used.
     */
    protected AlgorithmParameterSpec generateDefaultParameters() {
        // Returning null means sign initialization passes null parameters to the implementation.
        return null;
    }

    /**
     * Optional hook that allows the derived digital signature algorithm to convert its own
     * algorithm parameter type to a JAVA AlgorithmParameters object. If the extending algorithm
     * implements the generateDefaultParameters method, this method MUST be implemented to return
     * the algorithm parameters in an inspectable form.
     * 
     * @param params
     *            An algorithm parameters spec object as defined by the extending digital signature
     *            algorithm
     * @return A JAVA AlgorithmParameters object returning the algorithm settings in an inspectable
     *         form.
     */
    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec params) {
        // Default has no conversion and returns null.
        return null;
    }

    /**
     * Derived classes may implement methods for validating the algorithm parameters; the default
     * rejects any non-null parameter spec object.
     */
    protected void assertParametersValid(AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException {

        // The default accepts only null, so any subclass that takes parameters must override this.
        if (spec != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used by the '"
                    + getAlgorithm() + "' digital signature algorithm");
        }
    }

    /**
     * Maps a digital signature algorithm to its implementation class names for software, PKCS #11
     * and MS-CAPI keys.
     */
    public static final class SignatureAlgorithmInfo {

        /**
         * Null when the provider class cannot be loaded. resolveAlgorithmName then skips that key
         * type, and such keys fall through to the software name.
         */
        static final Class PKCS11_PRIVATE_KEY_CLASS;
        static final Class MSCAPI_PRIVATE_KEY_CLASS;
        static final Class MSCAPI_KEY_CLASS;

        static {
            // The provider key classes are loaded dynamically; a class that cannot be loaded
            // is left null.
            Class cls = null;
            try {
                // doPrivileged lets the class lookup run with this class's own permissions when a
                // security manager is active.
                cls = (Class) AccessController.<Class>doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() throws Exception {
                        return Class.forName("com.solrator.toolkit.security.provider.pkcs11.CKeys$Pkcs11PrivateKey");
                    }
                });
            } catch (Exception ex) {
            } finally {
                // The finally block assigns each blank final exactly once on every path, so any
                // exception during loading leaves the field null instead of failing class
                // initialization.
                PKCS11_PRIVATE_KEY_CLASS = cls;
            }

            // Reset so that a failed lookup cannot carry over the class loaded by the previous
            // block.
            cls = null;
            try {
                cls = (Class) AccessController.<Class>doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() throws Exception {
                        return Class.forName("com.solrator.toolkit.security.provider.mscapi.MsCapiPrivateKey");
                    }
                });
            } catch (Exception ex) {
            } finally {
                MSCAPI_PRIVATE_KEY_CLASS = cls;
            }

            cls = null;
            try {
                cls = (Class) AccessController.<Class>doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() throws Exception {
                        return Class.forName("com.solrator.toolkit.security.provider.mscapi.MsCapiKey");
                    }
                });
            } catch (Exception ex) {
            } finally {
                MSCAPI_KEY_CLASS = cls;
            }
        }

        /**
         * Arguments are the implementation class names for software, PKCS #11 and MS-CAPI keys. A
         * null name makes resolveAlgorithmName reject keys of that type with InvalidKeyException.
         */
        public static final SignatureAlgorithmInfo MD2_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.o", "com.solrator.toolkit.security.crypto.rsa.o", null);
        public static final SignatureAlgorithmInfo MD5_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.p", "com.solrator.toolkit.security.crypto.rsa.p",
                "com.solrator.toolkit.security.crypto.rsa.h");
        /**
         * PSS uses a separate PKCS #11 implementation class and has no MS-CAPI implementation.
         */
        public static final SignatureAlgorithmInfo RSA_PSS = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.w", "com.solrator.toolkit.security.crypto.rsa.RsaPssSignatureImplP11",
                null);
        public static final SignatureAlgorithmInfo SHA1_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.q", "com.solrator.toolkit.security.crypto.rsa.q",
                "com.solrator.toolkit.security.crypto.rsa.i");
        public static final SignatureAlgorithmInfo SHA224_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.r", "com.solrator.toolkit.security.crypto.rsa.r", null);
        public static final SignatureAlgorithmInfo SHA256_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.s", "com.solrator.toolkit.security.crypto.rsa.s",
                "com.solrator.toolkit.security.crypto.rsa.j");
        public static final SignatureAlgorithmInfo SHA384_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.t", "com.solrator.toolkit.security.crypto.rsa.t",
                "com.solrator.toolkit.security.crypto.rsa.k");
        public static final SignatureAlgorithmInfo SHA512_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.u", "com.solrator.toolkit.security.crypto.rsa.u",
                "com.solrator.toolkit.security.crypto.rsa.l");
        public static final SignatureAlgorithmInfo SSL_RSA = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.rsa.x", "com.solrator.toolkit.security.crypto.rsa.x",
                "com.solrator.toolkit.security.crypto.rsa.m");

        /**
         * ECDSA entries use different classes for software and PKCS #11 keys, and none support
         * MS-CAPI.
         */
        public static final SignatureAlgorithmInfo ECDSA_NONE = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.f", "com.solrator.toolkit.security.crypto.ec.m", null);
        public static final SignatureAlgorithmInfo ECDSA_SHA1 = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.g", "com.solrator.toolkit.security.crypto.ec.n", null);
        public static final SignatureAlgorithmInfo ECDSA_SHA224 = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.h", "com.solrator.toolkit.security.crypto.ec.o", null);
        public static final SignatureAlgorithmInfo ECDSA_SHA256 = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.i", "com.solrator.toolkit.security.crypto.ec.p", null);
        public static final SignatureAlgorithmInfo ECDSA_SHA384 = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.j", "com.solrator.toolkit.security.crypto.ec.q", null);
        public static final SignatureAlgorithmInfo ECDSA_SHA512 = new SignatureAlgorithmInfo(
                "com.solrator.toolkit.security.crypto.ec.k", "com.solrator.toolkit.security.crypto.ec.r", null);

        private String jcaAlgorithmName;
        private String pkcs11AlgorithmName;
        private String mscapiAlgorithmName;

        private SignatureAlgorithmInfo(String jcaName, String pkcs11Name, String mscapiName) {
            jcaAlgorithmName = jcaName;
            pkcs11AlgorithmName = pkcs11Name;
            mscapiAlgorithmName = mscapiName;
        }

        /**
         * Checks PKCS #11 first, then either MS-CAPI key class, and otherwise returns the software
         * name. The returned class name is compared with the current implementation's class name
         * to decide reuse.
         */
        String resolveAlgorithmName(Key key, String impliedAlgorithm) throws InvalidKeyException {

            // Select the algorithm implementation class to be used for the specified key
            if (PKCS11_PRIVATE_KEY_CLASS != null
                    && PKCS11_PRIVATE_KEY_CLASS.isInstance(key)) {
                // PKCS #11 keys never fall back to the software implementation; an unsupported
                // algorithm fails here.
                if (pkcs11AlgorithmName == null) {
                    throw new InvalidKeyException("The '" + impliedAlgorithm + "' digital signature "
                            + "algorithm is not supported in PKCS #11 (Cryptoki)");
                }
                return pkcs11AlgorithmName;
            } else if ((MSCAPI_PRIVATE_KEY_CLASS != null && MSCAPI_PRIVATE_KEY_CLASS.isInstance(key))
                    || (MSCAPI_KEY_CLASS != null && MSCAPI_KEY_CLASS.isInstance(key))) {
                // MS-CAPI keys likewise never fall back to software.
                if (mscapiAlgorithmName == null) {
                    throw new InvalidKeyException("The '" + impliedAlgorithm + "' digital signature "
                            + "algorithm is not supported in MS-CAPI");
                }
                return mscapiAlgorithmName;
            }
            // Also reached for every key when neither provider class could be loaded.
            return jcaAlgorithmName;
        }
    }
}
