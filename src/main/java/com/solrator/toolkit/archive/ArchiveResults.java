package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.security.SignatureException;

/**
 * <p>
 * This class contains all of the results of decrypting a stream. This class
 * should be read only after the archive has been closed otherwise undefined
 * results shall occur.
 * </p>
 * 
 * @see ArchiveInputStream#close
 */
public class ArchiveResults {
	/**
	 * <p>
	 * The PEM options we read from the archive.
	 * </p>
	 */
	private PemOptions archiveOptions = null;

	/**
	 * <p>
	 * The verification certificate we read from the archive stream.
	 * </p>
	 */
	private X509Certificate originatorVerificationCertificate = null;

	/**
	 * <p>
	 * The encryption certificate we read from the archive stream.
	 * </p>
	 */
	private X509Certificate originatorEncryptionCertificate = null;

	/**
	 * <p>
	 * If there was an error validating the verification certificate
	 * </p>
	 */
	private CertificationException verificationException = null;

	/**
	 * <p>
	 * If there was an error validating the encryption certificate
	 * </p>
	 */
	private CertificationException encryptionException = null;

	/**
	 * <p>
	 * The signature exception, if there was one.
	 * </p>
	 */
	private SignatureException signatureException = null;

	/**
	 * <p>
	 * Will be true if the signature on the archive verified correctly.
	 * </p>
	 */
	private boolean signatureValid = false;

	/**
	 * Set in close() by comparing the computed CRC with the stored one. It is true for signed
	 * archives, where both stay 0.
	 */
	private boolean crcOk = false;

	/**
	 * This is null if the stream was closed before the protected header was parsed.
	 */
	public PemOptions getArchiveOptions() {
		return archiveOptions;
	}

	/**
	 * <p>
	 * See results class description.
	 * </p>
	 */
	public CertificationException getVerificationCertificateException() {
		return verificationException;
	}

	/**
	 * <p>
	 * See results class description.
	 * </p>
	 */
	public X509Certificate getOriginatorVerificationCertificate() {
		return originatorVerificationCertificate;
	}

	/**
	 * <p>
	 * See results class description.
	 * </p>
	 */
	public CertificationException getEncryptionCertificateException() {
		return encryptionException;
	}

	/**
	 * <p>
	 * See results class description.
	 * </p>
	 */
	public X509Certificate getOriginatorEncryptionCertificate() {
		return originatorEncryptionCertificate;
	}

	/**
	 * Always null if the stream was closed before the protected header was read.
	 */
	public SignatureException getSignatureException() {
		return signatureException;
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public boolean isCrcOk() {
		return crcOk;
	}

	/*
	 * Functions used by the Archive stream to set property values.
	 */
	void setSignatureResults(SignatureException se, CertificationException ee,
			CertificationException ve) {
		signatureException = se;
		encryptionException = ee;
		verificationException = ve;
	}

	void setOriginatorCertificates(X509Certificate ec, X509Certificate vc) {
		originatorEncryptionCertificate = ec;
		originatorVerificationCertificate = vc;
	}

	void setSignatureValid(boolean valid) {
		signatureValid = valid;
	}

	void setCrcOk(boolean flag) {
		crcOk = flag;
	}

	void setArchiveOptions(PemOptions options) {
		// Keeps its own instance built from the header's options.
		archiveOptions = new PemOptions(options);
	}

	/**
	 * Package-private, so instances are created and filled only within the package, by
	 * ArchiveInputStream.close().
	 */
	ArchiveResults() {
	}
}
