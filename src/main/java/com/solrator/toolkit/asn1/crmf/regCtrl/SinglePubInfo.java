/*
 * Describes one publication target: a method number and an optional location as a GeneralName. It
 * is a plain ASN.1 type rather than a typed attribute, and it is used as the list element inside
 * PKIPublicationInfo. Unlike the attribute classes, nothing is cached: toASN1Object builds the
 * SEQUENCE from the fields each time it is called. decode accepts one or two components and reads
 * them in the order toASN1Object writes them.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;

/**
 * SinglePubInfo ::= SEQUENCE {
 *	pubMethod			INTEGER {
 *	dontCare 	(0),
 *	x500 		(1),
 *	web		(2),
 *	ldap		(3)	},
 *	pubLocation	GeneralName OPTIONAL }
 */
public class SinglePubInfo implements ASN1Type {

	/* -----------------------------------------------------------
     * ASN.1 definition of a SinglePubInfo
     * ----------------------------------------------------------- */
	public static final byte pubMethod_dontCare	= 0;
	public static final byte pubMethod_x500		= 1;
	public static final byte pubMethod_web		= 2;
	public static final byte pubMethod_ldap		= 3;

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */
	private int			pubMethod;
	private GeneralName pubLocation;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public SinglePubInfo(int pubMethod) {
		// Any int is stored as the method; the location stays null until setPubLocation is called.
		this.pubMethod	= pubMethod;
	}

	public SinglePubInfo(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public int getPubMethod() {
		return this.pubMethod;
	}

	public GeneralName getPubLocation() {
		return this.pubLocation;
	}

	/* -----------------------------------------------------------
     * set access methods
     * ----------------------------------------------------------- */
	public void setPubLocation(GeneralName pubLocation) {
		// Trial encoding rejects a location that cannot be turned into ASN.1; a null argument also
		// lands here, since the call on null throws, so a location cannot be cleared once set.
		try {
			pubLocation.toASN1Object();
		}
		catch(Exception e) {
			throw new IllegalArgumentException(
				"SinglePubInfo - invalid 'pubLocation': " +
				e.getMessage());
		}
		this.pubLocation = pubLocation;
	}

	/* -----------------------------------------------------------
     * Implementation of ASN1Type methods
     * ----------------------------------------------------------- */

	/**
	 * Decodes a SinglePubInfo from the passed ASN1Object.
	 *
	 * @param ai_obj The SinglePubInfo as ASN1Object.
	 */
	public void decode(ASN1Object ai_obj) throws CodingException {

		try {
			SEQUENCE seq;
			int 	countComponents;
			int	nextComponent	= 0;
			try {
				// The input is the SinglePubInfo SEQUENCE itself, with no type and value split as
				// in the attribute classes.
				seq	= (SEQUENCE)ai_obj;
			}
			catch(Exception e) {
				throw new CodingException("SinglePubInfo must be a SEQUENCE");
			}
			// Only pubMethod is required; one component means no location, two means a location
			// follows.
			countComponents = seq.countComponents();
			if (countComponents > 2) {
				throw new CodingException("too many components");
			}
			else if (countComponents < 1) {
				throw new CodingException("not enough components");
			}
			try {
				// The INTEGER is read as a BigInteger and narrowed to int.
				this.pubMethod =
					((BigInteger)((INTEGER)seq.getComponentAt(nextComponent++)).getValue()).intValue();
			}
			catch(Exception e) {
				throw new CodingException("'pubMethod' must be an INTEGER");
			}
			// The second component, when present, is parsed as a GeneralName for pubLocation.
			if (countComponents > nextComponent) {
				try {
					this.pubLocation =
						new GeneralName(seq.getComponentAt(nextComponent++));
				}
				catch(Exception e) {
					throw new CodingException("'pubLocation': " + e.getMessage());
				}
			}
		}
		catch(Exception e) {
			// Wraps every inner error under a single "SinglePubInfo decode error - " prefix;
			// PKIPublicationInfo adds its own prefix on top.
			throw new CodingException("SinglePubInfo decode error - " +
						e.getMessage());
		}
	}

    /**************************************************************/
	public ASN1Object toASN1Object() {

		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(this.pubMethod));
		// With no location the output is a one-element SEQUENCE, which decode accepts.
		if (this.pubLocation != null) {
			try {
				seq.addComponent(this.pubLocation.toASN1Object());
			}
			catch(Exception e) {
				;
			}
		}
		return seq;
	}

	/**************************************************************/
	public String toString() {

		return ASN1.print(this.toASN1Object());
	}
}
