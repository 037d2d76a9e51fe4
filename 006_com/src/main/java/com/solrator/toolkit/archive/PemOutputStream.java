/*
 * Writes a protected archive and builds the header that describes it. Data written here is
 * compressed, then encrypted with a freshly generated symmetric key, then base64-encoded, each
 * step only if the options ask for it. When signed, the signature is computed over the caller's
 * bytes before compression. The header collects options, cipher, secret key, certificates and
 * recipients; on close the signature goes into it, and it is written to the separate header stream
 * if one was given. The options must request encryption, signing or both.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.Base64OutputStream;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PemOutputStream extends FilterOutputStream {

	/**
	 * Options are held in a PemOptions built from the caller's, so every later check uses the
	 * options accepted at construction.
	 */
	private PemOptions options = null;
	private PemHeader header = null;
	private OutputStream headerOutput = null;
	private Signature signature = null;
	private boolean closed = false;
	private SecureRandom random;
	private Base64OutputStream base64Out;

	public PemOutputStream(User user, PemOptions options, 
			OutputStream out, OutputStream hOut) throws ArchiveException, UserNotLoggedInException {
		super(out);
		initialize(user.getSigningKey(), user.getVerificationCertificate(), user.getEncryptionCertificate(), options, hOut);
	}

	public PemOutputStream(User user, PemOptions options, OutputStream out) 
	throws ArchiveException, UserNotLoggedInException {
		this(user, options, out, null);
	}


	public PemOutputStream(PrivateKey signingKey, X509Certificate verificationCert, 
			X509Certificate encryptionCert, PemOptions opts, 
			OutputStream out, OutputStream hOut) throws ArchiveException {

		super(out);
		initialize(signingKey, verificationCert, encryptionCert, opts, hOut);
	}

	private void initialize(PrivateKey signingKey, X509Certificate verificationCert, 
							X509Certificate encryptionCert, PemOptions opts, 
							OutputStream hOut) 
	throws ArchiveException {
		
		// All parameter checks run before any stream wrapping, so bad arguments fail without
		// touching out.
		setOptions(opts);
		
		if (options.isEncrypted() && encryptionCert == null) {
			throw new ArchiveException("Bad parameters, encrypted but no certificate for encryptor");
		}

		if (options.isSigned() && verificationCert == null) {
			throw new ArchiveException("Bad parameters, signed but no verification certificate");
		}
		
		if (options.isSigned() && signingKey == null) {
			throw new ArchiveException("Bad parameters, signed but no signing key");
		}
		
		headerOutput = hOut;
		header = new PemHeader(options);
		
		// Wrapping starts nearest the target: base64 first, then the cipher over it, then the
		// deflater over that, so a write flows deflate, encrypt, base64, target.
		if (options.isBase64Encoded()) {
			base64Out = new Base64OutputStream(out);
			out = base64Out;
		}

		if (options.isEncrypted()) {
			Cipher cipher = null;
			KeyGenerator keyGen = null;
			try {
				cipher = opts.getEncryptionAlgorithm().getCipherInstance();
				keyGen = opts.getEncryptionAlgorithm().getKeyGeneratorInstance();
			} catch (NoSuchAlgorithmException e) {
				throw new ArchiveAlgorithmException("Could not initialize Cipher for decryption", e);
			}
			
			if (random == null) {
				random = Entrust.getDefaultSecureRandomInstance();
			}
			
			// The key length comes from the caller's options, and the generated key is handed to
			// the header below so it can be wrapped for recipients.
			keyGen.init(opts.getKeyLength(), random);
			SecretKey sk = keyGen.generateKey();
			
			try {
				cipher.init(Cipher.ENCRYPT_MODE, sk);
			} catch (InvalidKeyException e) {
				throw new ArchiveAlgorithmException("Unexpected error initializing encryption", e);
			}
			
			out = new CipherOutputStream(out, cipher);
			
			header.setCipher(cipher);
			header.setSecretKey(sk);
			header.setEncryptionCertificate(encryptionCert);
		}
		
		if (options.isCompressed()) {
			out = new DeflaterOutputStream(out);
		}
		
		if (options.isSigned()) {
			header.setVerificationCertificate(verificationCert);
			String s = signingKey.getAlgorithm();
			try {
				if (s.equalsIgnoreCase("RSA")) {
						signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
				} else if (s.equalsIgnoreCase("DSA")) {
						signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
				} else {
						signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
				}
			} catch (NoSuchAlgorithmException e) {
				throw new ArchiveAlgorithmException("Could not initialize signing for " + s + ", unknown algorithm", e);
			}
			
			try {
				signature.initSign(signingKey);
			} catch (InvalidKeyException e) {
				throw new ArchiveAlgorithmException("Unexpected error initializing signing", e);
			}
		}
	}
	
	public void write(int b) 
	throws IOException {
		if (closed) {
			throw new ArchiveException("Cannot write data because the stream has been closed.");
		}
		
		if (options.isSigned()) {
			try {
				// Only the low 8 bits are signed, so 0x1FF signs the byte 0xFF, matching the byte
				// that out.write(int) emits.
				signature.update((byte) (b & 0xff));
			} catch(SignatureException e) {
				throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
			}
		}
		out.write(b);
	}
	
	public void write(byte[] buf, int offset, int count) 
	throws IOException {
	    // The OR is negative if any operand is; offset+count overflowing also turns negative. For
	    // example, a length of 10 with offset 4 and count 8 gives 10 - 12 = -2, so it throws.
	    if ((offset | count | buf.length - (offset + count) | (offset + count)) < 0)
			throw new ArrayIndexOutOfBoundsException();
		
		if (closed) {
			throw new ArchiveException("Cannot write data because the stream has been closed.");
		}
		
		if (options.isSigned()) {
			try {
				signature.update(buf, offset, count);
			} catch(SignatureException e) {
				throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
			}
		}
		out.write(buf, offset, count);
	}
	
	public void close() 
	throws IOException {
		if (closed) {
			return;
		}

		flush();
		// Closing the chain finishes deflation, the final cipher block and base64 before the
		// signature and header are produced.
		out.close();
		try {
			if (options.isSigned()) {
				header.setSignature(signature.sign());
			}
			// With no header stream, the header is not written here; callers can take it from
			// getHeader.
			if (headerOutput != null) {
				header.write(headerOutput);
				headerOutput.close();
			}
		} catch(SignatureException e) {
			throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
		}
		// Set only after success, so if signing fails the stream is not marked closed.
		closed = true;
	}
	
	private void setOptions(PemOptions opts)
	throws ArchiveException {
		if (! opts.isEncrypted() && ! opts.isSigned()){
			throw new ArchiveException("Bad options, at least one of encrypted or signed must be set");
		}
		options = new PemOptions(opts);
	}

	/**
	 * Must be called before close, since the header is written at close. Certificates whose key
	 * usage fails the check are dropped without notice.
	 */
	public void addRecipients(X509Certificate[] arr) {
		for (int i = 0; i < arr.length; i++) {
			boolean[] usage = arr[i].getKeyUsage();
			// include cert if key usage is absent, or keyEncipherment, dataEncipherment or keyAgreement is set
			if (usage == null || usage[2] || usage[3] || usage[4]) {
				header.addRecipient(arr[i]);
			}
		}
	}

	public PemHeader getHeader() {
		return header;
	}
	
	/**
	 * Only sets a flag on the header; it must be called before close to affect the written header.
	 */
	public void useOAEP(boolean useOAEP) {
		header.setUseOAEP(useOAEP);
	}
	
	/**
	 * Returns 0 when the output is not base64-encoded.
	 */
	public int countCRLFBytesWrittenDuringBase64Encoding() {
		if (base64Out == null)
			return 0;
		
		return base64Out.countCRLFBytesWritten();
	}

}
