package com.solrator.toolkit.asn1.structures;

import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.security.spec.RC2ParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.CAST128ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * The AlgorithmID class is an implementation of the ASN.1 data type
 * 'AlgorithmIdentifier'.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /**
   * Shared by all instances and keyed by OID. jcaAlgNames and jcaKeyNames are locked on the map
   * itself around every access.
   */
  private static Map jcaAlgNames = new HashMap(120);
  private static Map jcaKeyNames = new HashMap(100);
  /**
   * Keyed by "<dotted OID>-<n>" strings, where each value is the class name of the spec tried at
   * position n.
   */
  static Map paramSpecClassNames = new HashMap(60);

  /** The object identifier. */
  private ObjectID algorithm;

  /** Optional parameters. */
  private ASN1Object parameters;

  /** 
   *  If 'true', the algorithm identfiier can be modified. If 'false'
   *  then this algorithm identifier is a constant, and attempts to
   *  call methods that set fields in the algorithm identify should
   *  fail by throwing a RuntimeException.
   */
  private boolean modifiable;

  /** A cache containing the DER encoded form of this algorithm identifier. */
  private byte[] encodedCache;

  /**
   * A guard that forces the nested classes holding the algorithm identifier
   * constants (CipherAlgs, MacAlgs, MessageDigestAlgs and SignatureAlgs) to
   * be loaded and initialized before a modifiable instance is created.
   */
  static AlgorithmID initGuard;
  /**
   * Reading one constant from each nested holder class makes the JVM run that class's static
   * initializer. That registers its JCA/JCE names and parameter spec class names, and CipherAlgs
   * also fills the key size table. Without this, a lookup by OID on a newly built instance could
   * miss entries from a holder class that had not yet been loaded. The constants are built through
   * the package-private constructor, which never calls this method, so class initialization does
   * not re-enter it. Concurrent first callers may both run the assignments; that only repeats the
   * same reads, because the JVM serializes class initialization.
   */
  private static void initialize() {
    if(initGuard != null) return;
    initGuard = CipherAlgs.cast5CBC;
    initGuard = MacAlgs.cast5MAC;
    initGuard = MessageDigestAlgs.id_sha1;
    initGuard = SignatureAlgs.dsa;
  }

  /**
   * Creates a modifiable algorithm identifier with the specified algorithm
   * OID and no parameters.
   *
   * @param alg the object ID for the algorithm
   * @throws IllegalArgumentException if the specified algorithm OID is null
   */  
  public AlgorithmID(ObjectID alg) {
    initialize();
    modifiable = true;
    setAlgorithm(alg);
  }

  /**
   * Creates a default algorithm identifier with the specified algorithm OID.
   *
   * @param alg the object ID for the algorithm
   * @param params the algorithm parameters (null means none)
   * @throws IllegalArgumentException if the specified algorithm OID is null   
   */
  public AlgorithmID(ObjectID alg, ASN1Object params) {
    this(alg);
    setParameters(params);
  }

  /**
   * Creates a default algorithm identifier with the specified algorithm OID.
   * 
   * @param alg the object ID for the algorithm
   * @param params the algorithm parameters (null means none)
   * @throws IllegalArgumentException if the specified algorithm OID is null
   * @throws InvalidAlgorithmParameterException if the specified algorithm 
   * parameters could not be converted into DER encoded ASN.1 format
   */
  public AlgorithmID(ObjectID alg, AlgorithmParameterSpec params) throws
    InvalidAlgorithmParameterException {
    this(alg);
    setParameters(params);
  }

  /**
   * Creates an AlgorithmIdentifier by using the given ASN.1 object.
   *
   * @param obj the ASN.1 object used to decode the AlgorithmIdentifier
   */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    initialize();
    modifiable = true;
    decode(obj);
  }

  /**
   * Creates a (modifiable) copy of an AlgorithmID.
   * 
   * @param src algorithm ID to be copied (used as the sourece for the copy).
   * @throws IllegalArgumentException if the algoritm ID being copied is null
   */
  public AlgorithmID(AlgorithmID src) {
    initialize();
    if(src == null) throw new IllegalArgumentException
      ("The algorithm identifier being copied cannot be null");
    try {
      // Each value is round-tripped through DER, so the copy holds its own OID and parameter
      // objects rather than references into src. Later changes to one do not reach the other.
      algorithm = (ObjectID)DerCoder.decode(DerCoder.encode(src.getAlgorithm()));
      if(src.parameters != null) parameters = DerCoder.decode
	(DerCoder.encode(src.parameters));
    } catch(CodingException ex) {
      // Re-encoding a value that was already valid ASN.1 is expected not to fail, so a failure is
      // reported as an unchecked logic error.
      throw new RuntimeException("Logic Error: The ASN.1 encoding/decoding "
	+ "of AlgorithmID is not working properly; please report this "
	+ "problem to Entrust");
    }
    // Set only after both fields are copied. The new instance starts with no cached encoding.
    modifiable = true;
  }

  /**
   * Builds the shared constants in the nested holder classes. The OID must be set before
   * registering, because registration is keyed by it.
   */
  AlgorithmID(ObjectID alg, String jcaAlgName, String jcaKeyName) {
    setAlgorithm(alg);
    registerJCANames(jcaAlgName, jcaKeyName);
    // Left unmodifiable so that one user cannot change a shared constant, its global registrations
    // or its cached encoding for all others.
    modifiable = false;
  }

  /**
   * Returns the OID for this algorithm.
   *
   * @return the object ID for this algorithm
   */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the parameters corresponding to the algorithm for this 
   * algorithm identifier.
   *
   * @return the algorithm parameters
   */
  public ASN1Object getParameters() {
    return parameters;
  }

  /**
   * Does not check modifiable; the only callers here are constructors.
   */
  private void setAlgorithm(ObjectID alg) {
    if(alg == null) throw new IllegalArgumentException
      ("'algorithm' cannot be null");
    algorithm = alg;
  }

  /**
   * Sets the parameters corresponding to the algorithm for this
   * algorithm identifier.
   * 
   * @param params the algorithm parameters
   * @throws RuntimeException if this algorithm identifier is a constant
   * (a constant is returned when attempting to obtain a static instance
   * of an algorithm identifier, see the 'AlgorithmID' class for a
   * list of constants)
   */
  public void setParameters(ASN1Object params) {
    // Constants are shared by every user, and their encoding is cached, so they reject all
    // mutation.
    if(!modifiable) throw new RuntimeException("This algorithm identifier is a "
      + "constant, and not modifable; use clone() to obtain a modifiable "
      + "instance");
    // The cached encoding is dropped because equals and hashCode compare the DER encoding. A stale
    // cache would make them report the old parameters.
    parameters = params;
    encodedCache = null;
  }

  /**
   * Sets the algorithm parameters (as an AlgorithmParameterSpec) that
   * will be converted into ASN.1 DER format and stored in this algorithm
   * identifer structure. 
   * 
   * @param params the algorithm parameters, or null to clear the algorithm 
   * parameters
   * @throws InvalidAlgorithmParameterException if the algorithm parameters
   * could not be converted into ASN.1 DER format; the ASN.1 parameters
   * in this Algorithm Identifier are left unchanged     
   * @throws RuntimeException if this algorithm identifier is a constant
   * (a constant is returned when attempting to obtain a static instance
   * of an algorithm identifier, see the 'AlgorithmID' class for a
   * list of constants)
   */
  public void setParameters(AlgorithmParameterSpec params) throws
    InvalidAlgorithmParameterException {
    if(!modifiable) throw new RuntimeException("This algorithm identifier is a "
      + "constant, and not modifable; use clone() to obtain a modifiable "
      + "instance");
    // null clears the parameters; the cached encoding is reset below in both branches.
    if(params == null) { 
      parameters = null;
    } else {      
      AlgorithmParameters conv;
      try {
        try {
	  // The converter is looked up by the dotted OID string first, falling back to the OID's name
	  // when no provider knows the OID.
	  conv = SecureUtils.getAlgorithmParameters(algorithm.getID());
        } catch(NoSuchAlgorithmException ex) {
          conv = SecureUtils.getAlgorithmParameters(algorithm.getName());
	}
        conv.init(params);
        // parameters is assigned only after the conversion fully succeeds, so after any failure
        // the previous parameters remain. The stored value is the provider's own encoding, and
        // that is what equals will later compare.
        parameters = DerCoder.decode(conv.getEncoded());
      } catch(Exception ex) {
        throw new InvalidAlgorithmParameterException("Unable to convert the '" 
	  + params.getClass().getName() + "' algorithm parameters to ASN.1 "
	  + "representation for algorithm identifier '" + algorithm.getName() 
	  + "'", ex);
      }
    }
    encodedCache = null;
  }

  /**
   * Decodes the ASN.1 object to initialize an AlgorithmIdentifier 
   * instance.
   *
   * @param obj the ASN.1 object used to decode the AlgorithmIdentifier
   * @throws RuntimeException if this algorithm identifier is a constant
   * (a constant is returned when attempting to obtain a static instance
   * of an algorithm identifier, see the 'AlgorithmID' class for a
   * list of constants)
   */
  public void decode(ASN1Object obj) throws CodingException {
    if(!modifiable) throw new RuntimeException("This algorithm identifier is a "
      + "constant, and not modifable; use clone() to obtain a modifiable "
      + "instance");
    if(obj == null) throw new IllegalArgumentException
      ("'obj' cannot be null");
    // Cache and parameters are reset before parsing. A one-component SEQUENCE leaves no stale
    // parameters, and a decode that fails part way leaves this instance without parameters.
    encodedCache = null;
    parameters = null;
    SEQUENCE seq = null;
    try {
      try {
	seq = (SEQUENCE)obj;
      } catch(Exception ex) {
	throw new CodingException("must be a SEQUENCE");
      }
      int count = seq.countComponents();
      // An AlgorithmIdentifier holds the OID and at most one parameters element, so only 1 or 2
      // components are accepted.
      if(count < 1)  throw new CodingException("not enough components");
      if(count > 2) throw new CodingException("too many components");
      try {
	// If the first component is not an OID, the previous OID is left in place.
	algorithm = (ObjectID)seq.getComponentAt(0);
      } catch(Exception ex) {
	throw new CodingException("'algorithm' must be an ObjectID");
      }
      if(count == 2) parameters = seq.getComponentAt(1);
    } catch(CodingException ex) {
      // Every decode failure is rethrown with a common prefix; the original exception is not
      // chained.
      throw new CodingException("AlgorithmIdentifier decode error - " 
	+ ex.getMessage());
    }
  }

  /**
   * Encodes as ASN.1 object.
   *
   * @return the ASN.1 object to encode
   */
  public ASN1Object toASN1Object() {
    // Absent parameters are omitted entirely, while an explicit ASN.1 NULL is kept, so the two
    // forms encode differently.
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }

  /**
   * Returns a string representation this AlgorithmID instance.
   *
   * @return the string representation
   */
  public String toString() {
    return ASN1.print(toASN1Object());
  }

  /**
   * Indicates whether some other object is "equal to" this algorithm
   * identifier. To be equal the semantics of the two algorithm identifers
   * must match. This includes matching the object identifiers 
   * (OIDs) associated with the algorithm identifier's, and, if parameters are 
   * defined, both algorithm identifer's parameters must match as well.
   * The comparison of parameters is actually a DER encoding comparison,
   * where the parameters, as defined by the Algorithm Identifer, are encoded
   * as ASN.1 in DER format, and these encoded values are compared using a
   * binary comparison.
   * 
   * @param obj the reference object with which to compare.
   * 
   * @return true if the two algorithm identifiers have a matching comparison 
   * (semantics-wise), false otherwise
   */
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj == null || !(obj instanceof AlgorithmID)) return false;
    // Comparison is on the full DER encoding. The same OID with absent parameters and with
    // explicit NULL parameters therefore compares unequal; use equalOIDs to compare OIDs only.
    return Arrays.equals(derEncoding(), ((AlgorithmID)obj).derEncoding());
  }

  /**
   * Returns a hash code value for this AlgoritmID instance.
   *
   * @return the hash code value
   */
  public int hashCode() {
    // Derived from the same encoding as equals, so equal instances always hash alike. Changing the
    // parameters of an instance used as a hash key changes its hash.
    return Arrays.hashCode(derEncoding());
  }

  private byte[] derEncoding() {
    // Encoded once and reused until a setter or decode clears the cache.
    if(encodedCache == null) encodedCache = DerCoder.encode(toASN1Object());
    return encodedCache;
  }

  public String toMessageString() {
    return algorithm.getName();
  }

  /**
   * Determines if this algorithm identifier represents the same OID (algorithm)
   * as the algorithm ID that has been passed to this method; the parameters are 
   * ignored.
   *
   * @param algid the AlgorithmID to check whether it matches the OID of this 
   * AlgorithmID instance
   *
   * @return true if there is a match, false otherwise (if the argument is null, 
   * false will always be returned)
   */
  public boolean equalOIDs(AlgorithmID algid) {
    if(algid == null) return false;
    return algorithm.equals(algid.getAlgorithm());
  }

  /**
   * Creates a modifiable copy of this algorithm ID.
   * 
   * @return copy of this algorithm ID
   */
  public Object clone() {
    // Unlike the copy constructor, the clone shares this instance's ObjectID and parameter
    // objects; only the modifiable flag and the cache are its own. Cloning a constant is the way
    // to get an instance whose parameters can be set.
    AlgorithmID result = new AlgorithmID(getAlgorithm());
    result.setParameters(getParameters());
    return result;
  }

  /**
   * Registers the name of an algorithm by its OID.
   * 
   * @param jcaAlgName the JCA/JCE name used when requesting a cryptographic
   * algorithm (e.g., a JCA/JCE message digest algorithm, cipher, MAC,
   * or signature algorithm)
   * @param jcaKeyName the JCA/JCE name used when requesting a cryptographic  
   * key; this is typically passed to methods like 
   * <tt>SecretKeyFactory.getInstance(keyAlgorithmName)</tt>,
   * <tt>KeyGenerator.getInstance(keyAlgorithmName)</tt>, etc.  
   * @return true if the algorithm ID was successfully registered, false 
   * otherwise (an algorithm ID can only be registered once)
   */
  public boolean registerJCANames(String jcaAlgName, String jcaKeyName) {
    // The two maps are always locked in the same order, alg names then key names. Each getter
    // locks only one map, so no lock-order cycle can form.
    synchronized(jcaAlgNames) {
      synchronized(jcaKeyNames) {
        // The first registration for an OID wins. Later calls for the same OID return false and
        // leave the names unchanged, even if the new names differ.
        if(jcaAlgNames.containsKey(algorithm)) {
	  return false;
        }
        if(jcaKeyNames.containsKey(algorithm)) {
	  return false;
        }
        // Null or empty names are not stored. Registering with both names empty returns true but
        // records nothing, so the OID stays open for a later registration.
        if(jcaAlgName != null && jcaAlgName.length() != 0) {
	  jcaAlgNames.put(algorithm, jcaAlgName);
        }
        if(jcaKeyName != null && jcaKeyName.length() != 0) {
	  jcaKeyNames.put(algorithm, jcaKeyName);
        }
      }
    }
    return true;
  }

  /**
   * Obtains the JCA/JCE name used when requesting a cryptographic
   * algorithm (e.g., a JCA/JCE message digest algorithm, cipher, MAC,
   * or signature algorithm).
   * 
   * @return the JCA/JCE name for requesting the cryptographic algorithm, or
   * the name of the OID associated with the algorithm if the JCA/JCE name is
   * unknown
   */
  public String getJCAAlgName() {
    String name;
    synchronized(jcaAlgNames) {
      name = (String)jcaAlgNames.get(algorithm);
    }
    // Falls back to the OID's name. For example, rsaSignature registers no algorithm name, so its
    // getJCAAlgName is the name of its OID.
    if(name == null) name = algorithm.getName();
    return name;
  }

  /**
   * Obtains the JCA/JCE name used when requesting a cryptographic key.
   * The returned name may be used when invoking methods to 
   * obtain a SecretKeyFactory, KeyGenerator, or KeyPairGenerator (e.g.,
   * <tt>SecretKeyFactory.getInstance(keyAlgorithmName)</tt>,
   * <tt>KeyGenerator.getInstance(keyAlgorithmName)</tt>, etc.).
   * 
   * @return the JCA/JCE key name for this algorithm identifier, or the
   * JCA/JCE algorithm name if no key name is registered
   */
  public String getJCAKeyName() {
    String name;
    synchronized(jcaKeyNames) {
      name = (String)jcaKeyNames.get(algorithm);
    }
    // Falls back to the algorithm name. For example, the digests register no key name, so
    // id_sha256 yields "SHA-256" here too.
    if(name == null) name = getJCAAlgName();
    return name;
  }

  /**
   * Gets an instance of the Cipher class corresponding to this algorithm,
   * requested by the JCA/JCE algorithm name of this algorithm identifier.
   *
   * @return the Cipher corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm
   * (or some valid equivalent of that algorithm) is not available in 
   * any of the providers supported by the Java virtual machine
   */  
  public Cipher getCipherInstance() throws NoSuchAlgorithmException {
    String jcaName = getJCAAlgName();
    try {
      return SecureUtils.getCipher(jcaName);
    } catch(NoSuchPaddingException ex) {      
      throw new NoSuchAlgorithmException("An instance of the '" + jcaName
        + "' cipher algorithm could not be obtained from any the installed "
	+ "JCA/JCE cryptographic service providers: " + ex.toString());
    }
  }

  /**
   * Returns a Key Agreement instance for the algorithm described or 
   * identified by this algorithm identifier.
   *
   * @return the KeyAgreement corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm is not
   * available in any of the providers supported by the Java virtual machine
   */
  public KeyAgreement getKeyAgreementInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getKeyAgreement(getJCAAlgName());
  }

  /**
   * Gets an instance of the KeyFactory class corresponding to this algorithm,
   * requested by the JCA/JCE key name of this algorithm identifier.
   *
   * @return the KeyFactory corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm
   * (or some valid equivalent of that algorithm) is not available in 
   * any of the providers supported by the Java virtual machine
   */ 
  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
    return SecureUtils.getKeyFactory(getJCAKeyName());
  }

  /**
   * Gets an instance of a symmetric key generator that can generate keys for 
   * the algorithm described or identified by this algorithm identifier,
   * requested by the JCA/JCE key name of this algorithm identifier.
   *
   * @return the symmetric KeyGenerator corresponding to this algorithm 
   * @throws NoSuchAlgorithmException if the specified algorithm does not have 
   * a symmetric key generator (or some valid equivalent of that algorithm) 
   * is not available in any of the providers supported by the 
   * Java virtual machine
   */
  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
    return SecureUtils.getKeyGenerator(getJCAKeyName());
  }

  /**
   * Gets an instance of an asymmetric key pair generator for the 
   * cryptographic algorithm described or identified by this algorithm 
   * identifier, requested by the JCA/JCE key name of this algorithm
   * identifier.
   *
   * @return the KeyPairGenerator corresponding to this algorithm 
   * @throws NoSuchAlgorithmException if the specified algorithm does not have 
   * a key pair generator (or some valid equivalent of that algorithm) 
   * is not available in any of the providers supported by the Java virtual 
   * machine
   */
  public KeyPairGenerator getKeyPairGeneratorInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getKeyPairGenerator(getJCAKeyName());
  }

  /**
   * Gets an instance of the Mac class for the MAC algorithm associated with 
   * this algorithm identifier.
   *
   * @return a Mac instance for this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm (or some valid 
   * equivalent of that algorithm) is not available in any of the providers 
   * supported by the Java virtual machine
   */
  public Mac getMacInstance() throws NoSuchAlgorithmException {
    return SecureUtils.getMac(getJCAAlgName());
  }

  /**
   * Gets an instance of the MessageDigest class corresponding to this 
   * algorithm.
   *
   * @return the MessagDigest corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm (or some valid 
   * equivalent of that algorithm) is not available in any of the providers 
   * supported by the Java virtual machine
   */
  public MessageDigest getMessageDigestInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getMessageDigest(getJCAAlgName());
  }

  /**
   * Gets an Entrust instance of the MessageDigest class corresponding to this
   * algorithm.
   *
   * @return the MessagDigest corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm 
   * is not available
   */
  public MessageDigest getEntrustMessageDigestInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getEntrustMessageDigest(getJCAAlgName());
  }

  /**
   * Gets an instance of the SecretKeyFactory class corresponding to the 
   * algorithm described or identified by this algorithm identifer, requested
   * by the JCA/JCE key name of this algorithm identifier.
   * 
   * @return the SecretKeyFactory corresponding to this algorithm identifier
   * @throws NoSuchAlgorithmException if the specified algorithm does not have 
   * a secret key factory (or some valid equivalent of that algorithm 
   * is not available in any of the providers supported by the Java virtual 
   * machine
   */
  public SecretKeyFactory getSecretKeyFactoryInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getSecretKeyFactory(getJCAKeyName());
  }

  /**
   * Gets an instance of the SecureRandom class corresponding to this 
   * algorithm. The algorithm identifier must reflect support for the
   * secure random number generators.
   * 
   * @return the SecureRandom corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm (or some valid 
   * equivalent of that algorithm) is not available in any of the providers 
   * supported by the Java virtual machine
   */
  public SecureRandom getSecureRandomInstance() throws NoSuchAlgorithmException {
    return SecureUtils.getSecureRandom(getJCAAlgName());
  }

  /**
   * Gets an instance of the Signature class corresponding to this algorithm.
   * The algorithm identifier must be one that can be used as a signature 
   * algorithm (not just a message digest algorithm).
   *
   * @return the Signature corresponding to this algorithm
   * @throws NoSuchAlgorithmException if the specified algorithm (or some valid 
   * equivalent of that algorithm) is not available in any of the providers 
   * supported by the Java virtual machine
   */
  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return SecureUtils.getSignature(getJCAAlgName());
  }

  /**
   * Prepares a given Signature instance for signature verification. A signature
   * algorithm and public key must be provided. After calling this method the 
   * Signature instance is ready to verify signatures.
   * 
   * @param signature the signature algorithm to prepare for signature 
   * verification (the signature algorithm must correspond to the algorithm 
   * identifer, otherwise the algorithm parameter will not be set)
   * @param publicKey the key to use for the signature verification
   * 
   * @throws InvalidAlgorithmParameterException if the parameters associated 
   * with the algorithm identified by this algorithm identifer could not be 
   * converted to JCA/JCE parameters, or if the algorithm parameters could not 
   * be set on the signature instance. If the algorithm parameters could not
   * be set on the signature instance, then the state of the signature instance
   * is undefned.
   * @throws InvalidKeyException if the key cannot be used to verify signatures
   * produced using this algorithm
   * @throws IllegalArgumentException if a signature instance was not
   * provided (signature cannot be null)
   */
  public void initSignatureVerify(Signature signature, PublicKey publicKey) 
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    applySignatureParameters(signature);
    signature.initVerify(publicKey);
  }

  /**
   * Prepares a given Signature instance for signature generation. A signature
   * algorithm and private key must be provided. After calling this method the 
   * Signature instance is ready to generate signatures for the given private
   * key.
   * <p>
   * Before returning, this method obtains the algorithm parameters from the
   * signature, and puts the ASN.1 encoded form of those parameters into the 
   * internal ASN.1 field holding algorithm parameters; if the signature 
   * reports no parameters, any non-NULL parameters are cleared.
   *  
   * @param signature the signature algorithm to prepare for signature 
   * generation (the signature algorithm must correspond to the algorithm 
   * identifer, otherwise the algorithm parameter will not be set)
   * @param pk the private key to use for the signature generation
   * 
   * @throws InvalidAlgorithmParameterException if the parameters associated 
   * with the algorithm identified by this algorithm identifer could not be 
   * converted to JCA/JCE parameters, or if the algorithm parameters could not 
   * be set on the signature instance. If the algorithm parameters could not
   * be set on the signature instance, then the state of the signature instance
   * is undefned.
   * @throws InvalidKeyException if the private key is not applicable to the
   * given algoithm
   * @throws IllegalArgumentException if a signature instance was not
   * provided (cannot be null)
   */
  public void initSignatureSign(Signature signature, PrivateKey pk) 
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Parameters are applied before initSign, and the parameters in effect are read back only
    // after initialization. Whatever values the provider settles on during init are what get
    // stored in this identifier.
    applySignatureParameters(signature);
    signature.initSign(pk);
    AlgorithmParameters sigParams = null;
    try {
      sigParams = signature.getParameters();
    } catch(UnsupportedOperationException e) {
      // A provider without parameter support throws UnsupportedOperationException, which is
      // treated as "no parameters". The exception is the RSA-PSS signature from the provider named
      // in the check, where it means the call did not reach that provider.
      if (signature.getProvider().getName().equals("Entrust") &&
        signature.getAlgorithm().equals("RSA-PSS")) {
	throw new InvalidAlgorithmParameterException
	  ("The Entrust provider supports the 'Signature.getParameter' function "
	  +"but"
	  +"The JVM has failed to direct this call to the Entrust provider: " + 
	  e.toString());
      }
    }
    // When the signature reports no parameters, absent parameters stay absent and an explicit NULL
    // is kept, so the encoded identifier is unchanged. Anything else is cleared so it is not
    // encoded with the signature.
    if(sigParams == null) {
      //no parameters reported by the signature
      if(parameters == null) return;
      //NULL parameters are left as they are
      if(parameters.isA(ASN.NULL)) {
	return;
      }
      //clear the caller-provided parameters so that they are not encoded
      //with the signature
      setParameters((ASN1Object) null);
    } else {
      //store the parameters used by the signature algorithm
      try {
        // The catch below also takes the RuntimeException that setParameters throws on a constant.
        // On a constant, a signature that reports parameters therefore fails here as
        // InvalidAlgorithmParameterException. A constant whose signature reports none passes
        // through unchanged.
        setParameters(DerCoder.decode(sigParams.getEncoded()));
      } catch(Exception e) {
	throw new InvalidAlgorithmParameterException("Unable to convert the "
	  +"parameters used by the signature algorithm to DER encoded "
	  +"ASN.1 format so that they can be stored back in the signature "
	  +"Algorithm Identifier: "+e.toString());
      }
    }
  }

  /**
   * Applies the algorithm parameters represented by this algorithm identifier
   * to the given signature algorithm.
   * 
   * @param signature the signature algorithm to prepare with any algorithm
   * parameters.
   *
   * @throws InvalidAlgorithmParameterException if the parameters associated 
   * with the algorithm identified by this algorithm identifer could not be 
   * converted to JCA/JCE parameters, or if the algorithm parameters could not 
   * be set on the signature instance. If the algorithm parameters could not
   * be set on the signature instance, then the state of the signature instance
   * is undefned.
   * @throws IllegalArgumentException if a signature instance was not
   * provided (cannot be null)
   */
  private void applySignatureParameters(Signature signature) throws 
    InvalidAlgorithmParameterException {
    // Absent or NULL parameters leave the signature untouched. The null check on signature is
    // reached only when there are parameters to apply.
    if(parameters != null) {
      //NULL parameters are not set on the signature
      if(parameters.isA(ASN.NULL)) {
        return;
      }
      if(signature == null) throw new IllegalArgumentException
        ("A signature algorithm instance is required (cannot be null)");
      try {
        // The spec comes from the classes registered for this OID. A decode failure there
        // propagates as InvalidAlgorithmParameterException before the signature is changed.
        signature.setParameter(getAlgorithmParameterSpec());
      } catch(UnsupportedOperationException e) {
        // Same rule as in initSignatureSign. Other providers get a message that parameters are
        // unsupported; the named provider's RSA-PSS gets a message that the call went elsewhere.
        if (!signature.getProvider().getName().equals("Entrust") ||
          !signature.getAlgorithm().equals("RSA-PSS")) {
	      throw new InvalidAlgorithmParameterException("Algorithm parameters "
	        +"are set in the Algorithm Identifier " 
	        + "("
	        +"'"+algorithm.getName()+"'), but the signature "
		+"algorithm implementation "
	        +"'"+signature.getAlgorithm()+"' "
	        +"that was requested from the "
	        +"'"+signature+"' JCA/JCE cryptographic service provider "
		+"does not support algorithm parameters: "
		+ e.toString());
	} else {
	  throw new InvalidAlgorithmParameterException("The Entrust provider "
	    + "supports the 'Signature.setParameter' function but the "
	    + "JVM has failed to directed this call to the Entrust "
	    + "provider: " + e.toString());
	} 
      }
    }
  }  

  /**
   * Returns an Entrust class instance of the Signature class. 
   * @return a Signature
   * @throws NoSuchAlgorithmException if the algorithm name
   * is invalid.
   */
  public Signature getEntrustSignatureInstance() throws 
    NoSuchAlgorithmException {
    return SecureUtils.getEntrustSignature(getJCAAlgName());
  }

  /**
   * Used to register the name of the class of an 
   * AlgorithmParameterSpec that is identified with a specific algorithm ID.
   * Several parameter spec classes may be registered for the same OID; they
   * are tried in order of registration when the ASN.1 parameters are decoded.
   * 
   * @param paramSpecClass the class of the parameter spec
   * @return true if the parameter spec was registered (or was already
   * registered), false if the given class is null
   * @throws IllegalArgumentException if the parameter spec class is not an
   * AlgorithmParameterSpec, not an ASN1Type, or cannot be instantiated
   * with Class.newInstance()
   */
  public boolean registerParameterSpec(Class paramSpecClass) {
    // null returns false rather than throwing, unlike the other rejected classes.
    if(paramSpecClass == null) {
      return false;
    }
    if(!ASN1Type.class.isAssignableFrom(paramSpecClass)) {
      throw new IllegalArgumentException("'paramSpecClass' must implement the "
	+ "ASN1Type interface");
    }
    if(!AlgorithmParameterSpec.class.isAssignableFrom(paramSpecClass)) {
      throw new IllegalArgumentException("'paramSpecClass' must implement the "
	+ "AlgorithmParameterSpec interface");
    }
    try {
      // A trial instantiation here means getAlgorithmParameterSpec can later create the class
      // reflectively. A class without an accessible no-arg constructor is rejected now instead.
      paramSpecClass.newInstance();
    } catch(Exception e) {
      throw new IllegalArgumentException("'paramSpecClass' must be able to "
	+ "be instantiatied using Class.newInstance()");
    }
    String className = paramSpecClass.getName();
    // Registration is keyed by OID only, so calling this on any instance with the same OID,
    // constant or not, extends the one shared list.
    synchronized(paramSpecClassNames) {
      // Keys are "<dotted OID>-<n>" with n counting up from 1 and no gaps, because
      // getAlgorithmParameterSpec stops at the first missing index. For example, cast5CBC already
      // holds -1 and -2, so a new class for it lands at -3 and is tried last.
      int idx = 1;
      String key = algorithm.getID();
      while(true) {
	String formattedKey = key + "-" + idx;
	Object regClassName = paramSpecClassNames.get(formattedKey);
	if(regClassName == null) {
	  paramSpecClassNames.put(formattedKey, className);
	  return true;
	}
	// If the class is already registered at some index, nothing is added and its original position
	// is kept.
	if(regClassName.equals(className)) return true;
	idx++;
      }
    }
  }

  /**
   * Returns the AlgorithmParameterSpec (JCA/JCE format) corresponding to 
   * this algorithm identifier.
   * @return the AlgorithmParameterSpec for this algorithm identifier, or 
   * null if this algorithm does not have parameters
   * @throws InvalidAlgorithmParameterException if the algorithm parameters
   * (i.e., the internal ASN.1 algorithm parameters from the algorithm 
   * identifer) does not have a valid format for the internally supported 
   * format for these parameters (in which case an AlgorithmParameterSpec
   * cannot be returned)
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec() throws
    InvalidAlgorithmParameterException {
    // Absent parameters and an ASN.1 NULL both mean there is nothing to convert.
    if(parameters == null || parameters instanceof NULL) return null;
    //Iterate through each paramSpec corresponding to this algorithm identifier.
    //The first registered spec that matches the data in 'parameters' will
    //cause the loop to exit (through a successful return of an AlgorithmSpec).
    //This loop will always exit (with a failed algorithm parameter spec
    //exception) when the string of class names is exhausted.
    int idx = 1;
    // Specs are tried in index order and the first one that decodes wins, so order matters. For
    // cast5CBC, an IV-only encoding is taken by IvParameterSpec before CAST128ParameterSpec is
    // ever tried.
    while(true) {
      String key = algorithm.getID() + "-" + idx;
      String className;
      synchronized(paramSpecClassNames) {
        className = (String)paramSpecClassNames.get(key);
      }
      // The first missing index ends the search, so an OID with no registrations fails on index 1.
      if(className == null) {
        throw new InvalidAlgorithmParameterException("Unknown algorithm-"
	  + "parameter format: Unable to convert the "
	  + "algorithm parameters to any of the registered "
	  + "AlgorithmParameterSpecs");
      }      
      AlgorithmParameterSpec spec = null;
      try {
        // Entries put directly by the static blocks skip registerParameterSpec's checks. A class
        // that cannot be loaded or instantiated therefore surfaces here as an unchecked logic
        // error, not as a parameter error.
        spec = (AlgorithmParameterSpec)Class.forName(className).newInstance();
      } catch(IllegalAccessException e) {
	throw new RuntimeException("Logic error: "+e.toString());
      } catch(InstantiationException e) {
	throw new RuntimeException("Logic error: "+e.toString());
      } catch(ClassNotFoundException e) {
	throw new RuntimeException("Logic error: "+e.toString());
      }
      try {
        ((ASN1Type)spec).decode(parameters);
        if(spec instanceof RC2ParameterSpec) {
          //we convert to the SUN/JCE version of the RC2ParameterSpec if
          //this is an RC2ParameterSpec
          RC2ParameterSpec rc2Spec = (RC2ParameterSpec)spec;
	  // The internal RC2 spec is converted to the standard javax.crypto one, carrying the
	  // effective key bits and IV, so JCE ciphers accept it.
	  return new javax.crypto.spec.RC2ParameterSpec
	    (rc2Spec.getEffectiveKeyBits(), rc2Spec.getIV());
	} else {
	  return spec;
	}
      } catch(CodingException ex) {
	//try the next parameter spec in the list (until all AlgorithmParamSpec's
	//are exhausted)
      }
      // A CodingException means this spec does not match the encoding, so the loop moves on to the
      // next index.
      idx++;
    }
  }

  /**
   * Obtains JCA/JCE algorithm parameters for the algorithm parameter spec 
   * contained in this algorithm identifier.
   * 
   * @param clazz the AlgorithmParameterSpec class in which the parameters
   * are to be returned
   * 
   * @return the algorithm parameter spec
   * @throws InvalidAlgorithmParameterException if this algorithm identifier
   * has no parameters, or the algorithm parameters associated with this
   * algorithm identifer cannot be converted to the requested spec
   */
  public AlgorithmParameterSpec getParametersAsAlgorithmParameterSpec
    (Class clazz) throws
    InvalidAlgorithmParameterException {
    AlgorithmParameters params = getParametersAsAlgorithmParameters();
    try {
      // Thrown inside the try, so it is wrapped like every other failure, with the generic message
      // and this exception as the cause.
      if(params == null) throw new InvalidAlgorithmParameterException
        ("Algorithm identifier does not contain algorithm parameters "
	  + "(algorithm parameters are null)");
      return params.getParameterSpec(clazz);
    } catch(Exception e) {
      throw new InvalidAlgorithmParameterException("Unable to extract algorithm parameters "
	+ "from algorithm identifier '"
	+ algorithm.getName() + "'", e);
    }
  }

  /**
   * Obtains JCA/JCE algorithm parameters from this algorithm identifier.  
   * 
   * @return the JCA/JCE compatible algorithm parameters, or null 
   * if this algorithm does not have parameters
   * @throws InvalidAlgorithmParameterException if the algorithm parameters
   * associated with this algorithm identifer cannot be converted to 
   * JCA/JCE based 'AlgorithmParameters'
   */
  public AlgorithmParameters getParametersAsAlgorithmParameters() throws
    InvalidAlgorithmParameterException {
    // Same "no parameters" rule as getAlgorithmParameterSpec, tested through the ASN.1 type.
    if(parameters == null || parameters.getAsnType().equals(ASN.NULL)) {
      return null;
    }
    try {      
      AlgorithmParameters result = null;
      try {
        // OID string first, then OID name, as in setParameters. The provider then decodes the DER
        // form of the stored parameters, and the result is a new instance on each call.
        result = SecureUtils.getAlgorithmParameters(algorithm.getID());
      } catch(NoSuchAlgorithmException ex) {        
        result = SecureUtils.getAlgorithmParameters(algorithm.getName());
      }
      result.init(DerCoder.encode(parameters));
      return result;
    } catch(Exception e) {
      throw new InvalidAlgorithmParameterException("Unable to extract algorithm parameters "
	+ "from algorithm identifier '"
	+ algorithm.getName() + "'", e);
    }
  }

  /** Symmetric key sizes in bits, filled in by the CipherAlgs class. */
  private static Map keySizes;

  /**
   * Obtains 'this' symmetric key size.
   * @return the number of bits in a symmetric key
   * @throws GeneralSecurityException if the algorithm identifer does not represent
   * a supported symmetric algorithm, or some other error occured extracting
   * the key size from the algorithm identifier.
   */
  public int getSymmetricKeySize() throws GeneralSecurityException {
    // Fixed-size ciphers come from the table filled by CipherAlgs. Values are in bits, for example
    // 192 for both DESede OIDs and 64 for single DES.
    Integer size = (Integer)keySizes.get(algorithm);
    if(size != null) return size.intValue();    
    try {	
      // CAST3 and CAST-128 keys vary in length, so the size is read from this identifier's
      // parameters; without parameters that conversion fails.
      if(CipherAlgs.cast3CBC.equalOIDs(this)) {
        return ((Cast3ParameterSpec) getParametersAsAlgorithmParameterSpec
	  (Cast3ParameterSpec.class)).getKeyLength();
      } else if(CipherAlgs.cast5CBC.equalOIDs(this)) {
        return ((CAST128ParameterSpec) getParametersAsAlgorithmParameterSpec
	  (CAST128ParameterSpec.class)).getKeyLength();      
      } else {
	// Thrown inside the try, so callers see it as the cause of the generic exception below, not
	// directly.
	throw new GeneralSecurityException("This algorithm identifier "
	  +"does not represent a supported symmetric identifier; found: '"
	  +toMessageString()+", "
	  +"supported: ['"
	  + CipherAlgs.id_aes128_ECB.toMessageString() + "', "
	  + CipherAlgs.id_aes128_CBC.toMessageString() + "', "
	  + CipherAlgs.id_aes128_OFB.toMessageString() + "', "
	  + CipherAlgs.id_aes128_CFB.toMessageString() + "', "
          + CipherAlgs.id_aes128_wrap.toMessageString() + "', "
	  + CipherAlgs.id_aes192_ECB.toMessageString() + "', "
	  + CipherAlgs.id_aes192_CBC.toMessageString() + "', "
	  + CipherAlgs.id_aes192_OFB.toMessageString() + "', "
	  + CipherAlgs.id_aes192_CFB.toMessageString() + "', "
          + CipherAlgs.id_aes192_wrap.toMessageString() + "', "
	  + CipherAlgs.id_aes256_ECB.toMessageString() + "', "
	  + CipherAlgs.id_aes256_CBC.toMessageString() + "', "
	  + CipherAlgs.id_aes256_OFB.toMessageString() + "', "
	  + CipherAlgs.id_aes256_CFB.toMessageString() + "', "
          + CipherAlgs.id_aes256_wrap.toMessageString() + "', "
	  + CipherAlgs.cast3CBC.toMessageString() + "', "
	  + CipherAlgs.cast5CBC.toMessageString() + "', "
	  + CipherAlgs.desECB.toMessageString() + "', "
	  + CipherAlgs.desCBC.toMessageString() + "', "
	  + CipherAlgs.desOFB.toMessageString() + "', "
	  + CipherAlgs.desEDE.toMessageString() + "', "
	  + CipherAlgs.des_EDE3_CBC.toMessageString() + "', "
	  + CipherAlgs.ideaECB.toMessageString() + "', "
	  + CipherAlgs.ideaCBC.toMessageString() + "', "
	  + CipherAlgs.ideaOFB.toMessageString() + "', "
	  + CipherAlgs.ideaCFB.toMessageString() + "']");
      }          
    } catch(Exception ex) {
      // Every failure ends here: an OID outside the table and outside CAST, or missing or
      // malformed CAST parameters.
      throw new GeneralSecurityException("Unable to extract the symmetric key "
        + "size from the '" + toMessageString() + "' symmetric algorithm "
	+ "identifier", ex);
    }
  }

  /**
   * Nested class to hold symmetric cipher algorithm identifers.
   */
  public static final class CipherAlgs {
    public static final AlgorithmID id_aes128_ECB = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_ECB, "AES/ECB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes128_CBC = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes128_OFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_OFB, "AES/OFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes128_CFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_CFB, "AES/CFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes128_wrap = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_wrap, "AesKeyWrap", "AES");
    public static final AlgorithmID id_aes128_GCM = new AlgorithmID
      (ObjectID.Algorithms.id_aes128_GCM, "AES/GCM/NoPadding", "AES");
    public static final AlgorithmID id_aes192_ECB = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_ECB, "AES/ECB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes192_CBC = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes192_OFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_OFB, "AES/OFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes192_CFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_CFB, "AES/CFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes192_wrap = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_wrap, "AesKeyWrap", "AES");
    public static final AlgorithmID id_aes192_GCM = new AlgorithmID
      (ObjectID.Algorithms.id_aes192_GCM, "AES/GCM/NoPadding", "AES");
    public static final AlgorithmID id_aes256_ECB = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_ECB, "AES/ECB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes256_CBC = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes256_OFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_OFB, "AES/OFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes256_CFB = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_CFB, "AES/CFB/PKCS5Padding", "AES");
    public static final AlgorithmID id_aes256_wrap = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_wrap, "AesKeyWrap", "AES");
    public static final AlgorithmID id_aes256_GCM = new AlgorithmID
      (ObjectID.Algorithms.id_aes256_GCM, "AES/GCM/NoPadding", "AES");
    public static final AlgorithmID cast3CBC = new AlgorithmID
      (ObjectID.Algorithms.cast3CBC, "CAST3/CBC/PKCS5Padding", "CAST3");
    public static final AlgorithmID cast5CBC = new AlgorithmID
      (ObjectID.Algorithms.cast5CBC, "CAST128/CBC/PKCS5Padding", "CAST128");
    public static final AlgorithmID desECB = new AlgorithmID
      (ObjectID.Algorithms.desECB, "DES/ECB/PKCS5Padding", "DES");
    public static final AlgorithmID desCBC = new AlgorithmID
      (ObjectID.Algorithms.desCBC, "DES/CBC/PKCS5Padding", "DES");
    public static final AlgorithmID desOFB = new AlgorithmID
      (ObjectID.Algorithms.desOFB, "DES/OFB/PKCS5Padding", "DES");
    public static final AlgorithmID desCFB = new AlgorithmID
      (ObjectID.Algorithms.desCFB, "DES/CFB/PKCS5Padding", "DES");
    public static final AlgorithmID desEDE = new AlgorithmID
      (ObjectID.Algorithms.desEDE, "DESede/ECB/PKCS5Padding", "DESede");
    public static final AlgorithmID des_EDE3_CBC = new AlgorithmID
      (ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding", "DESede");
    public static final AlgorithmID ideaECB = new AlgorithmID
      (ObjectID.Algorithms.ideaECB, "IDEA/ECB/PKCS5Padding", "IDEA");
    public static final AlgorithmID ideaCBC = new AlgorithmID
      (ObjectID.Algorithms.ideaCBC, "IDEA/CBC/PKCS5Padding", "IDEA");
    public static final AlgorithmID ideaOFB = new AlgorithmID
      (ObjectID.Algorithms.ideaOFB, "IDEA/OFB/PKCS5Padding", "IDEA");
    public static final AlgorithmID ideaCFB = new AlgorithmID
      (ObjectID.Algorithms.ideaCFB, "IDEA/CFB/PKCS5Padding", "IDEA");
    public static final AlgorithmID rc2CBC = new AlgorithmID
      (ObjectID.Algorithms.rc2CBC, "RC2/CBC/PKCS5Padding", "RC2");
    public static final AlgorithmID rc4 = new AlgorithmID
      (ObjectID.Algorithms.rc4, "RC4/ECB/NoPadding", "RC4");
    public static final AlgorithmID id_ea_rsa = new AlgorithmID
      (ObjectID.Algorithms.id_ea_rsa, "RSA", "RSA");
    public static final AlgorithmID rsaEncryption = new AlgorithmID
      (ObjectID.Algorithms.rsaEncryption, "RSA", "RSA");
    
    static {
      //AES
      paramSpecClassNames.put(id_aes128_CBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes128_CFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes128_OFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes192_CBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes192_CFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes192_OFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes256_CBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes256_CFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(id_aes256_OFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      //CAST-128
      paramSpecClassNames.put(cast5CBC.getAlgorithm().getID() + "-1",
        "com.solrator.toolkit.security.spec.IvParameterSpec");
      // Index 2 is tried only when the encoding does not decode as a bare IV. Indices for each OID
      // must start at 1 and stay contiguous.
      paramSpecClassNames.put(cast5CBC.getAlgorithm().getID() + "-2",
	"iaik.security.cipher.CAST128ParameterSpec");
      //DES
      paramSpecClassNames.put(desCBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(desCFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(desOFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      //IDEA
      paramSpecClassNames.put(ideaCBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      // For the IDEA modes, IV-only encodings are tried first and full IDEA parameters second.
      paramSpecClassNames.put(ideaCBC.getAlgorithm().getID() + "-2",
	"com.solrator.toolkit.security.spec.IDEAParameterSpec");
      paramSpecClassNames.put(ideaCFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(ideaCFB.getAlgorithm().getID() + "-2",
	"com.solrator.toolkit.security.spec.IDEAParameterSpec");
      paramSpecClassNames.put(ideaOFB.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      paramSpecClassNames.put(ideaOFB.getAlgorithm().getID() + "-2",
	"com.solrator.toolkit.security.spec.IDEAParameterSpec");
      //RC2
      paramSpecClassNames.put(rc2CBC.getAlgorithm().getID() + "-1",
        "com.solrator.toolkit.security.spec.IvParameterSpec");
      // For RC2, a plain IV is tried first. The RC2 spec is tried second and is converted to the
      // JCE type when it matches.
      paramSpecClassNames.put(rc2CBC.getAlgorithm().getID() + "-2",
	"com.solrator.toolkit.security.spec.RC2ParameterSpec");
      //DESede
      paramSpecClassNames.put(desEDE.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");
      //3-key DESede
      paramSpecClassNames.put(des_EDE3_CBC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.IvParameterSpec");

      //keysizes
      keySizes = new HashMap(40);
      // Values are autoboxed to Integer, which getSymmetricKeySize casts them back to. rc2CBC, rc4
      // and the RSA entries are not listed, so their size lookup fails.
      keySizes.put(id_aes128_ECB.algorithm, 128);
      keySizes.put(id_aes128_CBC.algorithm, 128);
      keySizes.put(id_aes128_OFB.algorithm, 128);
      keySizes.put(id_aes128_CFB.algorithm, 128);
      keySizes.put(id_aes128_wrap.algorithm, 128);
      keySizes.put(id_aes128_GCM.algorithm, 128);
      keySizes.put(id_aes192_ECB.algorithm, 192);
      keySizes.put(id_aes192_CBC.algorithm, 192);
      keySizes.put(id_aes192_OFB.algorithm, 192);
      keySizes.put(id_aes192_CFB.algorithm, 192);
      keySizes.put(id_aes192_wrap.algorithm, 192);
      keySizes.put(id_aes192_GCM.algorithm, 192);
      keySizes.put(id_aes256_ECB.algorithm, 256);
      keySizes.put(id_aes256_CBC.algorithm, 256);
      keySizes.put(id_aes256_OFB.algorithm, 256);
      keySizes.put(id_aes256_CFB.algorithm, 256);
      keySizes.put(id_aes256_wrap.algorithm, 256);
      keySizes.put(id_aes256_GCM.algorithm, 256);
      keySizes.put(desECB.algorithm, 64);
      keySizes.put(desCBC.algorithm, 64);
      keySizes.put(desOFB.algorithm, 64);
      keySizes.put(desCFB.algorithm, 64);
      keySizes.put(desEDE.algorithm, 192);
      keySizes.put(des_EDE3_CBC.algorithm, 192);
      keySizes.put(ideaECB.algorithm, 128); 
      keySizes.put(ideaCBC.algorithm, 128);
      keySizes.put(ideaOFB.algorithm, 128);
      keySizes.put(ideaCFB.algorithm, 128);
    }     

    private CipherAlgs() { }
  }

  /**
   * Nested class to hold Mac algorithm identifers.
   */
  public static final class MacAlgs {

    public static final AlgorithmID cast5MAC = new AlgorithmID
      (ObjectID.Algorithms.cast5MAC, "CAST128Mac", "CAST128");
    public static final AlgorithmID desEDEMAC = new AlgorithmID
      (ObjectID.Algorithms.desEDEMAC,"DESedeMac", "DESede");
    public static final AlgorithmID desMAC = new AlgorithmID
      (ObjectID.Algorithms.desMAC, "DESMac", "DES");
    public static final AlgorithmID id_hmacWithMD5 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithMD5, "HmacMD5", "HmacMD5");
    public static final AlgorithmID id_hmacWithSHA1 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithSHA1, "HmacSHA1", "HmacSHA1");
    /**
     * Same JCA names as id_hmacWithSHA1 under a different OID. Names are registered per OID, so
     * both resolve to HmacSHA1.
     */
    public static final AlgorithmID dod_hmacWithSHA1 = new AlgorithmID
      (ObjectID.Algorithms.dod_hmacWithSHA1, "HmacSHA1", "HmacSHA1");
    public static final AlgorithmID id_hmacWithSHA224 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithSHA224, "HmacSHA224", "HmacSHA224");
    public static final AlgorithmID id_hmacWithSHA256 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithSHA256, "HmacSHA256", "HmacSHA256");
    public static final AlgorithmID id_hmacWithSHA384 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithSHA384, "HmacSHA384", "HmacSHA384");
    public static final AlgorithmID id_hmacWithSHA512 = new AlgorithmID
      (ObjectID.Algorithms.id_hmacWithSHA512, "HmacSHA512", "HmacSHA512");

    static {
      paramSpecClassNames.put(cast5MAC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.MacParameterSpec");
      // The MAC parameter spec is tried first and the CAST-128 MAC spec second.
      paramSpecClassNames.put(cast5MAC.getAlgorithm().getID() + "-2",
	"com.solrator.toolkit.security.spec.CAST128MacParameterSpec");
      paramSpecClassNames.put(desMAC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.MacParameterSpec");
      paramSpecClassNames.put(desEDEMAC.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.spec.MacParameterSpec");
    }
    
    private MacAlgs () { }
  }

  /**
   * Nested class to hold message digest algorithm identifers.
   */
  public static final class MessageDigestAlgs {

    /**
     * Digests register no key name, so getJCAKeyName falls back to the algorithm name.
     */
    public static final AlgorithmID md2 = new AlgorithmID
      (ObjectID.Algorithms.md2, "MD2", null);
    public static final AlgorithmID md5 = new AlgorithmID
      (ObjectID.Algorithms.md5, "MD5", null);
    /**
     * sha and id_sha1 are separate OIDs that both map to "SHA-1". Their identifiers do not compare
     * equal, though both have a 20-byte digest.
     */
    public static final AlgorithmID sha = new AlgorithmID
      (ObjectID.Algorithms.sha, "SHA-1", null);
    public static final AlgorithmID id_sha1 = new AlgorithmID
      (ObjectID.Algorithms.id_sha1, "SHA-1", null);
    public static final AlgorithmID id_sha224 = new AlgorithmID
      (ObjectID.Algorithms.id_sha224, "SHA-224", null);
    public static final AlgorithmID id_sha256 = new AlgorithmID
      (ObjectID.Algorithms.id_sha256, "SHA-256", null);
    public static final AlgorithmID id_sha384 = new AlgorithmID
      (ObjectID.Algorithms.id_sha384, "SHA-384", null);
    public static final AlgorithmID id_sha512 = new AlgorithmID
      (ObjectID.Algorithms.id_sha512, "SHA-512", null);
    public static final AlgorithmID ripeMd160 = new AlgorithmID
      (ObjectID.Algorithms.ripeMd160, "RIPEMD-160", null);
    public static final AlgorithmID id_sha3_224 = new AlgorithmID
      (new ObjectID("2.16.840.1.101.3.4.2.7", "SHA3-224"), "SHA3-224", null);
    public static final AlgorithmID id_sha3_256 = new AlgorithmID
      (new ObjectID("2.16.840.1.101.3.4.2.8", "SHA3-256"), "SHA3-256", null);
    public static final AlgorithmID id_sha3_384 = new AlgorithmID
      (new ObjectID("2.16.840.1.101.3.4.2.9", "SHA3-384"), "SHA3-384", null);
    public static final AlgorithmID id_sha3_512 = new AlgorithmID
      (new ObjectID("2.16.840.1.101.3.4.2.10", "SHA3-512"), "SHA3-512", null);
    
    private MessageDigestAlgs() { }

    private static Map digestLengths;
    static {
      digestLengths = new HashMap();
      // Lengths are in bytes. For example, SHA-256 gives 32 bytes, which is 256 bits.
      digestLengths.put(md2.getAlgorithm(),16);
      digestLengths.put(md5.getAlgorithm(), 16);
      digestLengths.put(sha.getAlgorithm(), 20);
      digestLengths.put(ripeMd160.getAlgorithm(), 20);
      digestLengths.put(id_sha1.getAlgorithm(), 20);
      digestLengths.put(id_sha224.getAlgorithm(), 28);
      digestLengths.put(id_sha256.getAlgorithm(), 32);
      digestLengths.put(id_sha384.getAlgorithm(), 48);
      digestLengths.put(id_sha512.getAlgorithm(), 64);
      digestLengths.put(id_sha3_224.getAlgorithm(), 28);
      digestLengths.put(id_sha3_256.getAlgorithm(), 32);
      digestLengths.put(id_sha3_384.getAlgorithm(), 48);
      digestLengths.put(id_sha3_512.getAlgorithm(), 64);
    }

    /**
     * Obtains the length of the output created by the given hash algorithm (i.e., 
     * the length of the data that will be produced as the hash result).
     * 
     * @param hashAlg the hash algorithm for which the digest length is to be
     * obtained
     * @return the digest length in bytes
     * @throws NoSuchAlgorithmException if the algorithm is null or does not
     * represent one of the message digest algorithms held by this class
     */
    public static int getDigestLength(AlgorithmID hashAlg) throws
      NoSuchAlgorithmException {
      Integer size=null;
      // A null argument is reported through the same NoSuchAlgorithmException as an unknown OID.
      if(hashAlg != null) 
	size = (Integer)digestLengths.get(hashAlg.getAlgorithm());
      if(size != null) 
	return size.intValue();
      throw new NoSuchAlgorithmException("'" +  
	(hashAlg == null ? "null" : hashAlg.toMessageString()) 
	+ "' does correspond to a known digest algorithm");
    }    
  }

  /**
   * Nested class to hold Signature algorithm identifers.
   */
  public static final class SignatureAlgs {
    /**
     * OIDs without a hash map to "RawDSA" and those with SHA map to "DSA"; all share the DSA key
     * name.
     */
    public static final AlgorithmID dsa = new AlgorithmID(ObjectID.Algorithms.dsa,
      "RawDSA", "DSA");
    public static final AlgorithmID dsaWithSHA = new AlgorithmID
      (ObjectID.Algorithms.dsaWithSHA, "DSA", "DSA");
    public static final AlgorithmID dsaCommon = new AlgorithmID
      (ObjectID.Algorithms.dsaCommon, "RawDSA", "DSA");
    public static final AlgorithmID dsaCommonWithSHA = new AlgorithmID
      (ObjectID.Algorithms.dsaCommonWithSHA, "DSA", "DSA");
    public static final AlgorithmID dsaWithSHA1 = new AlgorithmID
      (ObjectID.Algorithms.dsaWithSHA1, "DSA", "DSA");
    public static final AlgorithmID dsaCommonWithSHA1 = new AlgorithmID
      (ObjectID.Algorithms.dsaCommonWithSHA1, "DSA", "DSA");    
    public static final AlgorithmID id_dsa = new AlgorithmID
      (ObjectID.Algorithms.id_dsa, "RawDSA", "DSA");
    public static final AlgorithmID id_dsa_with_sha1 = new AlgorithmID
      (ObjectID.Algorithms.id_dsa_with_sha1, "DSA", "DSA");
    public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID
      (ObjectID.Algorithms.ecdsaWithSHA1, "SHA1withECDSA", "EC");
    public static final AlgorithmID ecdsa_with_Recommended = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Recommended,"RECOMMENDEDwithECDSA",
       "EC");
    public static final AlgorithmID ecdsa_with_Specified = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Specified,"SPECIFIEDwithECDSA","EC");
    public static final AlgorithmID ecdsa_with_Sha224 = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Sha224,"SHA224withECDSA","EC");
    public static final AlgorithmID ecdsa_with_Sha256 = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Sha256,"SHA256withECDSA","EC");
    public static final AlgorithmID ecdsa_with_Sha384 = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Sha384,"SHA384withECDSA","EC");
    public static final AlgorithmID ecdsa_with_Sha512 = new AlgorithmID
      (ObjectID.Algorithms.ecdsa_with_Sha512,"SHA512withECDSA","EC");
    /**
     * No algorithm name is registered, so getJCAAlgName returns the OID's name while getJCAKeyName
     * still gives "RSA".
     */
    public static final AlgorithmID rsaSignature = new AlgorithmID
      (ObjectID.Algorithms.rsaSignature, null, "RSA");
    public static final AlgorithmID md2WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.md2WithRSAEncryption,"MD2withRSA", "RSA");
    public static final AlgorithmID md2WithRSASignature = new AlgorithmID
      (ObjectID.Algorithms.md2WithRSASignature,"MD2withRSA", "RSA");
    public static final AlgorithmID md5WithRSA = new AlgorithmID
      (ObjectID.Algorithms.md5WithRSA, "MD5withRSA", "RSA");
    public static final AlgorithmID md5WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.md5WithRSAEncryption,"MD5withRSA", "RSA");
    public static final AlgorithmID md5WithRSASignature = new AlgorithmID
      (ObjectID.Algorithms.md5WithRSASignature,"MD5withRSA", "RSA");
    public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.sha1WithRSAEncryption,"SHA1withRSA", "RSA");
    public static final AlgorithmID shaWithRSASignature = new AlgorithmID
      (ObjectID.Algorithms.shaWithRSASignature,"SHA1withRSA", "RSA");
    public static final AlgorithmID sha1WithRSASignature = new AlgorithmID
      (ObjectID.Algorithms.sha1WithRSASignature,"SHA1withRSA", "RSA");
    public static final AlgorithmID sha224WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.sha224WithRSAEncryption,"SHA224withRSA", "RSA");
    public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.sha256WithRSAEncryption,"SHA256withRSA", "RSA");
    public static final AlgorithmID sha384WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.sha384WithRSAEncryption,"SHA384withRSA", "RSA");
    public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID
      (ObjectID.Algorithms.sha512WithRSAEncryption,"SHA512withRSA", "RSA");

    /**
     * Its parameters are decoded through the RsaPssParameterSpec registered below, and
     * initSignatureSign has special handling for this algorithm name.
     */
    public static final AlgorithmID id_RSASAA_PSS = new AlgorithmID
      (ObjectID.Algorithms.id_rsassa_pss, "RSA-PSS", "RSA");
    
    static {
      // RSA PSS
      paramSpecClassNames.put(id_RSASAA_PSS.getAlgorithm().getID() + "-1",
	"com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec");
      // ECDSA
      paramSpecClassNames.put(ecdsa_with_Specified.getAlgorithm().getID() + 
	"-1", "com.solrator.toolkit.security.crypto.ec."
	+ "EcdsaWithSpecifiedParameterSpec");
    }

    private SignatureAlgs() { }
  }
}
