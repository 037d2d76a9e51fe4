package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.Version;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Similar to javax.crypto.spec.GCMParameterSpec; wraps or creates a 'javax.crypto.spec.GCMParameterSpec' instance through reflection.
 * 
 * @nsc.category Cipher
 */
public class GcmParameterSpec implements AlgorithmParameterSpec {


    /**
     * 12-byte IV and 16-byte tag; 16 bytes is 128 bits once converted by setTagLengthBytes.
     */
    static final int defaultIvLength = 12;
    static final int defaultTagLength = 16; // bytes
    
    
    private byte[] iv;
    private int tagLengthBytes;
    private int tagLengthBits;
    private int ivLength;
    private Object delegateSpec = null;
    private Class gcmSpecClass = null;
   
    
    /**
     * Creates a GCMParameter instance requesting the default IV length of 12 bytes and the default 16-byte tag length.
     * @throws UnsupportedOperationException When using Java version prior to 1.7
     */
    public GcmParameterSpec() throws InvalidAlgorithmParameterException {
        this(defaultIvLength, defaultTagLength);
    }


    /**
     * Creates a GCMParameter instance with the requested initialization vector length and tag size.
     * @param ivLenBytes The length of the initialization vector, in bytes.
     * @param tagSizeBytes The length of the authentication tag, in bytes.
     * @throws IllegalArgumentException If the requested initialization vector length is < 1, or the tag length is not in [12, 13, 14, 15, 16] bytes.
     * @throws UnsupportedOperationException When using Java version prior to 1.7
     */
	public GcmParameterSpec(int ivLenBytes, int tagSizeBytes) {
		// The runtime check runs first, so an older runtime fails with
		// UnsupportedOperationException before any argument is checked.
		checkJavaSupport();
		checkIvLength(ivLenBytes);
		checkTagLengthBytes(tagSizeBytes);
		// Only the length is kept; iv stays null until toGcmParameterSpec fills it with a new
		// array of ivLength bytes.
		setIvLength(ivLenBytes);
		setTagLengthBytes(tagSizeBytes);
	}
    

    /**
     * Creates a GCMParameterSpec instance.
     * @param paramSpec The AlgorithmParameterSpec that can be assigned to a 'javax.crypto.spec.GCMParameterSpec' instance, or to a 'com.solrator.toolkit.security.crypto.cipher.GcmParameterSpec' instance.
     * @param emptyNonce Pass 'true' to prevent the initialization vector from being imported from a 'javax.crypto.spec.GCMParameterSpec'; only its length is then kept and checked.
     * @throws IllegalArgumentException If the supplied parameter specification is a 'javax.crypto.spec.GCMParameterSpec' instance and the initialization vector or tag length is invalid.
     * @throws InvalidAlgorithmParameterException If the supplied algorithm parameter specification is not supported or cannot be parsed.
     * @throws UnsupportedOperationException When using Java version prior to 1.7
     */
	public GcmParameterSpec(AlgorithmParameterSpec paramSpec, boolean emptyNonce) throws InvalidAlgorithmParameterException {
		checkJavaSupport();
		try {
			// Loaded by name so this class itself can load on runtimes that lack the JDK class.
			gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
		} catch (ClassNotFoundException e) {
			throw new InvalidAlgorithmParameterException("Unable to load [javax.crypto.spec.GCMParameterSpec]");
		}
		// Copied field by field, and the IV array is shared rather than cloned; delegateSpec stays
		// null, so toGcmParameterSpec builds a new JDK spec.
		if (paramSpec instanceof GcmParameterSpec) {
			copyFrom((GcmParameterSpec)paramSpec);
		} else if (gcmSpecClass.isInstance(paramSpec)) {
			// Kept as given, so toGcmParameterSpec returns this same object whatever emptyNonce
			// is.
			delegateSpec = paramSpec;
			try {
				initFromDelegate(paramSpec, emptyNonce);
			} catch (Throwable t) {
				throw new InvalidAlgorithmParameterException("Unable to parse the IV and TLen parameters", t);
			} 
		} else {
			throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters; when operating in the 'GCM' block mode, only [javax.crypto.spec.GCMParameterSpec] parameters are allowed ");
		}
	}

	
	/**
	 * The array is kept by reference, not copied.
	 */
	GcmParameterSpec(byte[] iv, int tagLengthBytes) {
		checkJavaSupport();
		checkTagLengthBytes(tagLengthBytes);
		checkIv(iv);
		this.iv = iv;
		this.ivLength = iv.length;
		setTagLengthBytes(tagLengthBytes); // compute tag length in bits
	}


	/**
	 * Returns the length of the authentication tag, in bytes
	 * @return The length of the authentication tag, in bytes
	 */
	public int getAtLengthBytes() {
		return this.tagLengthBytes;
	}

    
    /**
     * Returns the length of the initialization vector, in bytes
     * @return The length of the initialization vector, in bytes
     */
	public int getIvLengthBytes() {
		return this.ivLength;
	}

    
	int getTagLengthBits() {
		return this.tagLengthBits;
	}

    
	/**
	 * Returns the initialization vector. The returned buffer is the same as that used by this class, so any modification to the returned buffer will affect this class. This method may return null, e.g. if the constructor (GcmParameterSpec(AlgorithmParameterSpec, boolean)) was invoked with the 'emptyNonce' parameter set to true, or if only the initialization vector length was specified.
     * @return The initialization vector or null if no vector is present.
	 */
	public byte[] getIv() {
		return this.iv;
	}


	void copyFrom(GcmParameterSpec paramSpec) {
		setIv(paramSpec.getIv());
		setIvLength(paramSpec.getIvLengthBytes());
		setTagLengthBytes(paramSpec.getAtLengthBytes());
	}
	
	
	void initFromDelegate(Object paramSpec, boolean emptyNonce) throws Exception {
		// The IV must be at least 1 byte long even when emptyNonce discards its contents.
		byte[] ivBytes = (byte[]) gcmSpecClass.getMethod("getIV").invoke(paramSpec);
		checkIvLength(ivBytes.length);
		int tLen = ((Integer)gcmSpecClass.getMethod("getTLen").invoke(paramSpec)).intValue();
		// Only the range is checked; for example, 100 bits passes and gives tagLengthBytes 12 by
		// integer division.
		checkTagLengthBits(tLen);
		this.ivLength = ivBytes.length;
		if (emptyNonce) {
			this.iv = null;
		} else {
			checkIv(ivBytes);
			this.iv = ivBytes;
		}
		applyTagLengthBits(tLen);
	}
	

	void checkIvLength(int ivLength) {
		if (ivLength < 1) {
			throw new IllegalArgumentException("Invalid initialization vector length; must be >= 1, found: " + ivLength);
		}
	}

	
	void checkIv(byte[] iv) {
		if (iv == null) {
			throw new IllegalArgumentException("Invalid initialization vector; the initialization vector is required (cannot be null)");
		} 
		checkIvLength(iv.length);
	}
	

	void checkTagLengthBytes(int tagLengthBytes) {
		// 12 to 16 bytes inclusive, which is 96 to 128 bits.
		if (tagLengthBytes < 12 || tagLengthBytes > 16) {
			throw new IllegalArgumentException("Invalid authentication tag length; found: " + tagLengthBytes + ", supported: [12, 13, 14, 15, 16]");
		}
	}
	

	void checkTagLengthBits(int tagLengthBits) {
		if (tagLengthBits < 96 || tagLengthBits > 128) {
			throw new IllegalArgumentException("Invalid authentication tag length; found: " + tagLengthBits + ", supported: [96, 104, 112, 120, 128]");
		}
	}
	
	
	void checkJavaSupport() {
		if (!Version.JAVA_17_API_AVAILABLE) {
			throw new UnsupportedOperationException("Java 1.7 not available; only java 1.7 and later are supportedwhen operating in the 'GCM' block mode ");
		}
	}
	
	
	void setIv(byte[] iv) {
		this.iv = iv;
	}

	
	/**
	 * Built once and cached; later changes to iv or the tag length do not reach an existing
	 * delegate.
	 */
	AlgorithmParameterSpec toGcmParameterSpec() throws Exception {
		if (delegateSpec == null) {
			gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
			Class[] clsArray = {int.class, byte[].class};
			Constructor cons = gcmSpecClass.getConstructor(clsArray);
			// A length-only spec gets a new IV array of ivLength bytes, which is also kept in iv
			// and returned by getIv.
			if (iv == null) {
				iv = new byte[ivLength];
			}
			// The int is autoboxed to match the reflective (int, byte[]) constructor.
			delegateSpec = cons.newInstance(tagLengthBits, iv);
		} 
		return (AlgorithmParameterSpec)delegateSpec;
	}
	
	
	static Class loadGcmSpecClass() throws ClassNotFoundException {
		return Class.forName("javax.crypto.spec.GCMParameterSpec");
	}


	void setTagLengthInBits(int tagLengthBits) {
		applyTagLengthBits(tagLengthBits);
	}
	
	
	void setTagLengthBytes(int tagLenghtBytes) {
		this.tagLengthBytes = tagLenghtBytes;
		// Byte count times 8; for example, 12 bytes gives 96 bits.
		this.tagLengthBits = tagLenghtBytes * 8;
	}
	
	
	void applyTagLengthBits(int tagLengthBits) {
		// Integer division; for example, 128 bits gives 16 bytes.
		this.tagLengthBytes = tagLengthBits / 8;
		this.tagLengthBits = tagLengthBits;
	}


	void setIvLength(int ivLength) {
		this.ivLength = ivLength;
	}
}
