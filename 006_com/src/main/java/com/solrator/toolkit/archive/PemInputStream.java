/*
 * Reads a protected archive body, undoing whatever the header's options say was applied: base64,
 * symmetric encryption and compression. On the first read it parses the header, unless one was
 * given through setHeader. It then wraps the source stream in decoding layers, so every later read
 * returns plain data. When the archive is signed, those plain bytes feed a verifier, which is
 * checked against the header's signature on close; the outcome is stored for isSignatureValid and
 * getSignatureException instead of being thrown. The symmetric key is unwrapped with a private
 * key, found either through the key source or from setDecryptionKey.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.crypto.CipherInputStream;
import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

public class PemInputStream extends FilterInputStream {

	private KeyAndCertificateSource keySource;
	private PrivateKey decryptionKey;
	private String decryptionKeyId;
	/**
	 * Verifier fed with the decoded bytes handed to callers, so the signature covers the plain
	 * data and not the encoded form.
	 */
	private Signature signature;
	private Cipher cipher;
	private PemParsedHeader header;
	private boolean headerSet = false;
	private boolean streamsPrepared = false;
	private boolean closed = false;
	/**
	 * Stays false until close has run a verification, and also stays false for archives that are
	 * not signed.
	 */
	private boolean signatureValid;
	private SignatureException signatureException;

	public PemInputStream(KeyAndCertificateSource keySource, InputStream in, boolean useStrings, 
						  InputStream dataHeader, int charByteLength) {
		super(in);
		header = new PemParsedHeader(dataHeader, charByteLength);
		header.setUseStrings(useStrings);
		this.keySource = keySource;
	}

	public PemInputStream(InputStream in, boolean useStrings, InputStream dataHeader, int charByteLength) {
		super(in);
		header = new PemParsedHeader(dataHeader, charByteLength);
		header.setUseStrings(useStrings);
	}

	/**
	 * Leaves header null, so setHeader must be called before any read, close or getHeader.
	 */
	PemInputStream(KeyAndCertificateSource keySource, InputStream in) {
		super(in);
		this.keySource = keySource;
	}

	public int read() throws IOException {
		checkOpen();
		if (! streamsPrepared) {
			prepareStreams();
		}
		// After prepareStreams, in is the outermost decoding layer, so this byte is already
		// decoded, decrypted and inflated.
		int result = in.read();

		// End of stream (-1) is not fed to the verifier.
		if (result >= 0) {
			if (header.getOptions().isSigned()) {
				try {
					signature.update((byte) result);
				} catch (SignatureException e) {
					throw new ArchiveException("Could not calculate signature on protected message", e);
				}
			}
		}
		return result;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkOpen();
		if (! streamsPrepared) {
			prepareStreams();
		}

		int result = in.read(b, off, len);
		if (result > 0) {
			if (header.getOptions().isSigned()) {
				try {
					signature.update(b, off, result);
				} catch (SignatureException e) {
					throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
				}
			}
		}
		return result;
	}

	/**
	 * Reports only 0 or 1: it returns 1 when the wrapped stream has anything available, which says
	 * nothing about how many decoded bytes will follow.
	 */
	public int available() throws IOException {
		int result = 0;
		if (in != null && ! closed) {
			if (in.available() > 0)
				result = 1;
		}
		return result;
	}

	public void close() throws IOException {
		if (closed)
			return;
		in.close();
		// Marked closed before verifying, so a second close returns at once and never verifies
		// twice.
		closed = true;

		// now check the signature
		try {
			if (header.getOptions().isSigned()) {
				if (signature == null) {
					// Covers a close with no prior read: the verifier is built here and checks the
					// signature over zero bytes of data.
					setupVerification();
				}
				signatureValid = signature.verify(header.getSignature());
			}
		} catch (SignatureException e) {
			// A failed verification is recorded rather than thrown, but ArchiveException from
			// setupVerification still propagates.
			signatureException = e;
			signatureValid = false;
		}
	}

	public synchronized void mark(int limit) {}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported() {
		return false;
	}

	void setHeader(PemParsedHeader h) {
		header = h;
		headerSet = true;
	}

	private void prepareStreams() throws IOException {
		if (! headerSet) {
			// Parsing is skipped when a header was supplied or getHeader already parsed one.
			header.parse();
		}
		if (streamsPrepared) {
			return;
		}

		PemOptions opts = header.getOptions();

		if (opts.isSigned()) {
			// The verifier must exist before any data is read, because read updates it
			// unconditionally for signed archives.
			setupVerification();
		}
		// Layers are added in the reverse of the writer's order (deflate, encrypt, base64): the
		// raw bytes are base64-decoded first, then decrypted, then inflated.
		if (opts.isBase64Encoded()) {
			in = new Base64InputStream(in);
		}
		if (opts.isEncrypted()) {
			// Must run before the CipherInputStream is built, because it is what assigns the
			// cipher field.
			setupDecryption();
			in = new CipherInputStream(in, cipher);
		}
		if (opts.isCompressed()) {
			in = new InflaterInputStream(in);
		}
		streamsPrepared = true;
	}


	private void ensureHeader() throws ArchiveException {
		if (! headerSet) {
			header.parse();
		}
		// Marking the header as set lets a getHeader call before the first read spare
		// prepareStreams a second parse.
		headerSet = true;
	}

	private void setupDecryption() throws ArchiveException {
		PrivateKey pk = null;
		String id = null;
		String dn = null;
		byte[] keyBytes = null;
		ByteArray secretKeyBytes = null;

		if (keySource != null) {

			// Recipient ids are split at the first comma: text before it becomes the bytes for a
			// Name, and text after it is a decimal serial number. For example, "X,12345" gives the
			// name bytes of "X" and serial 12345. Entries that fail to decode or parse are
			// skipped, and the first id for which the key source returns a key wins.
			Iterator i = header.getRecipientKeyInfo().keySet().iterator();
			while (i.hasNext()) {
				id = (String) i.next();
				int commaIndex = id.indexOf(',');
				dn = id.substring(0, commaIndex);
				String serialNumber = id.substring(commaIndex + 1);
				byte bytes[] = Util.toASCIIBytes(dn);
				try {
					Name name = new Name(bytes);
					BigInteger serial = new BigInteger(serialNumber);
					pk = keySource.getDecryptionKey(name, serial);
				} catch (CodingException e) {
				} catch (NumberFormatException e) {
				}
				if (pk != null) {
					break;
				}
			}
			if (pk == null) {
				throw new ArchiveException("Cannot decrypt archive: not on recipient list");
			}
			// id still holds the matching entry, because the loop breaks right after finding a
			// key.
			keyBytes = (byte[]) header.getRecipientKeyInfo().get(id);

		} else if (decryptionKey != null && decryptionKeyId != null) {

			id = decryptionKeyId;
			pk = decryptionKey;
			keyBytes = (byte[]) header.getRecipientKeyInfo().get(id);

			if (keyBytes == null) {
				throw new ArchiveException("Cannot find decryption key matching key id");
			}

		} else {
			throw new ArchiveException("Cannot decrypt stream, no decryption key available");
		}

		try {

			Cipher rsaDecryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaDecryptCipher.init(Cipher.DECRYPT_MODE, pk);
			// RSA-decrypting the recipient's wrapped key yields the raw symmetric key bytes; the
			// raw copy is wiped once the SecretKey has been built from it.
			secretKeyBytes = new ByteArray(rsaDecryptCipher.doFinal(keyBytes));
			AlgorithmID encryptionAlg = header.getOptions().getEncryptionAlgorithm();
			SecretKey secretKey = new SecretKey(secretKeyBytes.getArray(), encryptionAlg.getJCAKeyName());
			secretKeyBytes.wipe();
			cipher = encryptionAlg.getCipherInstance();
			cipher.init(Cipher.DECRYPT_MODE, secretKey, header.getParams(), null);
			// The header's signature is decrypted with the same key and parameters. The cipher is
			// then rebuilt so that body decryption starts from a freshly initialised state rather
			// than the one left by the signature.
			if (header.getOptions().isSigned()) {
				// decrypt the signature with this cipher
				header.decryptSignature(cipher);
				// and re-initialize the cipher
				cipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
				cipher.init(Cipher.DECRYPT_MODE, secretKey, header.getParams(), null);
			}
		} catch (GeneralSecurityException e) {
			throw new ArchiveException("Could not decrypt symmetric key: " + e.getMessage(), e);
		}
	}

	private void setupVerification() 
	throws ArchiveException {

		// SHA-1 signing is picked to match the certificate's key algorithm; any other algorithm
		// ends in ArchiveAlgorithmException below.
		String s = header.getVerificationCertificate().getPublicKey().getAlgorithm();
		try {
			if (s.equalsIgnoreCase("RSA")) {
				signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
			}
			else if (s.equalsIgnoreCase("DSA")) {
				signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
			}
			else if (s.equalsIgnoreCase("ECDSA") || s.equalsIgnoreCase("EC")) {
				signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
			} 

			if (signature != null) {
				signature.initVerify(header.getVerificationCertificate().getPublicKey());
			}
		} catch (Exception e) {
			throw new ArchiveException("Entrust Archive signature verification setup failed", e);
		}

		if (signature == null) {
			throw new ArchiveAlgorithmException("Entrust Archive signature verification seup failed, " +
	                "the signature algorithm " + s + " is not supported");
		}
	}

	private void checkOpen() throws ArchiveException {
		if (in == null || closed) {
			throw new ArchiveException("Cannot perform stream operations, stream has been closed.");
		}
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public SignatureException getSignatureException() {
		return signatureException;
	}

	public PemParsedHeader getHeader() throws ArchiveException {
		// Also blocks header access after close.
		checkOpen();
		ensureHeader();
		return header;
	}

	/**
	 * Must be called before the first read, since decryption is set up when the first read
	 * prepares the streams.
	 */
	public void setDecryptionKey(PrivateKey pk, String keyId) {
		decryptionKey = pk;
		decryptionKeyId = keyId;
	}



}
