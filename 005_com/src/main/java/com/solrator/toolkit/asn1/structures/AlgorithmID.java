package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Hashtable;

import javax.crypto.NoSuchPaddingException;

/**
 * Encapsulates an ASN.1 AlgorithmIdentifier.
 * 
 */
public class AlgorithmID implements ASN1Type, Cloneable {
	/** Maps algorithm ObjectIDs to JCA algorithm names. */
	private static Hashtable jcaAlgNames = new Hashtable(120);
	/** Maps algorithm ObjectIDs to JCA key names. */
	private static Hashtable jcaKeyNames = new Hashtable(100);
	/**
	 * Maps an algorithm OID plus index ("oid-n") to a parameter spec class
	 * name (String).
	 */
	static Hashtable paramSpecNames = new Hashtable(60);
	/** The ObjectID identifying the algorithm. */
	private ObjectID algorithm;
	/**
	 * Parameters associated with the algorithm, or null if there are none.
	 */
	private ASN1Object parameters;
	/**
	 * If true, this object can be modified, otherwise it is a constant and
	 * cannot.
	 */
	private boolean modifiable;
	/** Cached reference to the ASN1Type class */
	static Class asn1TypeClass;
	/** Cached reference to the AlgorithmParameterSpec class */
	static Class algorithmParameterSpecClass;

	static {
		/*
		 * Forces the nested constant classes to initialise, so that their JCA
		 * names and parameter specs are registered.
		 */
		AlgorithmID cast5CBC = com.solrator.toolkit.asn1.structures.AlgorithmID.CipherAlgs.cast5CBC;
		// Reading one constant from each nested class runs that class's static initializer, which
		// builds its constants and fills the name and parameter-spec tables. Without these reads,
		// an AlgorithmID decoded from data would get no JCA name or parameter spec until other
		// code touched the nested class.
		AlgorithmID cast5MAC = com.solrator.toolkit.asn1.structures.AlgorithmID.MacAlgs.cast5MAC;
		AlgorithmID id_sha1 = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1;
		AlgorithmID dsa = com.solrator.toolkit.asn1.structures.AlgorithmID.SignatureAlgs.dsa;
	}

	/**
	 * Instantiates an AlgorithmID with the specified algorithm ID.
	 * 
	 * @param algorithm
	 *            The algorithm ID, which cannot be null.
	 */
	public AlgorithmID(ObjectID algorithm) {
		modifiable = true;
		setAlgorithm(algorithm);
	}

	/**
	 * Instantiates an AlgorithmID with the specified algorithm ID, and
	 * JCA/JCE algorithm and key names.
	 * 
	 * @param algorithm
	 *            The algorithm ID, which cannot be null.
	 * @param jcaAlgName
	 *            The JCA/JCE algorithm name corresponding to the algorithm ID,
	 *            or null or "" if there is no such algorithm.
	 * @param jcaKeyName
	 *            The JCA/JCE key name corresponding to the algorithm ID, or
	 *            null or "" if there is no such algorithm.
	 */
	AlgorithmID(ObjectID algorithm, String jcaAlgName, String jcaKeyName) {
		// setAlgorithm must run first because registerJCANames keys both tables by the algorithm
		// field. The names are shared by every AlgorithmID with an equal OID. The false return for
		// an OID that already has names is ignored, so the first constant built for an OID keeps
		// its names.
		setAlgorithm(algorithm);
		registerJCANames(jcaAlgName, jcaKeyName);
		// From here on, setParameters and decode refuse this instance, so a constant's parameters
		// stay null. clone() or the copy constructor gives a modifiable instance.
		modifiable = false;
	}

	/**
	 * Instantiates an AlgarithmID from an ASN.1 object defining an
	 * AlgorithmIdentifier as follows:
	 * 
	 * <pre>
	 * AlgorithmIdentifier ::= SEQUENCE {
	 *   algorithm    OBJECT IDENTIFIER,
	 *   parameters   ANY DEFINED BY algorithm OPTIONAL  }
	 * </pre>
	 * 
	 * @param obj
	 *            The ASN.1 object containing the AlgorithmIdentifier.
	 */
	public AlgorithmID(ASN1Object obj) throws CodingException {
		modifiable = true;
		decode(obj);
	}

	/**
	 * Instantiates an AlgorithmID from a template.
	 * 
	 * @param template
	 *            The template, which cannot be null.
	 * @exception IllegalArgumentException
	 *                Occurs if the template is null.
	 * @exception RuntimeException
	 *                Occurs if the AlgorithmIdentifier parameters cannot be
	 *                cloned. This is probably due to an ASN.1 encoding/decoding
	 *                error.
	 */
	public AlgorithmID(AlgorithmID template) {
		if (template == null)
			throw new IllegalArgumentException(
					"The algorithm identifier being copied cannot be null");
		try {
			// The OID is copied through its string ID, so the copy does not share the template's
			// ObjectID instance.
			algorithm = new ObjectID(template.getAlgorithm().getID());
			// The parameters are deep-copied through a DER encode/decode round trip, so changes to
			// the copy's parameter objects leave the template untouched. Null parameters stay
			// null.
			if (template.parameters != null)
				parameters = (ASN1Object) DerCoder.decode(DerCoder
						.encode(template.parameters));
		} catch (CodingException ce) {
			throw new RuntimeException(
					"Logic Error: The ASN.1 encoding/decoding of AlgorithmID is "
							+ "not working properly; please report this problem to Entrust");
		}
		// A copy is modifiable even when the template is a constant.
		modifiable = true;
	}

	/**
	 * Gets the algorithm identifier; this is never null.
	 * 
	 * @return The algorithm identifier.
	 */
	public ObjectID getAlgorithm() {
		// Returns the held instance, not a copy. For constants it is the shared
		// ObjectID.Algorithms value.
		return algorithm;
	}

	/**
	 * Gets any parameters associated with the algorithm, or null if there are
	 * none.
	 * 
	 * @return The algorithm parameters, or null if there are none.
	 */
	public ASN1Object getParameters() {
		return parameters;
	}

	/**
	 * Both constructors that take an OID go through here, so the algorithm is never null for them.
	 * The decoding constructor takes it from the SEQUENCE instead.
	 */
	private void setAlgorithm(ObjectID algorithm) {
		if (algorithm == null)
			throw new IllegalArgumentException("'algorithm' cannot be null");
		this.algorithm = algorithm;
	}

	/**
	 * Sets any parameters associated with the algorithm.
	 * 
	 * @param parameters
	 *            The algorithm parameters.
	 * @exception RuntimeException
	 *                Occurs if this algorithm identifier is not modifable
	 *                ("constants" are not modifable).
	 */
	public void setParameters(ASN1Object parameters) {
		// Null is accepted and clears the parameters, which toASN1Object then omits.
		if (!modifiable)
			throw new RuntimeException(
					"This algorithm identifier is a constant, "
							+ "and not modifable; use clone() to obtain a modifiable instance");
		this.parameters = parameters;
	}

	/**
	 * Decode the ASN.1 object containing an encoded
	 * AlgorithmIdentifier ASN.1 SEQUENCE, setting the internal parameters of
	 * this AlgorithmID object accordingly.
	 * 
	 * @param object
	 *            An ASN.1 object containing an encoded AlgorithmIdentifier
	 *            ASN.1 SEQUENCE.
	 * @exception IllegalArgumentException
	 *                Occurs if the obj is null.
	 * @exception RuntimeException
	 *                Occurs if this algorithm identifier is not modifable
	 *                ("constants" are not modifable).
	 * @exception CodingException
	 *                Occurs if the encoded data is not valid.
	 */
	public void decode(ASN1Object object) throws CodingException {
		if (!modifiable)
			throw new RuntimeException(
					"This algorithm identifier is a constant, "
							+ "and not modifable; use clone() to obtain a modifiable instance");
		if (object == null)
			throw new IllegalArgumentException("'obj' cannot be null");
		try {
			// force re-read, in case of exception
			parameters = null;
			SEQUENCE seq = null;
			try {
				// A non-SEQUENCE argument fails the cast here and is reported as a
				// CodingException, not a ClassCastException.
				seq = (SEQUENCE) object;
			} catch (Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			// Only one or two components are legal: the OID and the optional parameters.
			int numComponents = seq.countComponents();
			if (numComponents < 1)
				throw new CodingException("not enough components");
			if (numComponents > 2)
				throw new CodingException("too many components");
			try {
				algorithm = (ObjectID) seq.getComponentAt(0);
			} catch (Exception e) {
				throw new CodingException("'algorithm' must be an ObjectID");
			}
			if (numComponents == 2) {
				// The parameters are stored as decoded, so an ASN.1 NULL parameter is kept and
				// re-encoded by toASN1Object. getAlgorithmParameterSpec treats it as no
				// parameters.
				parameters = seq.getComponentAt(1);
			}
		} catch (CodingException ce) {
			// Every CodingException above is rethrown with this prefix, for example
			// "AlgorithmIdentifier decode error - too many components".
			throw new CodingException("AlgorithmIdentifier decode error - "
					+ ce.getMessage());
		}
	}

	/** Encode the algorithm ID as an ASN.1 object. */
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(algorithm);
		// Null parameters are omitted, giving a one-component SEQUENCE. An ASN.1 NULL object is
		// not null, so it is written out.
		if (parameters != null)
			seq.addComponent(parameters);
		return seq;
	}

	/**
	 * Returns the contents of this AlgorithmID as a string.
	 * 
	 * @return The AlgorithmID as a human-readable string.
	 */
	public String toString() {
		return ASN1.print(toASN1Object());
	}

	/**
	 * Returns a short string identifying the algorithm ID, FOR MESSAGE
	 * PURPOSES ONLY.
	 * 
	 * @return The algorithm name as a string for use in messages.
	 */
	public String toMessageString() {
		// Uses the ObjectID's name, not the JCA name.
		return algorithm.getName();
	}

	/**
	 * Test whether the specified AlgorithmID represents the same algorithm OID.
	 * It makes no comparison of parameters.
	 * 
	 * @param otherAlgorithmID
	 *            The other AlgorithmIdentifier to test against.
	 * @return True if both AlgorithmIDs specify the same object ID, false if
	 *         not.
	 */
	public boolean equalOIDs(AlgorithmID otherAlgorithmID) {
		if (otherAlgorithmID == null)
			return false;
		// The parameters are ignored, so two CBC IDs with different parameters compare equal here.
		return algorithm.equals(otherAlgorithmID.getAlgorithm());
	}

	/**
	 * Creates a new, modifiable AlgorithmID with the same algorithm OID as
	 * this object; the parameters are not copied.
	 */
	public Object clone() {
		// Unlike the copy constructor, this drops the parameters: a clone of an ID that carries
		// parameters has null parameters.
		return new AlgorithmID(algorithm);
	}

	/**
	 * Register JCA/JCE algorithm and key names with this algorithm id. These
	 * will be set against this ID only, and not against any other ID.
	 * 
	 * Null or empty names are not registered. Registration only succeeds if
	 * no names have been registered for this ID yet.
	 * 
	 * @param jcaAlgName
	 *            The JCA algorithm name.
	 * @param jcaKeyName
	 *            The JCA key name.
	 * @return True if the registration was successful, false if names have
	 *         already been registered for this algorithm identifier.
	 */
	public boolean registerJCANames(String jcaAlgName, String jcaKeyName) {
		// Both tables are locked in this order, and any code that takes both locks must use the
		// same order. The getters take only one lock at a time.
		synchronized (jcaAlgNames) {
			synchronized (jcaKeyNames) {
				// Registration happens once per OID across all instances. If either table already
				// has an entry for an equal OID, nothing changes.
				if (jcaAlgNames.containsKey(algorithm)
						|| jcaKeyNames.containsKey(algorithm))
					return false;
				// Null or empty names are skipped, but the call still returns true. Passing two
				// nulls registers nothing, so a later call for the same OID can still succeed.
				if (jcaAlgName != null && jcaAlgName.length() != 0)
					jcaAlgNames.put(algorithm, jcaAlgName);
				if (jcaKeyName != null && jcaKeyName.length() != 0)
					jcaKeyNames.put(algorithm, jcaKeyName);
				return true;
			}
		}
	}

	/**
	 * Get the JCA/JCE algorithm name corresponding to this algorithm
	 * specified using this algorithm ID. Returns the name if there is one,
	 * otherwise returns the object identifier name.
	 * 
	 * @return The JCA algorithm name corresponding to this algoithm ID.
	 */
	public String getJCAAlgName() {
		String jcaAlgName;
		// get the JCA alg names database
		synchronized (jcaAlgNames) {
			jcaAlgName = (String) jcaAlgNames.get(algorithm);
		}
		if (jcaAlgName == null) {
			// This fallback covers unregistered OIDs and constants built with a null name, such as
			// SignatureAlgs.rsaSignature. The JCA lookups then receive the ObjectID's own name,
			// which a provider may not recognise.
			jcaAlgName = algorithm.getName();
		}
		return jcaAlgName;
	}

	/**
	 * Get the JCA/JCE key name corresponding to this algorithm ID. Returns
	 * the name if there is one, otherwise returns the JCA algorithm name (as
	 * for getJCAAlgName ()).
	 * 
	 * @return The JCA key name corresponding to this algorithm ID.
	 */
	public String getJCAKeyName() {
		String jcaKeyName;
		// get the JCA key names database
		synchronized (jcaKeyNames) {
			jcaKeyName = (String) jcaKeyNames.get(algorithm);
		}
		if (jcaKeyName == null) {
			// Called outside the key-table lock, so the two locks are never held together here.
			// For MacAlgs.id_hmacWithSHA1, whose key name is null, this returns "HMAC/SHA".
			jcaKeyName = getJCAAlgName();
		}
		return jcaKeyName;
	}

	/**
	 * Get the JCA/JCE algorithm instance corresponding to this algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public javax.crypto.Cipher getCipherInstance()
			throws NoSuchAlgorithmException {
		// NoSuchPaddingException is folded into NoSuchAlgorithmException, so callers handle only
		// one exception type.
		String jca = getJCAAlgName();
		try {
			return com.solrator.toolkit.util.SecureUtils.getCipher(jca);
		} catch (NoSuchPaddingException pe) {
			throw new NoSuchAlgorithmException("An instance of the '" + jca
					+ "' cipher algorithm could not be obtained from any "
					+ "the installed JCA/JCE cryptographic service providers: "
					+ pe.toString());
		}
	}

	/**
	 * Get the JCA/JCE key agreement instance corresponding to this algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public javax.crypto.KeyAgreement getKeyAgreementInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getKeyAgreement(getJCAAlgName());
	}

	/**
	 * Get the JCA/JCE key factory instance corresponding to this algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public java.security.KeyFactory getKeyFactoryInstance()
			throws NoSuchAlgorithmException {
		// The key-related factories use the key name. So CipherAlgs.desCBC asks for "DES" here,
		// while getCipherInstance asks for "DES/CBC/PKCS5Padding".
		return com.solrator.toolkit.util.SecureUtils
				.getKeyFactory(getJCAKeyName());
	}

	/**
	 * Get the JCA/JCE key generator instance corresponding to this
	 * algorithm ID.
	 * 
	 * @exception NoSuchAlgorithmException
	 *                Occurs if this algorithm ID does not correspond to a known
	 *                JCA/JCE algorithm instance, or if
	 *                registerJCANames() has not been called
	 *                to register the JCA algoritm name for this algorithm ID.
	 */
	public javax.crypto.KeyGenerator getKeyGeneratorInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getKeyGenerator(getJCAKeyName());
	}

	/**
	 * Get the JCA/JCE key pair generator instance coresponding to this
	 * algorithm ID.
	 * 
	 * @exception NoSuchAlgorithmException
	 *                Occurs if this algorithm ID does not correspond to a known
	 *                JCA/JCE algorithm instance, or if
	 *                registerJCANames() has not been called
	 *                to register the JCA algoritm name for this algorithm ID.
	 */
	public java.security.KeyPairGenerator getKeyPairGeneratorInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getKeyPairGenerator(getJCAKeyName());
	}

	/**
	 * Get the JCA/JCE MAC coresponding to the algorithm ID.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public javax.crypto.Mac getMacInstance() throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils.getMac(getJCAAlgName());
	}

	/**
	 * Get the JCA/JCE message digest instance coresponding to the algorithm
	 * ID.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public java.security.MessageDigest getMessageDigestInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getMessageDigest(getJCAAlgName());
	}

	public java.security.MessageDigest getEntrustMessageDigestInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getEntrustMessageDigest(getJCAAlgName());
	}

	/**
	 * Get a JCA/JCE SecretKeyFactory instance for the algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public javax.crypto.SecretKeyFactory getSecretKeyFactoryInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getSecretKeyFactory(getJCAKeyName());
	}

	/**
	 * Get a JCA/JCE Signature instance for the algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public java.security.Signature getSignatureInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getSignature(getJCAAlgName());
	}

	public java.security.Signature getEntrustSignatureInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getEntrustSignature(getJCAAlgName());
	}

	/**
	 * Get a JCA/JCE SecureRandom instance for the algorithm.
	 * 
	 * @exception NoSuchAlgorithmException Occurs if this algorithm ID does not correspond
	 *            to a known JCA/JCE algorithm instance, or if registerJCANames()
	 *            has not been called to register the JCA algoritm name for
	 *            this algorithm ID.
	 */
	public java.security.SecureRandom getSecureRandomInstance()
			throws NoSuchAlgorithmException {
		return com.solrator.toolkit.util.SecureUtils
				.getSecureRandom(getJCAAlgName());
	}

	/**
	 * Registers an AlgorithmParameterSpec class against this algorithm.
	 * 
	 * Parameter specs are registered in order, and
	 * getAlgorithmParameterSpec() searches through them, taking the first one
	 * which matches the parameters.
	 * 
	 * @param paramSpecClass
	 *            A class which implements the AlgorithmParamterSpec interface,
	 *            and the ASN1Type interface, and which can be instantiated
	 *            using Class.newInstance().
	 * @return True if the spec is registered, false if the class is null.
	 * @exception IllegalArgumentException
	 *                Occurs if the class does not implement the ASN1Type or
	 *                AlgorithmParameterSpec interface, or can not be
	 *                instantiated using Class.newInstance ().
	 */
	public boolean registerParameterSpec(Class paramSpecClass) {
		// check parameters
		if (paramSpecClass == null)
			return false;
		// check class hierarchy - we must implement ASN1Type
		if (asn1TypeClass == null) {
			// The Class objects are looked up on the first call and cached in static fields.
			asn1TypeClass = classForName("iaik.asn1.ASN1Type");
		}
		if (!asn1TypeClass.isAssignableFrom(paramSpecClass))
			throw new IllegalArgumentException("'paramSpecClass' must "
					+ "implement the ASN1Type interface");
		// check class hierarchy - we must implement AlgorithmParameterSpec
		if (algorithmParameterSpecClass == null) {
			algorithmParameterSpecClass = classForName("java.security.spec.AlgorithmParameterSpec");
		}
		if (!algorithmParameterSpecClass.isAssignableFrom(paramSpecClass))
			throw new IllegalArgumentException("'paramSpecClass' must "
					+ "implement the AlgorithmParameterSpec interface");
		// we must be able to instantiate ourselves
		try {
			// This is a trial instantiation only. The instance is discarded, but its no-argument
			// constructor does run. Entries that the nested classes put directly into
			// paramSpecNames skip all three checks.
			paramSpecClass.newInstance();
		} catch (Exception ex) {
			throw new IllegalArgumentException("'paramSpecClass' must "
					+ "be able to be instantiatied using Class.newInstance()");
		}
		// register the spec
		String paramSpecName = paramSpecClass.getName();
		int i;
		// Specs for an OID live under the keys "oid-1", "oid-2" and so on, in registration order.
		// The loop takes the first free slot, and returns true without adding anything if the
		// class already sits in an earlier slot. For example, cast5CBC already fills "-1" and
		// "-2", so a new class goes to "-3".
		synchronized (paramSpecNames) {
			// The key is the OID string, not this instance, so a registration applies to every
			// AlgorithmID with this OID, constants included. The modifiable flag does not block
			// it.
			String algorithmOID = algorithm.getID();
			i = 1;
			while (true) {
				// Slots must stay contiguous from 1, because getAlgorithmParameterSpec stops at
				// the first missing index and never tries an entry after a gap.
				String checkParamNamesName = algorithmOID + "-" + i;
				String lookupName = (String) paramSpecNames
						.get(checkParamNamesName);
				if (lookupName == null) {
					paramSpecNames.put(checkParamNamesName, paramSpecName);
					return true;
				}
				if (lookupName.equals(paramSpecName))
					return true;
				i++;
			}
		}
	}

	/**
	 * Gets an implementation of the AlgorithmParameterSpec interface & ASN1Type
	 * interface for this algorithm id, by searching through the registered
	 * parameter specs and returning the first which fully decodes the
	 * parameters.
	 * 
	 * @return The parameter spec, or null if there are no parameters or the
	 *         parameters are an ASN.1 NULL.
	 * @exception InvalidAlgorithmParameterException Occurs if there are parameters, but
	 *            none of registered AlgorithmParamSpecs will decode the data.
	 */
	public AlgorithmParameterSpec getAlgorithmParameterSpec()
			throws InvalidAlgorithmParameterException {
		// Absent parameters and an ASN.1 NULL both return null rather than throwing.
		if (parameters == null) {
			return null;
		}
		// NULL parameters have no parameter spec
		if (parameters instanceof NULL) {
			return null;
		}
		// create and decode a parameter spec, see if you get it all
		int i = 1;
		while (true) {
			String paramSpecClassName = (String) paramSpecNames
					.get(algorithm.getID() + "-" + i);
			// Reached when no registered spec decodes the parameters, or when the OID has no specs
			// at all. For example, AES key-wrap IDs with non-NULL parameters end here.
			if (paramSpecClassName == null) {
				throw new InvalidAlgorithmParameterException("Unknown "
						+ "algorithm-parameter format: Unable to convert the "
						+ "algorithm parameters to any of the registered "
						+ "AlgorithmParameterSpecs");
			}
			// Each pass builds a fresh instance of the class in slot i and asks it to decode the
			// parameters. The first one whose decode does not throw CodingException wins, so slot
			// order matters: for rc2CBC, IvParameterSpec is tried before RC2ParameterSpec. Any
			// other exception from decode propagates instead of moving on.
			AlgorithmParameterSpec rvalSpec = null;
			try {
				// A registered class name that cannot be loaded or instantiated escapes as an
				// unchecked RuntimeException, and the remaining slots are not tried.
				rvalSpec = (AlgorithmParameterSpec) Class.forName(
						paramSpecClassName).newInstance();
			} catch (IllegalAccessException iae) {
				throw new RuntimeException("Logic error: " + iae.toString());
			} catch (InstantiationException ie) {
				throw new RuntimeException("Logic error: " + ie.toString());
			} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException("Logic error: " + cnfe.toString());
			}
			// test this spec - does it decode the parameters
			try {
				((ASN1Type) rvalSpec).decode(parameters);
				return rvalSpec;
			} catch (CodingException ce) {
				// try the next spec
			}
			i++;
		}
	}

	/**
	 * Helper method which returns the class given the fully qualified class
	 * name. If the class is not found, the exception is caught and
	 * NoClassDefFoundError is thrown.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes an Error, so callers of registerParameterSpec do not
			// have to handle a missing class.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Namespace for the MAC constants. Loading it registers their JCA names and the MAC parameter
	 * specs below.
	 */
	public static final class MacAlgs {
		private MacAlgs() {
		}

		public static final AlgorithmID desMAC = new AlgorithmID(
				ObjectID.Algorithms.desMAC, "DESMac", "DES");
		public static final AlgorithmID desEDEMAC = new AlgorithmID(
				ObjectID.Algorithms.desEDEMAC, "DESedeMac", "DESede");
		public static final AlgorithmID cast5MAC = new AlgorithmID(
				ObjectID.Algorithms.cast5MAC, "CAST128Mac", "CAST128");
		/**
		 * No key name is given, so getJCAKeyName falls back to "HMAC/MD5".
		 */
		public static final AlgorithmID id_hmacWithMD5 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithMD5, "HMAC/MD5", null);
		public static final AlgorithmID id_hmacWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.id_hmacWithSHA1, "HMAC/SHA", null);
		static {
			// Put straight into the table without registerParameterSpec's checks. For cast5MAC,
			// MacParameterSpec in slot 1 is tried before CAST128MacParameterSpec in slot 2.
			paramSpecNames.put(cast5MAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");
			paramSpecNames.put(cast5MAC.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.CAST128MacParameterSpec");
			paramSpecNames.put(desMAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");
			paramSpecNames.put(desEDEMAC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.MacParameterSpec");
		}
	}

	public static final class MessageDigestAlgs {
		private MessageDigestAlgs() {
		}

		/**
		 * Digest output lengths in bytes, keyed by ObjectID. For example, SHA-256 gives 32 bytes,
		 * which is 256 bits.
		 */
		private static HashMap digestLengths;

		/** The MD2 message digest algorithm. */
		public static final AlgorithmID md2 = new AlgorithmID(
				ObjectID.Algorithms.md2, "MD2", null);
		/** The MD5 message digest algorithm. */
		public static final AlgorithmID md5 = new AlgorithmID(
				ObjectID.Algorithms.md5, "MD5", null);
		/** The SHA-1 message digest algorithm. */
		public static final AlgorithmID sha = new AlgorithmID(
				ObjectID.Algorithms.sha, "SHA1", null);
		/** The industry standard OID for the SHA-1 message digest algorithm. */
		public static final AlgorithmID id_sha1 = new AlgorithmID(
				ObjectID.Algorithms.id_sha1, "SHA1", null);
		/** The industry standard OID for the SHA-256 message digest algorithm. */
		public static final AlgorithmID id_sha256 = new AlgorithmID(
				ObjectID.Algorithms.id_sha256, "SHA256", null);
		/** The industry standard OID for the SHA-384 message digest algorithm. */
		public static final AlgorithmID id_sha384 = new AlgorithmID(
				ObjectID.Algorithms.id_sha384, "SHA384", null);
		/** The industry standard OID for the SHA-512 message digest algorithm. */
		public static final AlgorithmID id_sha512 = new AlgorithmID(
				ObjectID.Algorithms.id_sha512, "SHA512", null);
		static {
			digestLengths = new HashMap();
			digestLengths.put(md2.getAlgorithm(), new Integer(16));
			digestLengths.put(md5.getAlgorithm(), new Integer(16));
			// sha and id_sha1 are different OIDs for the same digest, so each needs its own entry.
			// Both map to 20 bytes, which is 160 bits.
			digestLengths.put(sha.getAlgorithm(), new Integer(20));
			digestLengths.put(id_sha1.getAlgorithm(), new Integer(20));
			digestLengths.put(id_sha256.getAlgorithm(), new Integer(32));
			digestLengths.put(id_sha384.getAlgorithm(), new Integer(48));
			digestLengths.put(id_sha512.getAlgorithm(), new Integer(64));
		}

		/**
		 * A null argument and an OID missing from the table both throw NoSuchAlgorithmException.
		 * The lookup is by OID, so a decoded AlgorithmID with an equal OID finds its length.
		 */
		public static int getDigestLength(AlgorithmID AlgorithmID)
				throws NoSuchAlgorithmException {
			Integer length = null;
			if (AlgorithmID != null) {
				length = (Integer) digestLengths.get(AlgorithmID
						.getAlgorithm());
			}
			if (length != null)
				return length.intValue();
			throw new NoSuchAlgorithmException("'"
					+ (AlgorithmID == null ? "null" : AlgorithmID
							.toMessageString())
					+ "' does correspond to a known digest algorithm");
		}
	}

	 /**Constant definitions for AlgorithmID; this class is a namespace for
	 * these constants.
	 */
	public final static class CipherAlgs {
		private CipherAlgs() {
		}

		public static final AlgorithmID id_aes128_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_ECB, "AES/ECB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes128_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes128_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_OFB, "AES/OFB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes128_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_CFB, "AES/CFB/PKCS5Padding",
				"AES");
		/**
		 * No parameter spec is registered for the AES wrap OIDs, so getAlgorithmParameterSpec
		 * succeeds for them only when the parameters are absent or an ASN.1 NULL.
		 */
		public static final AlgorithmID id_aes128_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes128_wrap, "AesKeyWrap", "AES");
		public static final AlgorithmID id_aes192_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_ECB, "AES/ECB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes192_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes192_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_OFB, "AES/OFB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes192_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_CFB, "AES/CFB/PKCS5Padding",
				"AES");

		public static final AlgorithmID id_aes192_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes192_wrap, "AesKeyWrap", "AES");
		public static final AlgorithmID id_aes256_ECB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_ECB, "AES/ECB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes256_CBC = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes256_OFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_OFB, "AES/OFB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes256_CFB = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_CFB, "AES/CFB/PKCS5Padding",
				"AES");
		public static final AlgorithmID id_aes256_wrap = new AlgorithmID(
				ObjectID.Algorithms.id_aes256_wrap, "AesKeyWrap", "AES");

		/**
		 * The CAST3 cipher algorithm in the CBC mode, PKCS 5 padding.
		 */
		public static final AlgorithmID cast3CBC = new AlgorithmID(
				ObjectID.Algorithms.cast3CBC, "CAST3/CBC/PKCS5Padding", "Cast3");
		/**
		 * The CAST5 cipher algorithm in CBC mode, PKCS 5 padding.
		 */
		public static final AlgorithmID cast5CBC = new AlgorithmID(
				ObjectID.Algorithms.cast5CBC, "CAST128/CBC/PKCS5Padding",
				"CAST128");
		/** The DES cipher algorithm in the ECB mode. */
		public static final AlgorithmID desECB = new AlgorithmID(
				ObjectID.Algorithms.desECB, "DES/ECB/PKCS5Padding", "DES");
		/** The DES cipher algorithm in the CBC mode. */
		public static final AlgorithmID desCBC = new AlgorithmID(
				ObjectID.Algorithms.desCBC, "DES/CBC/PKCS5Padding", "DES");
		/** The DES cipher algorithm in the OFB mode. */
		public static final AlgorithmID desOFB = new AlgorithmID(
				ObjectID.Algorithms.desOFB, "DES/OFB/PKCS5Padding", "DES");
		/** The DES cipher algorithm in the CFB mode. */
		public static final AlgorithmID desCFB = new AlgorithmID(
				ObjectID.Algorithms.desCFB, "DES/CFB/PKCS5Padding", "DES");
		/**
		 * The DES EDE cipher algorithm, ECB, PKCS 5 padding.
		 */
		public static final AlgorithmID desEDE = new AlgorithmID(
				ObjectID.Algorithms.desEDE, "DESede/ECB/PKCS5Padding", "DESede");
		/** The DES EDE3 cipher algorithm in the CBC mode. */
		public static final AlgorithmID des_EDE3_CBC = new AlgorithmID(
				ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding",
				"DESede");
		/** The International Data Encryption Algorithm in the ECB mode. */
		public static final AlgorithmID ideaECB = new AlgorithmID(
				ObjectID.Algorithms.ideaECB, "IDEA/ECB/PKCS5Padding", "IDEA");
		/** The International Data Encryption Algorithm in CBC mode. */
		public static final AlgorithmID ideaCBC = new AlgorithmID(
				ObjectID.Algorithms.ideaCBC, "IDEA/CBC/PKCS5Padding", "IDEA");
		/** The International Data Encryption Algorithm in OFB mode. */
		public static final AlgorithmID ideaOFB = new AlgorithmID(
				ObjectID.Algorithms.ideaOFB, "IDEA/OFB/PKCS5Padding", "IDEA");
		/** The International Data Encryption Algorithm in CFB mode. */
		public static final AlgorithmID ideaCFB = new AlgorithmID(
				ObjectID.Algorithms.ideaCFB, "IDEA/CFB/PKCS5Padding", "IDEA");
		/** The RC2 cipher algorithm in the CBC mode, PKCS 5 padding. */
		public static final AlgorithmID rc2CBC = new AlgorithmID(
				ObjectID.Algorithms.rc2CBC, "RC2/CBC/PKCS5Padding", "RC2");
		/** The RC4 cipher algorithm. */
		public static final AlgorithmID rc4 = new AlgorithmID(
				ObjectID.Algorithms.rc4, "RC4/ECB/NoPadding", "RC4");
		/** The RSA algorithm under the id_ea_rsa OID. */
		public static final AlgorithmID id_ea_rsa = new AlgorithmID(
				ObjectID.Algorithms.id_ea_rsa, "RSA", "RSA");
		/** The industry standard OID for the PKCS 1 RSA algorithm. */
		public static final AlgorithmID rsaEncryption = new AlgorithmID(
				ObjectID.Algorithms.rsaEncryption, "RSA", "RSA");
		static {
			// These entries are put in directly during class initialization, bypassing
			// registerParameterSpec's checks. Each class must be loadable and have a no-argument
			// constructor, or getAlgorithmParameterSpec throws a RuntimeException. The slot
			// numbers for each OID must start at 1 with no gaps.
			paramSpecNames
					.put(id_aes128_CBC.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes128_CFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes128_ECB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes128_OFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes192_CBC.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes192_CFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes192_ECB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes192_OFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes256_CBC.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes256_CFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes256_ECB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(id_aes256_OFB.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames
					.put(cast5CBC.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.spec.IvParameterSpec");
			// This is slot 2, so it is tried only when IvParameterSpec fails to decode the CAST5
			// parameters.
			paramSpecNames.put(cast5CBC.getAlgorithm().getID() + "-2",
					"iaik.security.cipher.CAST128ParameterSpec");
			paramSpecNames.put(desCBC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(desCFB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(desECB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(desOFB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(ideaCBC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(ideaCBC.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(ideaCFB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(ideaCFB.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(ideaECB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(ideaECB.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(ideaOFB.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(ideaOFB.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.IDEAParameterSpec");
			paramSpecNames.put(rc2CBC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(rc2CBC.getAlgorithm().getID() + "-2",
					"com.solrator.toolkit.security.spec.RC2ParameterSpec");
			paramSpecNames.put(desEDE.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
			paramSpecNames.put(des_EDE3_CBC.getAlgorithm().getID() + "-1",
					"com.solrator.toolkit.security.spec.IvParameterSpec");
		}
	};


	/**
	 * Constant definitions for AlgorithmIDs; this class is a namespace for
	 * these constants.
	 */
	public final static class SignatureAlgs {
		private SignatureAlgs() {
		}

		/** The raw DSA algorithm. */
		public static final AlgorithmID dsa = new AlgorithmID(
				ObjectID.Algorithms.dsa, "RawDSA", "DSA");
		/** The DSA signature algorithm with the SHA digest. */
		public static final AlgorithmID dsaWithSHA = new AlgorithmID(
				ObjectID.Algorithms.dsaWithSHA, "DSA", "DSA");
		/** The raw DSA algorithm under the dsaCommon OID. */
		public static final AlgorithmID dsaCommon = new AlgorithmID(
				ObjectID.Algorithms.dsaCommon, "RawDSA", "DSA");
		/** The DSA signature algorithm with the SHA digest under the dsaCommon OID. */
		public static final AlgorithmID dsaCommonWithSHA = new AlgorithmID(
				ObjectID.Algorithms.dsaCommonWithSHA, "DSA", "DSA");
		/** The DSA signature algorithm with the SHA-1 digest. */
		public static final AlgorithmID dsaWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.dsaWithSHA1, "DSA", "DSA");
		/** The DSA signature algorithm with the SHA-1 digest under the dsaCommon OID. */
		public static final AlgorithmID dsaCommonWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.dsaCommonWithSHA1, "DSA", "DSA");
		/**
		 * The industry standard OID for the raw DSA algorithm.
		 * 
		 */
		public static final AlgorithmID id_dsa = new AlgorithmID(
				ObjectID.Algorithms.id_dsa, "RawDSA", "DSA");
		/**
		 * The industry standard DSA, using the SHA1 digest.
		 */
		public static final AlgorithmID id_dsa_with_sha1 = new AlgorithmID(
				ObjectID.Algorithms.id_dsa_with_sha1, "DSA", "DSA");
		/** ECDSA signatures using SHA1. */
		public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID(
				ObjectID.Algorithms.ecdsaWithSHA1, "ECDSA", "ECDSA");
		/** The generic RSA signature algorithm OID; it has no JCA algorithm name. */
		public static final AlgorithmID rsaSignature = new AlgorithmID(
				ObjectID.Algorithms.rsaSignature, null, "RSA");
		/**
		 * The industry standard OID for the RSA signature algorithm, using the
		 * MD2 digest algorithm.
		 */
		public static final AlgorithmID md2WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.md2WithRSAEncryption, "MD2/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the md2WithRSASignature OID, using
		 * the MD2 digest algorithm.
		 */
		public static final AlgorithmID md2WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.md2WithRSASignature, "MD2/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the md5WithRSA OID, using the MD5
		 * digest algorithm.
		 */
		public static final AlgorithmID md5WithRSA = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSA, "MD5/RSA", "RSA");
		/**
		 * The industry standard OID for the RSA signature algorithm, using the
		 * MD5 digest algorithm.
		 */
		public static final AlgorithmID md5WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSAEncryption, "MD5/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the md5WithRSASignature OID, using
		 * the MD5 digest algorithm.
		 */
		public static final AlgorithmID md5WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.md5WithRSASignature, "MD5/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the sha1WithRSAEncryption OID,
		 * using the SHA-1 digest algorithm.
		 */
		public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha1WithRSAEncryption, "SHA/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the shaWithRSASignature OID, using
		 * the SHA digest algorithm.
		 */
		public static final AlgorithmID shaWithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.shaWithRSASignature, "SHA/RSA", "RSA");
		/**
		 * The RSA signature algorithm under the sha1WithRSASignature OID,
		 * using the SHA-1 digest algorithm.
		 */
		public static final AlgorithmID sha1WithRSASignature = new AlgorithmID(
				ObjectID.Algorithms.sha1WithRSASignature, "SHA/RSA", "RSA");


		/**
		 * No parameter spec is registered for these three, so non-NULL parameters make
		 * getAlgorithmParameterSpec throw.
		 */
		public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha256WithRSAEncryption, "SHA256/RSA", "RSA");
		public static final AlgorithmID sha384WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha384WithRSAEncryption, "SHA384/RSA", "RSA");
		public static final AlgorithmID sha512WithRSAEncryption = new AlgorithmID(
				ObjectID.Algorithms.sha512WithRSAEncryption, "SHA512/RSA", "RSA");

		/**
		 * RSA Signatures with PSS message formatting.
		 */
		public static final AlgorithmID id_RSASAA_PSS = new AlgorithmID(
				ObjectID.Algorithms.id_rsassa_pss, "RSA-PSS", "RSA");

		static {
			// This is the only spec for the PSS OID, so its parameters decode only through
			// RsaPssParameterSpec.
			paramSpecNames
					.put(id_RSASAA_PSS.getAlgorithm().getID() + "-1",
							"com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec");
		}
	};
}
