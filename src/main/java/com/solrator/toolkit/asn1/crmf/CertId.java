package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * This class represents the CertId data structure.
 * 
 * <p><b>ASN.1 Definition:</b></p>
 * 
 * <PRE>
 *    CertId ::= SEQUENCE {
 *      issuer      GeneralName,
 *      serialNumber INTEGER }
 * </PRE>
 *
 */
public class CertId implements ASN1Type {
	/**
	 * Default constructor.
	 * 
	 * <p>This constructor is used for constructing new CertId.</p>
	 * 
	 * @param issuer The name of the issuer of the certificate.
	 * @param serialNumber The certificate's serial number.
	 * @exception IllegalArgumentException If issuer or serialNumber is
	 * null.
	 */
	public CertId(final GeneralName issuer, final BigInteger serialNumber) {
		// set the issuer
		this.setIssuer(issuer);

		// set the certSerial
		this.setSerialNumber(serialNumber);
	}

    /**
     * Constructor accepting an X509Certificate.
     *
     * @param cert The certificate to initialize from.
     * @exception IllegalArgumentException If cert is null.
     */
    public CertId(final X509Certificate cert) {
        // This path does not go through setIssuer, so the issuer name is not test-encoded here.
        if (cert == null) {
            throw new IllegalArgumentException("'cert' cannot be null");
        }

        // set the issuer
        this.issuer = new GeneralName(GeneralName.directoryName, cert.getIssuerDN());

        // set the serialNumber
        this.serialNumber = cert.getSerialNumber();
    }

    /**
     * <P>Constructor accepting an Encoded CertId.</P>
     *
     * @param obj The Encoded CertId.
     * @exception CodingException when obj could not be decoded into a CertId.
     */
    public CertId(final ASN1Object obj) throws CodingException {
		// ASN sequence
		this.decode(obj);
	}


	/**
	 * Acessor method for issuer.
	 *
	 * @return the issuer of the certificate.
	 */
	public GeneralName getIssuer() {
		return this.issuer;
	}

	/**
	 * Acessor method for serialNumber.
	 *
	 * @return the serial number of the certificate.
	 */
	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Mutator method for issuer.
	 *
	 * @param issuer This struct's issuer identifier.
	 * @exception IllegalArgumentException If issuer is null or not valid.
	 */
	private void setIssuer(final GeneralName issuer) {
		if (issuer == null) {
			throw new IllegalArgumentException("'issuer' cannot be null");
		}
		// Encoding the name once rejects an issuer that cannot be written, so decode and the first
		// constructor only store encodable names.
		try {
			issuer.toASN1Object();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("OldCertId - 'issuer' is not valid: " + e.getMessage());
		}
		this.issuer = issuer;
	}

	/**
	 * Mutator method for serialNumber.
	 *
	 * @param serialNumber The certificate's serial number.
	 * @exception IllegalArgumentException If serialNumber is null.
	 */
	private void setSerialNumber(final BigInteger serialNumber) {
		if (serialNumber == null) {
			throw new IllegalArgumentException("'serialNumber' cannot be null");
		}
		this.serialNumber = serialNumber;
	}


	/**
	 * Decode the passed in Encoded CertId.
	 *
	 * @param obj The Encoded object to decode.
	 * @exception IllegalArgumentException If obj is null.
	 * @exception CodingException If obj is not an Encoded CertId or
	 * contains invalid elements.
	 */
	public void decode(final ASN1Object obj) throws CodingException {
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}
		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE)obj;
			}
			catch(Exception e) { throw new CodingException("CertId must be a SEQUENCE"); }
			// Issuer and serialNumber are both mandatory, so exactly two components are accepted.
			int numComps = seq.countComponents();
			if (numComps < 2) { throw new CodingException("not enough components"); }
			if (numComps > 2) { throw new CodingException("too many components"); }
			int i = 0;
			try {
				// Decoding reuses the construction setters. Their IllegalArgumentException for a
				// null or unencodable issuer is reported as a CodingException.
				this.setIssuer(new GeneralName(seq.getComponentAt(i++)));
			}
			catch(Exception e) { throw new CodingException("'issuer': " + e.getMessage()); }
			try {
				this.setSerialNumber((BigInteger)((INTEGER)seq.getComponentAt(i++)).getValue());
			}
			catch(Exception e) { throw new CodingException("'serialNumber' must be an INTEGER"); }
		}
		catch(Exception e) { throw new CodingException("CertId decode error - " + e.getMessage()); }
	} // decode

	/**
	 * Encode this CertId into an Encoded CertId.
	 *
	 * @return A newly allocated Encoded CertId.
	 */
	public ASN1Object toASN1Object() {
		final SEQUENCE seq = new SEQUENCE();
		try {
			seq.addComponent(this.issuer.toASN1Object());
		}
		catch (Exception e) {
			// an issuer that cannot be encoded is left out
		}
		seq.addComponent(new INTEGER(this.serialNumber));
		return seq;
	} // toASN1Object

	/**
	 * Returns a printable representation of the CertId data structure.
	 *
	 * @return The printable representation.
	 */
	public String toString() {
		return ASN1.print(this.toASN1Object());
	} // toString

	/**
	 * Equals method The primary attributes are issuer and serialNumber.
	 *
	 * @param obj the object to compare with for equality.
	 */
	public boolean equals(final Object obj) {
		boolean equals = false;
		if (this == obj) {
			equals = true;
		}
		else if (null != obj && obj.getClass() == this.getClass()) {
			final CertId other = (CertId)obj;
			// Each field matches if both are null or if they are equal by equals, so null fields
			// do not throw here.
			equals =
                (this.issuer == other.getIssuer() || (this.issuer != null && this.issuer.equals(other.getIssuer())))
                && (this.serialNumber == other.getSerialNumber() || (this.serialNumber != null && this.serialNumber.equals(other.getSerialNumber())));
		}
		return equals;
	}

	/**
	 * Hash code method. The primary fields are issuer and serialNumber.
	 *
	 * @return A hash code for this object.
	 */
	public int hashCode() {
		int result = 7;
		// The issuer is hashed through its string form, so two issuers that are equal must also
		// print the same for hashCode to agree with equals. With issuer hash h1 and serial hash
		// h2, the result is 31*(31*7+h1)+h2, that is 31*(217+h1)+h2.
		result = 31 * result + ((this.issuer == null) ? 0 : this.issuer.toString().hashCode());
		result = 31 * result + ((this.serialNumber == null) ? 0 : this.serialNumber.hashCode());
		return result;
	}


	/**
	 * The certificate identifier.
	 */
	private GeneralName issuer;

	/**
	 * The certificate's serial number.
	 */
	private BigInteger serialNumber;
}
