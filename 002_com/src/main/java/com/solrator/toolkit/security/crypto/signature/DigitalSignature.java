/*
 * Implements a JCA Signature engine that hands all signing and verifying to a DigitalSignatureImpl
 * picked from the key on each init. On engineInitSign or engineInitVerify,
 * SignatureAlgorithmInfo.resolveAlgorithm turns the key's class into an impl class name.
 * selectImpl then gets that impl from the subclass factory getDigitalSignatureImpl, and the impl
 * is initialised with the stored parameters and told whether the digest is enabled.
 * engineSetParameter stores a spec and marks it pending, and update, sign and verify refuse to run
 * until the next init clears that flag. Subclasses supply the factory and may override parameter
 * checking, defaults and conversion.
 */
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

public abstract class DigitalSignature extends Signature
    implements ExtendedSignature
{

  /**
   * Each constant holds three impl class names: one for ordinary keys, one for PKCS #11 token keys
   * and one for the msCapi key classes. A null entry means that key family is refused for the
   * algorithm; for example, MD2_RSA with a msCapi key throws InvalidKeyException.
   */
  public static final class SignatureAlgorithmInfo {

    public static final SignatureAlgorithmInfo MD2_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.l",
            "com.solrator.toolkit.security.crypto.rsa.l",
            null);

    public static final SignatureAlgorithmInfo MD5_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.m",
            "com.solrator.toolkit.security.crypto.rsa.m",
            "com.solrator.toolkit.security.crypto.rsa.h");

    /**
     * RSA_PSS is the only RSA constant whose PKCS #11 class name differs from its ordinary one.
     */
    public static final SignatureAlgorithmInfo RSA_PSS =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.t",
            "com.solrator.toolkit.security.crypto.rsa.RsaPssSignatureImplP11",
            null);

    public static final SignatureAlgorithmInfo SHA1_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.n",
            "com.solrator.toolkit.security.crypto.rsa.n",
            "com.solrator.toolkit.security.crypto.rsa.i");

    public static final SignatureAlgorithmInfo SHA224_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.o",
            "com.solrator.toolkit.security.crypto.rsa.o",
            null);

    public static final SignatureAlgorithmInfo SHA256_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.p",
            "com.solrator.toolkit.security.crypto.rsa.p",
            null);

    public static final SignatureAlgorithmInfo SHA384_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.q",
            "com.solrator.toolkit.security.crypto.rsa.q",
            null);

    public static final SignatureAlgorithmInfo SHA512_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.r",
            "com.solrator.toolkit.security.crypto.rsa.r",
            null);

    public static final SignatureAlgorithmInfo SSL_RSA =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.rsa.u",
            "com.solrator.toolkit.security.crypto.rsa.u",
            "com.solrator.toolkit.security.crypto.rsa.j");

    /**
     * Each ECDSA constant has separate class names for ordinary and PKCS #11 keys and none for
     * msCapi keys.
     */
    public static final SignatureAlgorithmInfo ECDSA_NONE =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.e",
            "com.solrator.toolkit.security.crypto.ec.l",
            null);

    public static final SignatureAlgorithmInfo ECDSA_SHA1 =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.f",
            "com.solrator.toolkit.security.crypto.ec.m",
            null);

    public static final SignatureAlgorithmInfo ECDSA_SHA224 =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.g",
            "com.solrator.toolkit.security.crypto.ec.n",
            null);

    public static final SignatureAlgorithmInfo ECDSA_SHA256 =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.h",
            "com.solrator.toolkit.security.crypto.ec.o",
            null);

    public static final SignatureAlgorithmInfo ECDSA_SHA384 =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.i",
            "com.solrator.toolkit.security.crypto.ec.p",
            null);

    public static final SignatureAlgorithmInfo ECDSA_SHA512 =
        new SignatureAlgorithmInfo(
            "com.solrator.toolkit.security.crypto.ec.j",
            "com.solrator.toolkit.security.crypto.ec.q",
            null);

    /**
     * Loaded once in the static initializer below; null if loading failed, and then
     * resolveAlgorithm never takes the PKCS #11 branch.
     */
    static final Class pkcs11KeyClass;

    static final Class msCapiKeyClass;

    static final Class msCapiAltKeyClass;

    static {

      // Each loader runs under doPrivileged, and any exception leaves tmpClass null; the finally
      // block makes sure the final field is assigned exactly once on both paths.
      Class tmpClass = null;
      try {
        tmpClass =
            (Class) AccessController.doPrivileged(new TokenPrivateKeyLoader());
      }
      catch (Exception ex) {
        // ignore this (PKCS #11 not supported)
      }
      finally {
        pkcs11KeyClass = tmpClass;
      }

      // Reset so that a failed load here cannot reuse the class loaded for the previous field.
      tmpClass = null;
      try {
        tmpClass =
            (Class) AccessController.doPrivileged(new CapiPrivateKeyLoader());
      }
      catch (Exception ex) {
        // ignore this (MS-CAPI not supported)
      }
      finally {
        msCapiKeyClass = tmpClass;
      }

      // The second msCapi key class; a key matching either msCapi class takes the msCapi branch.
      tmpClass = null;
      try {
        tmpClass =
            (Class) AccessController
                .doPrivileged(new CapiDummyPrivateKeyLoader());
      }
      catch (Exception ex) {
        // ignore this (MS-CAPI not supported)
      }
      finally {
        msCapiAltKeyClass = tmpClass;
      }
    }

    /**
     * Impl class names compared by selectImpl against the current impl's class name; a null name
     * means the key family is unsupported.
     */
    private String jcaAlgName;
    private String pkcs11AlgName;
    private String mscapiAlgName;

    private SignatureAlgorithmInfo(String jcaAlgName,
                                   String pkcs11AlgName,
                                   String mscapiAlgName)
    {
      this.jcaAlgName = jcaAlgName;
      this.pkcs11AlgName = pkcs11AlgName;
      this.mscapiAlgName = mscapiAlgName;
    }

    /**
     * Throws InvalidKeyException if algName is not supported (by PKCS #11 or
     * MS-CAPI).
     */
    String resolveAlgorithm(Key key, String algName)
        throws InvalidKeyException
    {
      // PKCS #11 is checked first, so a key that is an instance of both families resolves as PKCS
      // #11. Example: ECDSA_SHA256 gives "...ec.o" for a PKCS #11 key, throws for a msCapi key and
      // gives "...ec.h" for any other key.
      if (pkcs11KeyClass != null && pkcs11KeyClass.isInstance(key)) {
        if (pkcs11AlgName == null) {
          throw new InvalidKeyException("The '" + algName + "' digital"
                                        + " signature algorithm is not"
                                        + " supported in PKCS #11 (Cryptoki)");
        }
        return pkcs11AlgName;
      }
      else if (msCapiKeyClass != null && msCapiKeyClass.isInstance(key)
               || msCapiAltKeyClass != null && msCapiAltKeyClass.isInstance(key))
      {
        if (mscapiAlgName == null) {
          throw new InvalidKeyException("The '" + algName + "' digital"
                                        + " signature algorithm is not"
                                        + " supported in MS-CAPI");
        }
        return mscapiAlgName;
      }
      else {
        // Also reached for every key when none of the three key classes could be loaded.
        return jcaAlgName;
      }
    }
  }

  /**
   * Shared by every update, sign and verify method while parametersPending is true.
   */
  private static final String uninitializedParamsMessage =
      "The algorithm was not initialized following the setting of algorithm"
          + " parameters; following the setting of algorithm parameters, the"
          + " algorithm MUST be initialized before signatures can be"
          + " generated or verified (this ensures the algorithm is always"
          + " operating with the proper paremeters)";

  /**
   * Replaced only when the resolved class name changes, so repeated inits with same-family keys
   * keep one impl and its state.
   */
  private DigitalSignatureImpl impl;
  /**
   * Kept across inits; it may hold a caller's spec or one made by generateDefaultParameters.
   */
  private AlgorithmParameterSpec params;
  /**
   * True from engineSetParameter until the next successful init, so work never runs with a spec
   * the impl has not been given.
   */
  private boolean parametersPending;

  /**
   * Package-private; consulted on every init to map the key to an impl class.
   */
  SignatureAlgorithmInfo algorithmInfo;
  private boolean digestAlgEnabled;

  /**
   * The algorithm name goes to Signature and comes back through getAlgorithm, used both in error
   * messages and as algName for resolveAlgorithm.
   */
  protected DigitalSignature(SignatureAlgorithmInfo algorithmInfo,
                             String algorithm, boolean digestAlgEnabled)
  {
    super(algorithm);
    this.algorithmInfo = algorithmInfo;
    this.digestAlgEnabled = digestAlgEnabled;
  }

  protected final void engineInitSign(PrivateKey key)
      throws InvalidKeyException
  {
    // A null random makes the impl fall back to its default generator in getPrng.
    engineInitSign(key, null);
  }

  protected final void engineInitSign(PrivateKey key, SecureRandom random)
      throws InvalidKeyException
  {
    // The check comes before any key handling, so nothing is resolved or initialised when crypto
    // is not allowed.
    SecurityEngine.assertCryptoOperationsAllowed();

    if (key == null) {
      throw new InvalidKeyException("The private key is required (cannot be"
                                    + " null)");
    }

    // resolve algorithm based on key
    selectImpl(algorithmInfo.resolveAlgorithm(key, getAlgorithm()));

    // set explicit RNG
    impl.setPrng(random);

    // if not set, set parameters to default
    if (params == null) {
      // Defaults are generated only on the sign path; once made, they stay in params and are also
      // passed to later verify inits.
      params = generateDefaultParameters();
    }

    // initialise for sign
    impl.engineInitSign(key, params);

    // Runs after the impl's own init on every init, so the flag applies even when the same impl is
    // reused.
    impl.configureDigestAlg(digestAlgEnabled);

    // we can now guarantee the algorithm has been initialised with params
    parametersPending = false;
  }

  /**
   * Unlike signing, this path never generates default parameters, so the impl may get null if
   * nothing was set before.
   */
  protected final void engineInitVerify(PublicKey key)
      throws InvalidKeyException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (key == null) {
      throw new InvalidKeyException("The public key is required (cannot be"
                                    + " null)");
    }

    // resolve algorithm based on key
    selectImpl(algorithmInfo.resolveAlgorithm(key, getAlgorithm()));

    // initialise for verify
    impl.engineInitVerify(key, params);

    // Same ordering as on the sign path: digest configuration follows the impl's init.
    impl.configureDigestAlg(digestAlgEnabled);

    // we can now guarantee the algorithm has been initialised with params
    parametersPending = false;
  }

  /**
   * Throws RuntimeException if algName is not supported currently
   */
  private void selectImpl(String className)
      throws RuntimeException
  {
    // skip impl creation if same class
    if (impl == null || !className.equals(impl.getClass().getName())) {

      // this can throw RuntimeException
      impl = getDigitalSignatureImpl(className);
    }
  }

  /**
   * A spec set after the last init blocks all input until engineInitSign or engineInitVerify runs
   * again.
   */
  protected final void engineUpdate(byte b)
      throws SignatureException
  {
    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }

    impl.engineUpdate(b);
  }

  protected final void engineUpdate(byte[] b, int off, int len)
      throws SignatureException
  {
    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }
    // The off + len < 0 test catches int overflow; for example, off 1 and len Integer.MAX_VALUE
    // wrap negative and are rejected instead of passing the last test.
    if (off < 0 || off > b.length || len < 0 || off + len < 0
        || off + len > b.length)
    {
      throw new IndexOutOfBoundsException();
    }

    impl.engineUpdate(b, off, len);
  }

  protected final byte[] engineSign()
      throws SignatureException
  {
    // Checked before the pending flag, so a disallowed state is reported first.
    SecurityEngine.assertCryptoOperationsAllowed();

    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }

    return impl.engineSign();
  }

  protected final int engineSign(byte[] buffer, int offset, int len)
      throws SignatureException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }
    // Same overflow-safe bounds test as engineUpdate, applied to the output buffer.
    if (offset < 0 || offset > buffer.length || len < 0 || offset + len < 0
        || offset + len > buffer.length)
    {
      throw new IndexOutOfBoundsException();
    }

    return impl.engineSign(buffer, offset, len);
  }

  protected final boolean engineVerify(byte[] sig)
      throws SignatureException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // A null signature gives IllegalArgumentException rather than SignatureException and is
    // checked before the pending flag.
    if (sig == null) {
      throw new IllegalArgumentException("The signature is required (cannot be"
                                         + " null)");
    }
    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }

    return impl.engineVerify(sig);
  }

  protected final boolean engineVerify(byte[] sigBytes,
                                       int offset,
                                       int length)
      throws SignatureException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    if (parametersPending) {
      throw new SignatureException(uninitializedParamsMessage);
    }
    // Same overflow-safe bounds test, applied to the signature slice.
    if (offset < 0 || offset > sigBytes.length || length < 0
        || offset + length < 0 || offset + length > sigBytes.length)
    {
      throw new IndexOutOfBoundsException();
    }

    return impl.engineVerify(sigBytes, offset, length);
  }

  /**
   * Every call throws; only the AlgorithmParameterSpec form is accepted.
   */
  protected final void engineSetParameter(String param, Object value)
      throws InvalidParameterException
  {
    throw new InvalidParameterException("Setting parameters using"
                                        + " engineSetParameter(String, Object)"
                                        + " is not supported, use"
                                        + " engineSetParameter("
                                        + "AlgorithmParameterSpec) instead");
  }

  protected final void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    // Validation comes first, so a rejected spec leaves both params and the pending flag
    // unchanged.
    assertParametersValid(params);

    // must call engineInitSign or engineInitVerify before signing or
    // verifying now
    parametersPending = true;

    // Even a null spec marks parameters pending, so setParameter(null) followed by update throws
    // until the next init.
    this.params = params;
  }

  /**
   * Every call throws, whatever name is asked for.
   */
  protected final Object engineGetParameter(String param)
      throws InvalidParameterException
  {
    throw new InvalidParameterException("Setting parameters using"
                                        + " engineGetParameter(String)"
                                        + " is not supported, use"
                                        + " engineGetParameters() instead");
  }

  protected final AlgorithmParameters engineGetParameters()
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // With the base toAlgorithmParameters this returns null unless a subclass overrides it.
    return toAlgorithmParameters(params);
  }

  public final byte[] getDigest()
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // Returns null before the first init because no impl exists yet.
    if (impl == null) return null;

    return impl.getDigest();
  }

  protected final SecureRandom getPrng()
      throws IllegalStateException
  {
    // After the first init this returns the caller's generator if one was given, otherwise the
    // impl's lazily created default.
    if (impl == null) {
      throw new IllegalStateException("The pseudo-random number generator"
                                      + " cannot be accessed prior to"
                                      + " initialization");
    }
    return impl.getPrng();
  }

  // AlgorithmParameters routines

  /**
   * Throws InvalidAlgorithmParameterException if spec not valid for
   * algorithm.
   * 
   */
  protected void assertParametersValid(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    // The base class accepts only null; subclasses whose algorithm takes parameters override this.
    if (params != null) {
      throw new InvalidAlgorithmParameterException("Algorithm parameters are"
                                                   + " not used by the '"
                                                   + getAlgorithm()
                                                   + "' digital signature"
                                                   + " algorithm");
    }
  }

  /**
   * Generates default algorithm parameters; returns 'null' if the algorithm
   * uses none.
   * 
   */
  protected AlgorithmParameterSpec generateDefaultParameters()
  {
    // Used by engineInitSign only when no spec has been stored.
    return null;
  }

  protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec spec)
  {
    // The base returns null for any spec.
    return null;
  }

  /**
   * Performs the work of a Signature factory, that is, resolves a supported
   * algorithm name to an impl and returns this impl. NOTE: all
   * errors must be runtime exceptions.
   */
  protected abstract DigitalSignatureImpl getDigitalSignatureImpl(String algName)
      throws RuntimeException;
}
