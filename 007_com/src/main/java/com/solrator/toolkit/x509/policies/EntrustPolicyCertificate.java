/*
 * Decodes a DER-encoded certificate made of a signed body, an algorithm and a signature into
 * fields such as version, owner, issuer, serial number, validity, attributes and the optional
 * issuer unique ID and extensions. Both constructors store the parsed ASN.1 tree and run
 * decodeFields, which fills every field in one pass. After that, the getters read those fields,
 * and getEncoded and getTbsBytes re-encode the stored trees. The attributes map is inherited and
 * is filled only by decodeFields.
 */
package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final class EntrustPolicyCertificate extends AttributeCertificateBase {
	private Name owner, issuer;
	private AlgorithmID signatureAlgorithm;
	private BigInteger serialNumber;
	private ChoiceOfTime notBefore, notAfter;
	private byte[] signature;
	/**
	 * Stays 1 until decoding, which replaces it with the encoded value plus one; an encoded 0
	 * gives 1.
	 */
	private int version = 1;
	private BIT_STRING issuerUniqueId = null;
	private X509Extensions extensions = null;
	/**
	 * Cleared only at the end of decodeFields, so it stays true if decoding throws.
	 */
	private boolean decoding = true;
	private ASN1 certificate;
	/**
	 * Set by decodeFields to component 0 of the certificate; encodeTbs and getTbsBytes depend on
	 * it being set.
	 */
	private ASN1 tbsCertificate = null;
	/**
	 * Read from the outer component 1, while signatureAlgorithm comes from body component 3;
	 * getSignatureAlgorithm returns the body copy.
	 */
	private AlgorithmID certSignatureAlgorithm = null;

	byte[] getSignature() {
		return signature;
	}

	AlgorithmID getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	byte[] getTbsBytes() {
		return encodeTbs();
	}

	private byte[] encodeTbs() {
		return tbsCertificate.toByteArray();
	}

	private byte[] encodeCertificate() {
		return this.certificate.toByteArray();
	}

	public String toString() {
		StringBuffer strbuf = new StringBuffer();

		/* Version */

		strbuf.append("Version: " + version + "\n");

		/* Serial number */

		if (serialNumber != null) {
			strbuf.append("Serial number: " + serialNumber + "\n");
		}

		/* Signature algorithm */

		if (signatureAlgorithm != null) {
			strbuf.append("Signature algorithm: " + signatureAlgorithm + "\n");
		}

		/*
		 * Owner name
		 */
		if (owner != null) {
			strbuf.append("Owner: " + owner + "\n");
		}

		/* Issuer */
		if (issuer != null) {
			strbuf.append("Issuer: " + issuer + "\n");
		}

		/* Valid not before */

		if (notBefore != null) {
			strbuf.append("Valid not before: " + notBefore + "\n");
		}

		/* Valid not after */

		if (notAfter != null) {
			strbuf.append("      not after:  " + notAfter + "\n");
		}

		/* Issuer Unique ID */

		if (issuerUniqueId != null) {
			strbuf.append("Issuer Unique ID: " + issuerUniqueId + "\n");
		}

		/* Extensions */

		if (extensions != null) {
			strbuf.append(extensions);
		}

		/* Attributes */

		if (attributes != null) {
			strbuf
					.append("Attributes: " + attributes.size() + "\n");

			ObjectID id;

			Set set = attributes.keySet();
			Iterator iterator = set.iterator();

			// The index numbers entries in HashMap iteration order, which need not match the
			// encoded order.
			for (int i = 0; iterator.hasNext(); i++) {
				id = (ObjectID) iterator.next();

				strbuf.append("Attribute " + i + ": " + id + "\n");
			}
		}

		return strbuf.toString();
	}

	public ASN1Object toASN1Object() {
		return this.certificate.toASN1Object();
	}

	X509Extensions getExtensions() {
		return extensions == null ? null : extensions;
	}

	Date getNotAfter() {
		// Returns null if validity was never decoded; otherwise converts the stored ChoiceOfTime.
		return notAfter == null ? null : notAfter.getDate();
	}

	Date getNotBefore() {
		return notBefore == null ? null : notBefore.getDate();
	}

	Name getOwner() {
		return owner;
	}

	Name getIssuer() {
		return issuer;
	}

	/**
	 * Component 0 is either a context tag [0] wrapping a sequence of GeneralNames and an INTEGER,
	 * or a bare GeneralNames; any other context tag throws. The issuer is set only when the first
	 * name is a directory name, and otherwise stays null.
	 */
	private void parseIssuer(SEQUENCE infoSeq) throws CertificateException,
			CodingException {
		ASN1Object first = infoSeq.getComponentAt(0);

		GeneralNames owners = null;
		INTEGER uniqueID = null;

		if (first.isA(ASN.CON_SPEC)) {
			if (first.getAsnType().getTag() == 0) {
				SEQUENCE s = (SEQUENCE) first.getValue();
				ASN1Object namesObject = s.getComponentAt(0);
				owners = new GeneralNames(namesObject);
				uniqueID = (INTEGER) s.getComponentAt(1);
			} else {
				throw new CertificateException("Issuer name invalid");
			}
		} else {
			first = infoSeq.getComponentAt(0);
			owners = new GeneralNames(first);
		}

		/*
		 * Only the first name is considered
		 */

		if (owners != null) {
			Enumeration enumx;
			GeneralName name;

			enumx = owners.getNames();
			name = (GeneralName) enumx.nextElement();

			if (name.getType() == GeneralName.directoryName) {
				issuer = (Name) name.getName();
			}
		}
	}

	private void parseOwner(SEQUENCE infoSeq) throws CertificateException,
			CodingException {
		// An empty sequence leaves owner null without error.
		if(infoSeq.countComponents()==0){
			return;
		}
		ASN1Object first = infoSeq.getComponentAt(0);

		GeneralNames owners = null;
		INTEGER uniqueID = null;

		// Tag 1 holds the GeneralNames that supply the owner. Tag 2 returns with owner null, as
		// does tag 0 after validating its contents. Any other tag, or an untagged component,
		// throws.
		if (first.isA(ASN.CON_SPEC)) {
			if (first.getAsnType().getTag() == 0) {
				// parsed for validation only, no owner name is taken from it
				SEQUENCE s = (SEQUENCE) first.getValue();
				ASN1Object namesObject = s.getComponentAt(0);
				new GeneralNames(namesObject);
				uniqueID = (INTEGER) s.getComponentAt(1);
			} else if (first.getAsnType().getTag() == 1) {
				SEQUENCE s = (SEQUENCE) first.getValue();
				owners = new GeneralNames(s);
			} else if (first.getAsnType().getTag() == 2) {
				return;
			}
			else {
				throw new CertificateException("Owner name invalid");
			}
		} else {
			throw new CertificateException("Owner name is improperly formatted");
		}
		
		if (owners != null) {
			Enumeration enumx;
			GeneralName name;

			enumx = owners.getNames();
			name = (GeneralName) enumx.nextElement();

			if (name.getType() == GeneralName.directoryName) {
				owner = (Name) name.getName();
			}
		}
	}

	/**
	 * Reads the body by fixed position: 0 version, 1 owner, 2 issuer, 3 algorithm, 4 serial, 5
	 * validity pair and 6 attribute sequence, with 7 and 8 optional.
	 */
	private void decodeFields() throws CertificateException {
		try {
			ASN1Object theCert = certificate.toASN1Object();
			// Turns off indefinite-length encoding on the whole tree before rewrapping it, so
			// later byte output from certificate and tbsCertificate comes from this adjusted tree.
			theCert.setIndefiniteRecursive(false);
			certificate = new ASN1(theCert);
			// The outer sequence must hold the body, the signature algorithm and a BIT_STRING
			// signature at positions 0 to 2; a different type fails the cast.
			tbsCertificate = new ASN1(certificate.getComponentAt(0));
			certSignatureAlgorithm = new AlgorithmID(
					(ASN1Object) certificate.getComponentAt(1));
			signature = (byte[]) ((BIT_STRING) certificate.getComponentAt(2))
					.getValue();

			/* Version */
			version = ((BigInteger) ((INTEGER) tbsCertificate
					.getComponentAt(0)).getValue()).intValue() + 1;

			/* Owner */
			parseOwner((SEQUENCE) tbsCertificate.getComponentAt(1));
			parseIssuer((SEQUENCE) tbsCertificate.getComponentAt(2));

			/* signature */
			signatureAlgorithm = new AlgorithmID(tbsCertificate
					.getComponentAt(3));

			/* Serial number */
			serialNumber = (BigInteger) tbsCertificate.getComponentAt(4)
					.getValue();

			/* Validity */
			ASN1 validity = new ASN1(tbsCertificate.getComponentAt(5));
			notBefore = new ChoiceOfTime(validity.getComponentAt(0));
			notAfter = new ChoiceOfTime(validity.getComponentAt(1));

			/* attributes */

			ASN1 attributeSequence = new ASN1(tbsCertificate.getComponentAt(6));

			ASN1Object attr;
			SET s;
			ObjectID attributeType;

			int numberAttributes = attributeSequence.countComponents();
			// Sizes the map at one and a half times the count, so 4 attributes give an initial
			// capacity of 6.
			attributes = new HashMap<ObjectID, Attribute>(numberAttributes + numberAttributes / 2);
			ASN1Object value[];

			// Each attribute is a type OID followed by a SET of values; if an OID repeats, the
			// later entry replaces the earlier one in the map.
			for (int i = 0; i < numberAttributes; i++) {
				attr = attributeSequence.getComponentAt(i);
				attributeType = (ObjectID) attr.getComponentAt(0);
				s = (SET) attr.getComponentAt(1);
				value = new ASN1Object[s.countComponents()];

				for (int j = 0; j < s.countComponents(); j++) {
					value[j] = (ASN1Object) s.getComponentAt(j);
				}

				attributes.put(attributeType, new Attribute(attributeType,
						value));
			}

			/* optional stuff */

			if (tbsCertificate.countComponents() == 8) {

				/* issuerUniqueID && extensions (issuerID is the 8th entry) */

				ASN1Object offset = tbsCertificate.getComponentAt(7);

				// With exactly 8 components, position 7 is taken as the issuer unique ID if it is
				// a BIT_STRING or as extensions if it is a SEQUENCE; other types are ignored.
				if (offset.getAsnType() == ASN.BIT_STRING) {

					/* Issuer Unique ID */

					issuerUniqueId = (BIT_STRING) offset;
				}

				if (offset.getAsnType() == ASN.SEQUENCE) {

					/* Extensions */

					extensions = new X509Extensions(offset);
				}
			}

			/* extensions (extensions is the 9th entry) */

			if (tbsCertificate.countComponents() == 9) {
				// With exactly 9 components, position 7 can only be the unique ID and position 8
				// only the extensions. Other counts set neither.
				ASN1Object uniqueIdOffset = tbsCertificate.getComponentAt(7);

				if (uniqueIdOffset.getAsnType() == ASN.BIT_STRING) {

					/* Issuer Unique ID */

					issuerUniqueId = (BIT_STRING) uniqueIdOffset;
				}

				ASN1Object offset = tbsCertificate.getComponentAt(8);

				if (offset.getAsnType() == ASN.SEQUENCE) {

					/* Extensions */

					extensions = new X509Extensions(offset);
				}
			}
		} catch (CodingException exception) {
			// Both decoding failures become a CertificateException that carries only the original
			// message.
			throw new CertificateException(exception.getMessage());
		} catch (X509ExtensionException exception) {
			throw new CertificateException(exception.getMessage());
		}
		decoding = false;
	}

	/**
	 * A null object throws, and any exception from decodeFields, including cast failures, is
	 * rethrown as a CodingException built from its toString text.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		if (obj == null) {
			throw new CodingException("Certificate is null.");
		}

		/* decode stuff */

		certificate = new ASN1(obj);

		try {
			if (certificate != null)
				decodeFields();
		} catch (Exception e) {
			throw new CodingException(e.toString());
		}
	}

	String getTypeName() {
		return "entrustPolicyCertificate";
	}

	byte[] getEncoded() {
		return encodeCertificate();
	}

	/**
	 * Rejects null with an IllegalArgumentException before decode, so decode's own null check is
	 * not reached from here.
	 */
	EntrustPolicyCertificate(ASN1Object obj) throws CodingException {
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		decode(obj);
	}

	/**
	 * Parse errors from the byte array become CertificateException, while a CertificateException
	 * from decodeFields passes through unchanged.
	 */
	EntrustPolicyCertificate(byte[] certificate) throws CertificateException {
		if (certificate == null) {
			throw new CertificateException("No AttributeCertificate provided");
		}

		try {
			this.certificate = new ASN1(certificate);
			if (this.certificate != null)
				decodeFields();
		} catch (CodingException e) {
			throw new CertificateException(e.getMessage());
		}
	}
}
