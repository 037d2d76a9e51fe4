/*
 * Binds an EntrustProofOfRAInfo to a signature over its DER encoding, together with the
 * AlgorithmID that names how that signature is made. The signing constructor computes the
 * signature with a private key, while the byte-array constructor and decode take one as given.
 * verify re-encodes the info and checks the stored bytes against a certificate's public key. On
 * the wire it is a SEQUENCE of exactly three parts in fixed order: the info, the algorithm and the
 * signature as a BIT STRING.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class EntrustProofOfRA implements ASN1Type {
	public final static iaik.asn1.ObjectID oid = new iaik.asn1.ObjectID("2.16.840.1.114027.50.15", "entrustProofOfRA,");

	private EntrustProofOfRAInfo proofOfRAInfo;

	private AlgorithmID algorithm;

	private byte[] signature;

	public EntrustProofOfRA(EntrustProofOfRAInfo proofOfRAInfo, PrivateKey signerKey, AlgorithmID algorithm) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		if(proofOfRAInfo == null) {
			throw new IllegalArgumentException("Proof of RA information is required (cannot be null)");
		}
		if(signerKey == null) {
			throw new IllegalArgumentException("The RA signing key is required (cannot be null)");
		}
		if(algorithm == null) {
			throw new IllegalArgumentException("The signature algorithm is required (cannot be null)");
		}

		// The fields are assigned before signing, but a failure during signing makes the
		// constructor throw, so no half-built object is returned.
		this.proofOfRAInfo = proofOfRAInfo;
		this.algorithm = algorithm;
		Signature signature = algorithm.getSignatureInstance();
		try {
			algorithm.initSignatureSign(signature, signerKey);
		} catch (InvalidAlgorithmParameterException e) {
			// Parameter errors are rethrown as InvalidKeyException, with the original as cause and
			// the algorithm named in the message, so the constructor's throws clause stays
			// unchanged.
			throw new InvalidKeyException("The algorithm parameters that were passed in with the signature algorithm identifier ('" + algorithm.getAlgorithm().getName()
					+ "') are not supported", e);
		}
		// The signed bytes are the DER encoding of proofOfRAInfo.toASN1Object(). verify encodes
		// the same way, so it succeeds only if the info still encodes identically at that time.
		signature.update(iaik.asn1.DerCoder.encode(proofOfRAInfo.toASN1Object()));
		this.signature = signature.sign();
	}

	public EntrustProofOfRA(EntrustProofOfRAInfo proofOfRAInfo, AlgorithmID algorithm, byte[] signature) {
		if(proofOfRAInfo == null) {
			throw new IllegalArgumentException("Proof of RA information is required (cannot be null)");
		}
		if(algorithm == null) {
			throw new IllegalArgumentException("The signature algorithm is required (cannot be null)");
		}
		if(signature == null) {
			throw new IllegalArgumentException("The signature value is required (cannot be null)");
		}

		this.proofOfRAInfo = proofOfRAInfo;
		this.algorithm = algorithm;
		// The array is stored as given, with no check that it matches the info, and getSignature
		// returns that same array.
		this.signature = signature;
	}

	public EntrustProofOfRA(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		decode(obj);
	}

	public EntrustProofOfRAInfo getProofOfRAInfo() {
		return proofOfRAInfo;
	}

	public AlgorithmID getAlgorithm() {
		return algorithm;
	}

	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Returns false when the signature does not match. A null certificate raises
	 * IllegalArgumentException, and parameter problems become InvalidKeyException as in signing.
	 */
	public boolean verify(X509Certificate verificationCert) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if(verificationCert == null) {
			throw new IllegalArgumentException("The RA verification certificate is required (cannot be null)");
		}

		Signature signature = algorithm.getSignatureInstance();
		try {
			algorithm.initSignatureVerify(signature, verificationCert.getPublicKey());
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException("The algorithm parameters found in the signature algorithm identifier ('" + algorithm.getAlgorithm().getName() + "') are not supported", e);
		}
		signature.update(iaik.asn1.DerCoder.encode(proofOfRAInfo.toASN1Object()));
		return signature.verify(this.signature);
	}

	/**
	 * Decodes an EntrustProofOfRASyntax from an ASN.1 SEQUENCE.
	 *
	 * @param obj
	 *            The ASN1Object
	 * @exception CodingException
	 *                if obj is not an EntrustProofOfRASyntax
	 */
	public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("EntrustProofOfRASyntax must be a SEQUENCE");
			}

			int nbComponents = seq.countComponents();
			// Exactly three components are accepted: two gives "not enough components" and four
			// gives "too many components".
			if(nbComponents < 3) {
				throw new iaik.asn1.CodingException("not enough components");
			}
			if(nbComponents > 3) {
				throw new iaik.asn1.CodingException("too many components");
			}

			// Each field is assigned as soon as it decodes, so a failure at the algorithm step
			// leaves proofOfRAInfo already replaced while algorithm and signature keep their
			// earlier values.
			int componentPosition = 0;
			try {
				proofOfRAInfo = new EntrustProofOfRAInfo(seq.getComponentAt(componentPosition++));
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("'proofOfRAInfo': " + e.getMessage());
			}
			try {
				algorithm = new AlgorithmID(seq.getComponentAt(componentPosition++));
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("'algorithm': " + e.getMessage());
			}
			try {
				signature = (byte[]) ((iaik.asn1.BIT_STRING) seq.getComponentAt(componentPosition++)).getValue();
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("'signature' must be an BIT_STRING");
			}
		} catch (Exception e) {
			// Messages are chained as text, not as causes, so a bad algorithm reads
			// "EntrustProofOfRASyntax decode error - 'algorithm': " followed by the underlying
			// message.
			throw new iaik.asn1.CodingException("EntrustProofOfRASyntax decode error - " + e.getMessage());
		}
	}

	/**
	 * Returns the ASN.1 representation of this object.
	 *
	 * @return a SEQUENCE
	 */
	public iaik.asn1.ASN1Object toASN1Object() {
		// Components must be added in the same order that decode reads them.
		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(proofOfRAInfo.toASN1Object());
		seq.addComponent(algorithm.toASN1Object());
		seq.addComponent(new BIT_STRING(signature));

		return seq;
	}

	/**
	 * Return an ASN.1 print String representation of this object.
	 *
	 * @return a String representation of this object.
	 */
	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
