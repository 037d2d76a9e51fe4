package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * This class implements the ASN.1 type "SignerRecipientIdentifier". The CMS
 * type definition: <blockquote> <code><pre>
 *   SignerRecipientIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier SubjectKeyIdentifier
 *   }
 * </pre></code> </blockquote>
 * 
 * @see CertificateIdentifier
 */
public class SignerRecipientIdentifier implements CertificateIdentifier {

	/**
	 * Holds an identifier of key id type 0 or 1. Type 0 is encoded untagged and type 1 as an
	 * implicit [0] OCTET STRING.
	 */
	CertificateIdentifier certificateIdentifier;

	/**
	 * Rejects any other key id type, because the CHOICE has only these two alternatives.
	 */
	public SignerRecipientIdentifier(CertificateIdentifier certId) {
		// 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
		if (certId.getKeyIdType() != 0
				&& certId.getKeyIdType() != 1) {
			throw new IllegalArgumentException("Only IssuerAndSerialNumber or "
					+ "SubjectKeyIdentifier are allowed!");

		}

		certificateIdentifier = certId;
	}

	public SignerRecipientIdentifier(ASN1Object asn) throws CodingException {
		decode(asn);
	}

	public CertificateIdentifier getCertificateIdentifier() {
		return certificateIdentifier;
	}

	public boolean identifiesCert(X509Certificate cert) {
		return certificateIdentifier.identifiesCert(cert);
	}

	/**
	 * Decode this SignerRecipientIdentifier from its ASN.1 object representation.
	 * 
	 * @param asn
	 *            ASN.1 object to decode.
	 * 
	 * @exception CodingException
	 *                if supplied ASN structure is incorrectly encoded.
	 */
	public void decode(ASN1Object asn) throws CodingException {
		// identify the certificate identifier: could be a SubjectKeyIdentifier
		// or an
		// IssuerAndSerialNumber
		if (!asn.isA(ASN.CON_SPEC)) {
			// An untagged element is read as issuerAndSerialNumber.
			certificateIdentifier = new IssuerAndSerialNumber(asn);

			if (certificateIdentifier == null) {
				throw new CodingException("Missing IssuerAndSerialNumber!");
			}

		} else {
			// Any context-specific element is read as the subjectKeyIdentifier alternative.
			CON_SPEC con_spec = (CON_SPEC) asn;
			// Implicit tagging replaced the OCTET STRING tag, so the inner value is forced to be
			// read as one.
			con_spec.forceImplicitlyTagged(ASN.OCTET_STRING);

			certificateIdentifier = new SubjectKeyID((ASN1Object) con_spec
					.getValue());

			if (certificateIdentifier == null) {
				throw new CodingException("Missing SubjectKeyIdentifier!");
			}
		}
	}

	/**
	 * Encode this SignerRecipientIdentifier to its ASN.1 object representation.
	 * 
	 * @return ASN object representation of this SignerRecipientIdentifier.
	 */
	public ASN1Object toASN1Object() {
		ASN1Object asn = null;
		ASN1Object result = null;
		final boolean implicitly = true;

		try {
			// Encoding errors become the unchecked InternalErrorException, so this method declares
			// no checked exception.
			result = certificateIdentifier.toASN1Object();
		} catch (CodingException ce) {
			throw new InternalErrorException(
					"Error encoding certificate identifier: " + ce.getMessage(),
					ce);
		}

		if (certificateIdentifier.getKeyIdType() == 0) {
			// IssuerAndSerialNumber
			asn = result;
		} else {
			// SubjectKeyIdentifier
			asn = new CON_SPEC(0, result, implicitly);
		}

		return asn;
	}

	/**
	 * Compares two SignerRecipientIdentifier for equality.
	 * 
	 * @param o
	 *            Object to be compared with <code>this</code>.
	 * 
	 * @return <code>true</code> if the two SignerRecipientIdentifier are
	 *         equal, e.g. if they have the same key identifier type and
	 *         equal certificate identifiers, <code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			// identity check
			return true;
		} else if (o instanceof SignerRecipientIdentifier) {
			// Equality needs the same key id type and equal wrapped identifiers. A bare
			// CertificateIdentifier never equals this wrapper.
			SignerRecipientIdentifier sri = (SignerRecipientIdentifier) o;

			// check type of the KeyIdentifier
			if (this.getKeyIdType() != sri.getKeyIdType()) {
				return false;
			} else {
				return certificateIdentifier.equals(sri
						.getCertificateIdentifier());
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the hash code of this SignerRecipientIdentifier.
	 * 
	 * @return this SignerRecipientIdentifier's hash code.
	 */
	public int hashCode() {
		// The hash comes from the wrapped identifier, so equal wrappers hash alike.
		return certificateIdentifier.hashCode();
	}

	/**
	 * Returns the type of the containend KeyIdentifier.
	 * 
	 * @return KeyIdentifier type.
	 */
	public int getKeyIdType() {
		return certificateIdentifier.getKeyIdType();
	}

	/**
	 * Returns the name of the containend KeyIdentifier.
	 * 
	 * @return KeyIdentifier name.
	 */
	public String getKeyIdTypeName() {
		return certificateIdentifier.getKeyIdTypeName();
	}

	/**
	 * Creates a string representation of the contents of this object.
	 * 
	 * @return A string representation of this SignerRecipientIdentifier.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(getKeyIdTypeName());
		sb.append(": ");
		sb.append(certificateIdentifier.toString());

		return sb.toString();
	}

}
