/*
 * Identifies a certificate by issuer name and serial number, held as a typed attribute whose value
 * is a SEQUENCE of a GeneralName and an INTEGER. There are three ways in: an explicit issuer and
 * serial, an X509Certificate whose issuer DN and serial are copied, or decode from ASN.1. Each
 * constructor that takes fields sets issuer and serialNumber before calling encodeValue, which
 * reads them to fill m_value. decode reverses encodeValue, expecting the same two components in
 * the same order.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * OldCertId ::= CertId
 */
public class OldCertId extends AttributeTypeAndValue
									implements ASN1Type {

	/* -----------------------------------------------------------
     * ASN.1 definition of the OldCertID
     * ----------------------------------------------------------- */
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.5");

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */

	private GeneralName	issuer;
	private BigInteger	serialNumber;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public OldCertId(GeneralName issuer, BigInteger serialNumber) {
		if (issuer == null) {
			throw new IllegalArgumentException(
				"OldCertId - 'issuer' cannot be null");
        }
		if (serialNumber == null) {
			throw new IllegalArgumentException(
				"OldCertId - 'serialNumber' cannot be null");
		}
		// Trial encoding of the issuer, so a GeneralName that cannot be turned into ASN.1 is
		// rejected here with the cause's message rather than later during encoding.
		try {
			issuer.toASN1Object();
		}
		catch(Exception e) {
			throw new IllegalArgumentException(
				"OldCertId - 'issuer' is not valid: " + e.getMessage());
		}
		this.issuer 	= issuer;
		this.serialNumber	= serialNumber;
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	/**
     * Constructor used to return an oldCertID
     * created from a X509 Certificate
     */
	public OldCertId(X509Certificate oldCert) {
		if (oldCert == null) {
			throw new IllegalArgumentException(
				"OldCertId - 'oldCert' cannot be null");
		}
		// The certificate's issuer distinguished name is wrapped as a directoryName GeneralName,
		// the same form decode rebuilds from the first component.
		this.issuer 	= new GeneralName(GeneralName.directoryName,
										  oldCert.getIssuerDN());
		this.serialNumber	= oldCert.getSerialNumber();
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	public OldCertId(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public GeneralName getIssuer() {
		return this.issuer;
	}

	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	/**************************************************************/
    /**
     * Parses an ASN1 component.
     * @param ai_obj The ASN1 component to parse
     *
     * @exception CodingException occurs if an error is detected.
     */
    public void decode(ASN1Object ai_obj) throws CodingException {

		// super.decode splits the input into type and value; the rest of this method interprets
		// m_value only.
		super.decode(ai_obj);
		try {
			SEQUENCE seq;
			int 	countComponents;
			int	nextComponent	= 0;
			try {
				seq = (SEQUENCE)m_value;
			}
			catch(Exception e) {
				throw new CodingException("OldCertId must be a SEQUENCE");
			}
			// The value must have exactly two components; for example, a SEQUENCE holding only an
			// issuer gives "not enough components", which the outer catch turns into "OldCertId
			// decode error - not enough components".
			countComponents = seq.countComponents();
			if (countComponents > 2) {
				throw new CodingException("too many components");
			}
			else if (countComponents < 2) {
				throw new CodingException("not enough components");
			}
			try {
				// nextComponent is the component index: 0 for issuer, 1 for serialNumber.
				this.issuer = new GeneralName(seq.getComponentAt(nextComponent++));
			}
			catch(Exception e) {
				throw new CodingException("'issuer': " + e.getMessage());
			}
			try {
				// The INTEGER's value is cast to BigInteger; a component of any other type lands
				// in the catch and is reported as not an INTEGER.
				this.serialNumber =
					(BigInteger)((INTEGER)seq.getComponentAt(nextComponent++)).getValue();
			}
			catch(Exception e) {
				throw new CodingException("'serialNumber' must be an INTEGER");
			}
		}
		catch(Exception e) {
			// Every inner failure, including the CodingExceptions thrown above, is rewrapped here,
			// so callers always see the "OldCertId decode error - " prefix.
			throw new CodingException("OldCertId decode error - " +
						e.getMessage());
		}
    }

	/**************************************************************/
	public ASN1Object toASN1Object() {

        SEQUENCE seq = new SEQUENCE();

		seq.addComponent(this.m_type);
		seq.addComponent(this.m_value);
		return seq;
	}

	/**************************************************************/
	public String toString() {
		return ASN1.print(this.toASN1Object());
	}

	/* -----------------------------------------------------------
     * Encoding methods
     * ----------------------------------------------------------- */
	/**
	 * Encode the value of this OldCertId.
	 * The fields must have been set before in the member field.
	 */
	private ASN1Object encodeValue() {
		// Issuer is added before the serial number, matching the component order decode reads
		// back.
		SEQUENCE seq = new SEQUENCE();
		try {
			seq.addComponent(this.issuer.toASN1Object());
		}
		catch(Exception e) {}
		seq.addComponent(new INTEGER(this.serialNumber));
		return seq;
	}
}
