package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Front-end DSA Signature. It picks a concrete implementation on every init, based on the key, and
 * forwards later calls to it. Update, sign, verify and parameter calls rely on a prior init having
 * set delegate.
 */
public class EntrustDSA extends Signature implements ExtendedSignature {

	/**
	 * RAW_MODE selects the raw variants, as used by the Raw subclass; IMPL_MODE selects the
	 * digesting ones.
	 */
	private final static int RAW_MODE = 0;
	private final static int IMPL_MODE = 1;

	/**
	 * Named as strings so the optional token and CAPI classes are loaded by name only when
	 * present.
	 */
	private final static String TOKEN_KEY_CLASS_NAME = "com.solrator.toolkit.credentials.TokenDSAPrivateKey";
	private final static String PKCS11_DSA_CLASS_NAME = "com.solrator.toolkit.security.provider.EntrustDSAPKCS11";
	private final static String PKCS11_RAW_DSA_CLASS_NAME = "com.solrator.toolkit.security.provider.EntrustRawDSAPKCS11";

	private final static String CAPI_DSA_KEY_CLASS_NAME = "com.solrator.toolkit.credentials.CapiDsaPrivateKey";
	private final static String CAPI_DUMMY_KEY_CLASS_NAME = "com.solrator.toolkit.credentials.CapiDummyPrivateKey";
	private final static String DSA_CAPI_CLASS_NAME =
		"com.solrator.toolkit.security.crypto.signature.DsaCapi";
	private final static String RAW_DSA_CAPI_CLASS_NAME =
		"com.solrator.toolkit.security.crypto.signature.RawDsaCapi";

	private final static String DSA_IMPL_CLASS_NAME = "com.solrator.toolkit.security.provider.EntrustDSAImpl";
	private final static String RAW_DSA_CLASS_NAME = "com.solrator.toolkit.security.provider.EntrustRawDSA";


	private int mode = IMPL_MODE;
	private EntrustDSA delegate;

	private static Class tokenKeyClass = null;
	private static Class capiKeyClass = null;
	private static Class capiDummyKeyClass = null;
	private static boolean classesLoaded = false;

        protected static byte [] RStoASN1(BigInteger[] rs) throws SignatureException {
            SecurityEngine.assertCryptoOperationsAllowed();
            // rs[0] is taken as r and rs[1] as s.
            return RStoASN1(rs[0],rs[1]);
        }

	/** Convert the r and s parts of a signature to ASN1
	 */
        protected static byte [] RStoASN1(BigInteger r, BigInteger s)
                throws SignatureException {
        	SecurityEngine.assertCryptoOperationsAllowed();
            // Encoded as SEQUENCE { INTEGER r, INTEGER s }.
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(new INTEGER(r));
            seq.addComponent(new INTEGER(s));
            try {
                return new ASN1(seq).toByteArray();
            } catch (CodingException e) {
                throw new SignatureException(
                    "Could not convert (r,s) pair to ASN.1"
                );
            }
        }

	public EntrustDSA() {
		super("SHAwithDSA");
		// The optional key classes are looked up once. A missing class leaves its field null and
		// only disables that branch in selectImpl. Both CAPI classes share one try, so if the
		// first is missing the second is not loaded.
		if (!classesLoaded) {
			try {
				tokenKeyClass =
					this.getClass().getClassLoader().loadClass(
						TOKEN_KEY_CLASS_NAME
					);
			} catch (ClassNotFoundException e) {
			}
			try {
				capiKeyClass =
					this.getClass().getClassLoader().loadClass(
						CAPI_DSA_KEY_CLASS_NAME
					);
				capiDummyKeyClass =
					this.getClass().getClassLoader().loadClass(
						CAPI_DUMMY_KEY_CLASS_NAME
					);
			} catch (ClassNotFoundException e) {
			}
		}
		classesLoaded = true;
	}

	/**
	 * Initializes this object for verification. If this method
	 * is called again with a different argument, it negates the effect
	 * of this call.
	 * Directs all work to the implementation selected for the key
	 * by selectImpl().
	 *
	 * @param key the public key of the signer.
	 * @exception InvalidKeyException if the key is invalid.
	 */
	@Override
	protected void engineInitVerify(PublicKey key)
		throws InvalidKeyException {

                // Every init builds a fresh delegate, so the state of any previous delegate is
                // dropped.
                selectImpl(key).engineInitVerify(key);
	}

	/**
	 * Initializes this object for signing. If this method is called
	 * again with a different argument, it negates the effect
	 * of this call.
	 * Determins what implementation to use based on the key type and then
	 * selects that impl.
	 *
	 * @param key the private key of the signer.
	 * @exception InvalidKeyException if the key is invalid.
	 */
	@Override
    protected void engineInitSign(java.security.PrivateKey key)
		throws InvalidKeyException {
                 selectImpl(key).engineInitSign(key);
	}

	/**
	 * Updates the data to be signed or verified, using the specified byte.
	 *
	 * @param b the byte to use for the update.
	 */
	@Override
	protected void engineUpdate(byte b)
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
                 delegate.engineUpdate(b);
	}

	/**
	 * Updates the data to be signed or verified, using the specified
	 * array of bytes, starting at the specified offset.
	 *
	 * @param b the array of bytes.
	 * @param off the offset to start from in the array of bytes.
	 * @param len the number of bytes to use, starting at the offset.
	 */
	@Override
	protected void engineUpdate(byte[] b, int off, int len)
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
                 delegate.engineUpdate(b,off,len);
	}

	/**
	 * Returns the signature bytes of all the data
	 * updated so far. The format of the signature
	 * depends on the underlying signature scheme.
	 *
	 * @return the signature bytes of the signing operation's
	 * so far.
	 */
	@Override
	protected byte[] engineSign()
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			return delegate.engineSign();
	}

	/**
	 * Verifies the passed-in signature against the data
	 * so far updated.
	 *
	 * @param sigBytes the signature bytes to be verified.
	 * @return true if the signature was verfied, false if not.
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes)
		throws SignatureException {
			SecurityEngine.assertCryptoOperationsAllowed();
			return delegate.engineVerify(sigBytes);
	}

	/**
	 * Sets the specified algorithm parameter to the specified
	 * value.
	 *
	 * @param param the string identifier of the parameter.
	 * @param value the parameter value.
	 */
	@Override
	protected void engineSetParameter(String param, Object value)
		throws InvalidParameterException {
			delegate.engineSetParameter(param,value);
	}
        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException
		{
			delegate.engineSetParameter(params);
		}

	/**
	 * Returns the value of the specified algorithm parameter.
	 *
	 * @param param the string name of the parameter.
	 * @return the parameter value.
	 * @exception InvalidParameterException if the given
	 * parameter is invalid.
	 */
	@Override
	protected Object engineGetParameter(String param)
		throws InvalidParameterException {
			SecurityEngine.assertCryptoOperationsAllowed();
			return delegate.getParameter(param);
	}

	/**
	 * Selects the implementation to use based on the key type.
	 * This method will have to be updated every time a new key
	 * type is developed.
	 *
	 * @param key the key used in the operation.
	 * @exception InvalidKeyException if the key is invalid.
	 * @return the selected implementation.
	 */
	private EntrustDSA selectImpl(Key key)
		throws InvalidKeyException {
		if (key == null)
			throw new InvalidKeyException(
				"No key was provided to the DSA algorithm"
			);
		// The software implementation is the default. Only an exact class match, not a subclass,
		// switches to the token or CAPI implementations. mode picks the digesting or raw variant
		// in each case.
		String className = (
			mode == IMPL_MODE
		) ? DSA_IMPL_CLASS_NAME : RAW_DSA_CLASS_NAME;
		if (
			tokenKeyClass != null
			&& key.getClass().equals(tokenKeyClass)
		) className = (mode == IMPL_MODE)
			? PKCS11_DSA_CLASS_NAME : PKCS11_RAW_DSA_CLASS_NAME;
		else
		if (
			(
				capiKeyClass != null
				&& key.getClass().equals(capiKeyClass)
			)
			||
			(
				capiDummyKeyClass != null
				&& key.getClass().equals(capiDummyKeyClass)
			)
		) className = (mode == IMPL_MODE)
			? DSA_CAPI_CLASS_NAME : RAW_DSA_CAPI_CLASS_NAME;
		// Loaded by name through reflection. Any failure, including a missing class, is reported
		// as InvalidKeyException naming the key's class.
		try {
			delegate = (EntrustDSA) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new InvalidKeyException(
				"Could not find a DSA implemention"
				+ " for this kind of key \""
				+ key.getClass()
				+ "\": " + e.toString()
			);
		}
		return delegate;
	}

	/**
	 * getDigest comes from ExtendedSignature interface
	 */
	public byte [] getDigest() {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Before any init there is no delegate, so an empty array is returned.
		if (delegate == null) return new byte[0];
		return delegate.getDigest();
	}

	/**
	 * Raw DSA variant, which selects the raw implementations.
	 */
	static public class Raw extends EntrustDSA {

		/**
		 * mode is set after the superclass constructor runs; it only changes which class
		 * selectImpl loads.
		 */
		public Raw() {
			super.mode = RAW_MODE;
		}

	}

}
