package com.solrator.toolkit.util;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 *  Set of secure utility methods for manipulation of sensitive data, and secure lookup of JCA/JCE
 *  engines, from Entrust and other JCA/JCE cryptographic service providers.
 */
public final class SecureUtils {

	/**
	 * Size of the staging chunk that charToByte fills before moving bytes into the result.
	 */
	private static final int bufferSize = 32;

	
	/**
	 * The class has only static methods and is never instantiated.
	 */
	private SecureUtils() {
		// this constructor is intentionally declared private.
	}




	/**
	 * Appends the contents of <b>b</b> onto the end of <b>a</b>.
	 * Creates a new <code>byte[]</code> and wipes all of the arguments <b>a</b> and <b>b</b>.
	 * @param a
	 * @param b
	 * @return a new <code>byte[]</code> containing the contents of both arrays
	 */
	public static byte[] append(byte[] a, byte[] b) {

		// A null b is treated as empty.
		if(b == null) {
			return append(a, null, 0, 0);
		} else {
			return append(a, b, 0, b.length);
		}
		
	}




	/**
	 * Appends the contents of <b>b</b> onto the end of <b>a</b>,
	 * copying up to <b>len</b> elements of <b>b</b> beginning with <b>b[offset]</b>.
	 * Creates a new <code>byte[]</code> and wipes all of the arguments <b>a</b> and <b>b</b>.
	 * @param a
	 * @param b
	 * @param offset
	 * @param len
	 * @return a new <code>byte[]</code> containing the contents of both arrays
	 */
	public static byte[] append(byte[] a, byte[] b, int offset, int len) {
		// null is returned only when both are null; a single null side counts as empty.
		if(a == null && b == null) {
			return null;
		}

		// Bounds are checked only for a non-null b. The offset + len < 0 test catches int
		// overflow: offset 10 with len Integer.MAX_VALUE wraps negative.
		if((b != null) && ((offset < 0) || (offset > b.length) || (len < 0) || ((offset + len) < 0) || ((offset + len) > b.length))) {
			throw new IndexOutOfBoundsException();
		}

		int aLen = 0;
		int bLen = 0;
		if(a != null) {
			aLen = a.length;
		}
		if(b != null) {
			// Only len elements of b are taken, not all of b.
			bLen = len;
		}
		// Example: a of length 3 and b of length 5, with offset 1 and len 2, give a 5-element
		// result holding a[0..2] then b[1..2].
		byte[] newBuff = new byte[aLen + bLen];
		if(aLen > 0) {
			System.arraycopy(a, 0, newBuff, 0, aLen);
		}
		if(bLen > 0) {
			System.arraycopy(b, offset, newBuff, aLen, bLen);
		}
		// Both inputs are zeroed in full, including elements of b outside offset..offset+len-1.
		// Callers must not rely on either array afterwards.
		wipe(a);	
        wipe(b);
		return newBuff;

	}




	/**
	 * Appends the contents of <b>b</b> onto the end of <b>a</b>.
	 * Creates a new <code>char[]</code> and wipes all of the arguments <b>a</b> and <b>b</b>.
	 * @param a
	 * @param b
	 * @return a new <code>char[]</code> containing the contents of both arrays
	 */
	public static char[] append(char[] a, char[] b) {

		// A null b is treated as empty, as in the byte[] form.
		if(b == null) {
			return append(a, null, 0, 0);
		} else {
			return append(a, b, 0, b.length);
		}
		
	}




	/**
	 * Appends the contents of <b>b</b> onto the end of <b>a</b>,
	 * copying up to <b>len</b> elements of <b>b</b> beginning with <b>b[offset]</b>.
	 * Creates a new <code>char[]</code> and wipes all of the arguments <b>a</b> and <b>b</b>.
	 * @param a
	 * @param b
	 * @param offset
	 * @param len
	 * @return a new <code>char[]</code> containing the contents of both arrays
	 */
	public static char[] append(char[] a, char[] b, int offset, int len) {

		// Same rules as the byte[] form: null only when both are null.
		if(a == null && b == null) {
			return null;
		}

		// The offset + len < 0 test catches int overflow here too.
		if((b != null) && ((offset < 0) || (offset > b.length) || (len < 0) || ((offset + len) < 0) || ((offset + len) > b.length))) {
			throw new IndexOutOfBoundsException();
		}

		int aLen = 0;
		int bLen = 0;
		if(a != null) {
			aLen = a.length;
		}
		if(b != null) {
			bLen = len;
		}
		char[] newBuff = new char[aLen + bLen];
		if(aLen > 0) {
			System.arraycopy(a, 0, newBuff, 0, aLen);
		}
		if(bLen > 0) {
			System.arraycopy(b, offset, newBuff, aLen, bLen);
		}
		// Both inputs are zeroed whole, as in the byte[] form.
		wipe(a);
		wipe(b);
		return newBuff;

	}


	/**
	 * Converts a <code>char</code> array to a <code>byte</code> array, suitable for conversion back to
	 * the original Unicode <code>char[]</code> without loss.
	 * @param ca <code>char[]</code> to convert to <code>byte[]</code>
     * @return <code>byte[]</code> representation of input.
	 */
	public static byte[] charToByte(char[] ca) {
		// null in, null out.
		if(ca == null) { 
			return null;
		}
		return charToByte(ca, 0, ca.length);
	}

	
	/**
	 * Converts a <code>char</code> array to a <code>byte</code> array, suitable for conversion back to
	 * the original Unicode <code>char[]</code> without loss.
	 * @param ca <code>char[]</code> to convert to <code>byte[]</code>
	 * @param off starting index, inclusive
	 * @param len number of elements to convert
     * @return <code>byte[]</code> representation of input.
	 */
	public static byte[] charToByte(char[] ca, int off, int len) {
		byte[] ba = null;
		try{
			// With enc null the conversion uses String.getBytes(), which throws no
			// UnsupportedEncodingException, so the empty catch never runs on this path.
			ba = charToByte(ca , null, off, len);
        } catch (UnsupportedEncodingException e){}
		return ba;
	}  



	/**
	 * Converts a <code>char</code> array to a <code>byte</code> array, suitable for conversion back to
	 * the original Unicode <code>char[]</code> without loss.
	 * @param ca <code>char[]</code> to convert to <code>byte[]</code>
	 * @param enc character encoding name.  If this value is null, the platform's default character
	 * encoding will be used.
	 * @return <code>byte[]</code> representation of input .
	 * @exception UnsupportedEncodingException if the encoding is unsupported by this VM.
	 */
	public static byte[] charToByte(char[] ca, String enc) throws UnsupportedEncodingException {
		// null in, null out.
		if(ca == null) { 
			return null;
		}
		return charToByte(ca , enc, 0,  ca.length);
	}

	
	/**
	 * Converts a <code>char</code> array to a <code>byte</code> array, suitable for conversion back to
	 * the original Unicode <code>char[]</code> without loss.
	 * @param ca <code>char[]</code> to convert to <code>byte[]</code>
	 * @param enc character encoding name.  If this value is null, the platform's default character
	 * encoding will be used.
	 * @param off starting index, inclusive
	 * @param len number of elements to convert
	 * @return <code>byte[]</code> representation of input .
	 * @exception UnsupportedEncodingException if the encoding is unsupported by this VM.
	 */
	public static byte[] charToByte(char[] ca, String enc, int off, int len) throws UnsupportedEncodingException {
		
		// Returns null for null input without checking off or len.
		if(ca == null) { 
			return null;
		} else if((off < 0) || (off > ca.length) || (len < 0) || ((off + len) < 0) || ((off + len) > ca.length)) {
			throw new IndexOutOfBoundsException();
		} else if(len == 0) {
			// An empty range returns before the wipe at the end, so ca is left untouched in that
			// case.
			return new byte[0];
		}
			
		byte[] out = null;
		// Encoded bytes collect in this 32-byte chunk and move to out each time it fills.
		byte[] buff = new byte[bufferSize];
		byte[] tbuff = null;
		int idx = 0;

		// Each char, or surrogate pair, is encoded on its own, so every intermediate encoding can
		// be zeroed right after its bytes are copied.
		for(int i = off; i < off + len; i++) { 
			int n = (Character.isHighSurrogate(ca[i]) && (i + 1 < off + len) && Character.isLowSurrogate(ca[i + 1])) ? 2 : 1;
			String strBuff = new String(ca, i, n);
			if(enc != null) {
				tbuff = strBuff.getBytes(enc);
			} else {
				tbuff = strBuff.getBytes();
			}
			
			// skip the byte order mark repeated for every character after the first
			int offset = 0;
			// The first char keeps its mark, so the result starts with at most one. Example: with
			// "UTF-16" each char encodes as FE FF plus two bytes, so three chars give 4 + 2 + 2 =
			// 8 bytes.
			if(i != off) {
				// Matches a 4- or 6-byte result led by the 2-byte mark FF FE or FE FF.
				if(tbuff.length == 4 || tbuff.length == 6) {
					if((tbuff[0] == (byte) 0xff) && (tbuff[1] == (byte) 0xfe) || (tbuff[0] == (byte) 0xfe) && (tbuff[1] == (byte) 0xff)) {
						offset = 2;
					}
				} else if(tbuff.length == 8) {
					// Matches an 8-byte result led by the 4-byte mark FF FE 00 00 or 00 00 FE FF.
					if((tbuff[0] == (byte) 0xff) && (tbuff[1] == (byte) 0xfe) && (tbuff[2] == (byte)0x00) && (tbuff[3] == (byte)0x00) ||
					   (tbuff[0] == (byte)0x00)  && (tbuff[1] == (byte)0x00)  && (tbuff[2] == (byte)0xfe) && (tbuff[3] == (byte)0xff)) {
						offset = 4;
					}
				}
			}
			for(int j = offset; j < tbuff.length; j++) {
				// When the chunk is full it is appended to out. append zeroes it, and it is
				// refilled from index 0.
				if(idx >= buff.length) {
					out = append(out, buff);
					idx = 0;
				}
				buff[idx] = tbuff[j];
				idx++;
			}
			// The per-char encoding is zeroed as soon as its bytes are staged.
			wipe(tbuff);		
			i += n - 1;
		}
		// All of ca is zeroed, not only the converted range, so callers that still need their
		// chars must pass a copy.
		wipe(ca);	
		// Adds the final, possibly partial chunk. With fewer than 32 bytes in total, out is still
		// null and append returns just those idx bytes.
		out = append(out, buff, 0, idx);
		

		return out;
	}


	/**
	 * Wipes any array of bytes by setting every element to zero.
	 */
	public static void wipe(byte[] betwixt) {

		if(betwixt != null) {
			for(int i = 0; i < betwixt.length; i++) {
				betwixt[i] = 0;
			}
			betwixt = null;
		}

	}


	/**
	 * Wipes any array of chars by setting every element to zero.
	 */
	public static void wipe(char[] chars) {

		if(chars != null) {
			for(int i = 0; i < chars.length; i++) {
				chars[i] = 0;
			}
			chars = null;
		}
	}


	/**
	 * Wipes the contents of a <b>StringBuffer</b> by setting every character to zero
	 * and then setting its length to zero.
	 * @param b <code>StringBuffer</code> to wipe
	 */
	public static void wipe(StringBuffer b) {

		if(b != null) {
			// Chars are zeroed before setLength(0), because truncating alone changes only the
			// reported length.
			for(int i = 0; i < b.length(); i++) {
				b.setCharAt(i, (char) 0);
			}
			b.setLength(0);
			b = null;
		}
	}


	/**
	 * Finds and returns the first available {@link javax.crypto.Cipher javax.crypto.Cipher}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cipher algorithm.
	 * See the 'Cipher' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i>
	 * for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE 
	 * cryptographic service providers.
	 * @throws	NoSuchPaddingException
	 */
	public static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Providers are tried in a fixed order: "Entrust", then "IAIK", then whichever installed
		// provider the JVM finds first. GeneralSecurityException covers a missing provider, a
		// missing algorithm and a missing padding, so any of these moves on to the next step.
		try {
			return Cipher.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return Cipher.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return Cipher.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					// Only the last step's NoSuchAlgorithmException is reworded; a
					// NoSuchPaddingException from that step propagates unchanged.
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' cipher algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.MessageDigest java.security.MessageDigest}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic hash 
	 * algorithm.  See the 'MessageDigest' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; failures of the first two steps are discarded.
		try {
			return MessageDigest.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return MessageDigest.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return MessageDigest.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' message digest algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.MessageDigest java.security.MessageDigest}
	 * corresponding to the given algorithm from an Entrust JCA/JCE cryptographic service provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic hash 
	 * algorithm.  See the 'MessageDigest' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any installed Entrust JCA/JCE
	 * cryptographic service providers.
	 */
	public static MessageDigest getEntrustMessageDigest(String algorithm) throws NoSuchAlgorithmException {
		// There is no fallback: only the "Entrust" provider is asked.
		try {
			return MessageDigest.getInstance(algorithm, "Entrust");
		} catch(NoSuchProviderException nspe) {
			// A missing provider becomes an unchecked SecurityException, while a missing algorithm
			// stays a NoSuchAlgorithmException.
			throw new SecurityException("The 'Entrust' JCA/JCE cryptographic service provider is required, but is not installed");
		} catch(NoSuchAlgorithmException nsae) {
			throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' message digest algorithm could not be obtained from the 'Entrust' JCA/JCE cryptographic service provider");
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.KeyPairGenerator java.security.KeyPairGenerator}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE asymmetric key pair generation 
	 * algorithm.  See the 'KeyPairGenerator' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return KeyPairGenerator.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return KeyPairGenerator.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return KeyPairGenerator.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' key pair generation algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link javax.crypto.KeyGenerator javax.crypto.KeyGenerator}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic symmetric algorithm.
	 * See the 'KeyGenerator' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return KeyGenerator.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return KeyGenerator.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return KeyGenerator.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' key generation algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link javax.crypto.SecretKeyFactory javax.crypto.SecretKeyFactory}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic symmetric algorithm.
	 * See the 'SecretKeyFactory' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static SecretKeyFactory getSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return SecretKeyFactory.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return SecretKeyFactory.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return SecretKeyFactory.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' secret key factory could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.KeyFactory java.security.KeyFactory}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic algorithm.
	 * See the 'KeyFactory' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return KeyFactory.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return KeyFactory.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return KeyFactory.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' key factory could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link javax.crypto.KeyAgreement javax.crypto.KeyAgreement}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic asymmetric key
	 * agreement algorithm.  See the 'KeyAgreement' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return KeyAgreement.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return KeyAgreement.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return KeyAgreement.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' key agreement algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.Signature java.security.Signature}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic digital signature algorithm.
	 * See the 'Signature' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return Signature.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return Signature.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return Signature.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' digital signature algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.Signature java.security.Signature}
	 * corresponding to the given algorithm from an Entrust JCA/JCE cryptographic service provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE cryptographic digital signature 
	 * algorithm.  See the 'Signature' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any installed Entrust JCA/JCE
	 * cryptographic service providers.
	 */
	public static Signature getEntrustSignature(String algorithm) throws NoSuchAlgorithmException {
		// There is no fallback. A missing provider becomes a SecurityException, and a missing
		// algorithm a NoSuchAlgorithmException.
		try {
			return Signature.getInstance(algorithm, "Entrust");
		} catch(NoSuchProviderException nspe) {
			throw new SecurityException("The 'Entrust' JCA/JCE cryptographic service provider is required, but is not installed");
		} catch(NoSuchAlgorithmException nsae) {
			throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' digital signature algorithm could not be obtained from the 'Entrust' JCA/JCE cryptographic service provider");
		}
	}
	
	
	
	/**
	 * Finds and returns the first available {@link java.security.AlgorithmParameters java.security.AlgorithmParameters}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE algorithm.
	 * See the 'AlgorithmParameters' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return AlgorithmParameters.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return AlgorithmParameters.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return AlgorithmParameters.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' algorithm parameters could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}




	/**
	 * Finds and returns the first available {@link java.security.SecureRandom java.security.SecureRandom}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE secure random number generation algorithm.
	 * See the 'SecureRandom' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return SecureRandom.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return SecureRandom.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return SecureRandom.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' secure random number generation algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}




	/**
	 * Finds and returns the first available {@link javax.crypto.Mac javax.crypto.Mac}
	 * corresponding to the given algorithm, looking first through Entrust JCA/JCE
	 * cryptographic service providers installed with the JVM, then through IAIK JCA/JCE
	 * cryptographic service providers, and finally through any installed provider.
	 * @param  algorithm is the standard name of the requested JCA/JCE message authentication code algorithm.
	 * See the 'Mac' section in the <i>Sun Java Cryptography Architecture API 
	 * Specification &amp; Reference</i> for information about standard algorithm names.
	 * @throws	NoSuchAlgorithmException if an instance of an JCA/JCE cryptographic service 
	 * implementing the algorithm is not available from any of the installed JCA/JCE
	 * cryptographic service providers.
	 */
	public static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
		// Same three-step order as getCipher; only the last step's failure is reported.
		try {
			return Mac.getInstance(algorithm, "Entrust");
		} catch(GeneralSecurityException e) {
			try {
				return Mac.getInstance(algorithm, "IAIK");
			} catch(GeneralSecurityException e1) {
				try {
					return Mac.getInstance(algorithm);
				} catch(NoSuchAlgorithmException e2) {
					throw new NoSuchAlgorithmException("An instance of the '" + algorithm + "' message authentication code algorithm could not be obtained from any the installed JCA/JCE cryptographic service providers");
				}
			}
		}
	}
	
	
	
	
	
}
