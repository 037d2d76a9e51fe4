package com.solrator.toolkit.security.crypto.cipher;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameter (GCMParameters ASN.1 object)
 * <p><pre>   GCMParameters ::= SEQUENCE {
      aes-nonce        OCTET STRING, -- recommended size is 12 octets
      aes-ICVlen       AES-GCM-ICVlen DEFAULT 12 
   }
   
   AES-GCM-ICVlen ::= INTEGER (12 | 13 | 14 | 15 | 16)</pre></p>
   
   @nsc.category Cipher
 */
public class GcmParameters extends AlgorithmParametersSpi {

	
	/**
	 * tagLength is in bytes, matching aes-ICVlen; both fields keep their defaults until an
	 * engineInit succeeds.
	 */
	private byte[] iv;
	private int tagLength;
	

	/**
	 * Initializes this parameters object using the parameters specified in 'paramSpec', which must be a non-null 'javax.crypto.spec.GCMParameterSpec' or 'GcmParameterSpec' instance.
     * @param paramSpec The parameter specification specifying the parameters to be used (required).
     * @throws InvalidParameterSpecException When an invalid/unsupported algorithm parameter specification is supplied. See the 'getMessage()' method of the exception cause (Throwable) for details.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		try {
			// Passing false imports the IV. Building the wrapper applies the IV and tag checks,
			// and any exception it throws, including UnsupportedOperationException, is wrapped
			// below.
			GcmParameterSpec spec = new GcmParameterSpec(paramSpec, false);
			iv = spec.getIv();
			tagLength = spec.getAtLengthBytes();
		} catch (Exception e) {
			InvalidParameterSpecException e2 = new InvalidParameterSpecException("Invalid GCM parameter specification"); 
			e2.initCause(e);
			throw e2;
		} 
	}


	/**
     * Initializes this parameters object with the parameters specified in the ASN.1 ({@link #engineGetEncoded()}) encoding supplied.
     * @param encoded The ASN.1 encoded parameters (required). See {@link #engineInit(byte[], String)} for restrictions about the encoding format.
     * @throws IOException When an invalid ASN.1 encoding is supplied. See the 'getMessage()' method of the exception cause (Throwable) for details.
	 */
	@Override
	protected void engineInit(byte[] encoded) throws IOException {
    	try {
    		byte[] iv = null;
			// The ASN.1 DEFAULT value, used when aes-ICVlen is absent.
			int tagLen = 12;
			if (encoded == null) {
				throw new IllegalArgumentException("DER encoded GCMParameters are required (cannot be null)");
			}
			ASN1Object asn1 = null;
			try {
				asn1 = DerCoder.decode(encoded);
			} catch (CodingException e) {
	    		// Each nested CodingException adds context; all of them end up in the cause chain
	    		// of the single IOException thrown at the end.
	    		throw new CodingException("GCMParameters decode error", e);			        				
			}
    		try {
    			SEQUENCE gcmParams = null;
				try {
	        		gcmParams = (SEQUENCE) asn1;
				} catch (ClassCastException e) {
		    		throw new CodingException("GCMParameters must be a SEQUENCE", e);			        				
				}
	        	// One component (nonce only) or two (nonce and ICVlen).
	        	int n = gcmParams.countComponents();
	    		if (n < 1) {
	    			throw new CodingException("Not enough components; permitted: [1, 2], found: " + n);
	    		} 
	    		if (n > 2) {
	    			throw new CodingException("Too many components; permitted: [1, 2], found: " + n);
	    		}
	    		try {
	    			try {
	        			// The nonce length is not checked here; an empty nonce is rejected only
	        			// when engineGetParameterSpec builds a GcmParameterSpec.
	        			iv = ((OCTET_STRING)gcmParams.getComponentAt(0)).getWholeValue();
	    			} catch (ClassCastException e) {
	    	    		throw new CodingException("'GCMParameters.aes-nonce' must be an OCTET STRING", e);			        				
	    			}
        		} catch (Exception e) {
		    		throw new CodingException("Invalid component 'GCMParameters.aes-nonce'", e);			        				
        		} 
	        	if (n > 1) {
	        		try {
	        			try { 
		        			tagLen = ((BigInteger) ((INTEGER)gcmParams.getComponentAt(1)).getValue()).intValue();
	        			} catch (ClassCastException e) {
		    	    		throw new CodingException("'GCMParameters.aes-ICVlen' must be an INTEGER", e);			        				
	        			}
	        			if (tagLen < 12 || tagLen > 16) {
	        				throw new CodingException("Unsupported value; supported: [12, 13, 14, 15, 16], found: " + tagLen);
	        			}
	        		} catch (Exception e) {
			    		throw new CodingException("Invalid component 'GCMParameters.aes-ICVlen'", e);			        				
	        		} 
	        	}	
    		} catch (Exception e) {
	    		throw new CodingException("Invalid ASN.1 GCMParameters", e);			        				
    		}
    		// Fields are assigned only after decoding fully succeeds, so a failed call leaves the
    		// previous values in place.
    		this.iv = iv;
    		this.tagLength = tagLen;
		} catch (Exception e) {
			IOException e2 = new IOException("Invalid encoded GCM parameters; must be the DER encoding of a GCMParameters ASN.1 object"); 
			e2.initCause(e);
			throw e2;
		} 
	}
	

	/**
     * Initializes this parameters object with the parameters specified in the ASN.1 ({@link #engineGetEncoded(String)}) encoding supplied.
     * <p>The only supported encoding format is "ASN.1"; passing null to this method is also supported and assumes the "ASN.1" format.</p>
     * @param encoded The ASN.1 encoded parameters (required).
     * @param format (Optional) The encoding format which must be 'ASN.1'.
     * @throws IOException When an invalid ASN.1 encoding or an unsupported format is supplied. See the 'getMessage()' method of the exception cause (Throwable) for details.
	 */
	@Override
	protected void engineInit(byte[] encoded, String format) throws IOException {
		// A null format means ASN.1, and the name is compared ignoring case.
		if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
			throw new IOException("Unsupported encoding format; found: '" + format + "', supported: ['ASN.1']");
		}
		engineInit(encoded);
	}


	/**
     * Returns this parameters in its primary encoding format (ASN.1). 
     * @return The parameters.
     * @throws IOException If this parameters cannot be ASN.1 encoded.
	 */
	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return DerCoder.encode(toAsn1());
	}


	/**
     * Returns this parameters in the specified encoding format (currently only supports ASN.1 format).
     * @param format (Optional) The encoding format which must be 'ASN.1'. Passing null assumes the 'ASN.1' format.
     * @return The parameters.
     * @throws IOException If the 'format' is not 'ASN.1'.
	 */
	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		if (format != null && !"ASN.1".equalsIgnoreCase(format)) {
			throw new IOException("Unsupported encoding format; found: '" + format + "', supported: ['ASN.1']");
		}
		return engineGetEncoded();
	}


	/**
     * Returns a parameter specification for this parameters.
     * @param paramSpecClass The parameter specification class.
     * @return The parameter specification.
     * @throws InvalidParameterSpecException If 'paramSpecClass' is null or none of: 'com.solrator.toolkit.security.crypto.cipher.GcmParameterSpec' and 'javax.crypto.spec.GCMParameterSpec', or if the specification cannot be created.
     */
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException {
		if (paramSpecClass != null) {
			Class gcmClass = null;
			try {
				gcmClass = GcmParameterSpec.loadGcmSpecClass();
			} catch (ClassNotFoundException e) {
				throw new InvalidParameterSpecException(e.getMessage());
			}
			// This branch is tested first, so a broad type such as AlgorithmParameterSpec.class or
			// Object.class gets the JDK spec.
			if (paramSpecClass.isAssignableFrom(gcmClass)) {
				try {
					// A new wrapper is built on each call; it holds this object's iv array by
					// reference, and its checks reject a null or empty IV.
					return new GcmParameterSpec(iv, tagLength).toGcmParameterSpec();
				} catch (Exception e) {
					throw new InvalidParameterSpecException(e.getMessage());
				}
			} else if (paramSpecClass.isAssignableFrom(GcmParameterSpec.class)) {
				try {
					return new GcmParameterSpec(iv, tagLength);
				} catch (Exception e) {
					throw new InvalidParameterSpecException(e.getMessage());
				}
			} 
		}
		// Reached for null, for an unrelated class, or when neither branch above matches.
		throw new InvalidParameterSpecException("Unsupported algorithm parameter specification; found: '" + (paramSpecClass == null ? "null" : paramSpecClass.getName()) + "', supported: ['" + GcmParameterSpec.class.getName() + "']");
	}


	/**
     * Returns a String representation of these parameters, as a formatted ASN.1 object.
     * @return The parameters String representation.
	 */
	@Override
	protected String engineToString() {
		return ASN1.print(toAsn1());
	}


	private ASN1Object toAsn1() {
		// Both components are always written, including a tag length of 12.
		SEQUENCE gcmParams = new SEQUENCE();
		gcmParams.addComponent(new OCTET_STRING(iv));
		gcmParams.addComponent(new INTEGER(tagLength));
		return gcmParams;
	}
}
