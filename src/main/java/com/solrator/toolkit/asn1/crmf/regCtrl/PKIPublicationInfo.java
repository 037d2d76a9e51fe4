/*
 * Describes a publication request made of an action, dontPublish (0) or pleasePublish (1), and an
 * optional list of SinglePubInfo entries, held as a typed attribute. m_value is rebuilt by
 * encodeValue whenever the fields change, in each field constructor and in addPubInfo, so the
 * encoded value stays in step with action and pubInfos. Adding an entry switches the action to
 * pleasePublish. decode enforces the matching rules on input: entries may not appear with
 * dontPublish, and a list that is present must not be empty.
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

import java.math.BigInteger;
import java.util.Vector;

/**
 * PKIPublicationInfo ::= SEQUENCE {
 *	action	INTEGER {
 *		dontPublish	(0),
 *		pleasePublish	(1) },
 *	pubInfos	SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
 */
public class PKIPublicationInfo extends AttributeTypeAndValue
									implements ASN1Type {
	/* -----------------------------------------------------------
     * ASN.1 definition of the PKIPublicationInfo
     * ----------------------------------------------------------- */
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.3");

	public static final byte action_dontPublish	= 0;
	public static final byte action_pleasePublish	= 1;

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */
	private int			action;
	/**
	 * Holds SinglePubInfo objects in insertion order; encodeValue writes them in this order.
	 */
	private Vector		pubInfos;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public PKIPublicationInfo(int action) {
		// Any int is stored as the action and encoded as given; the list starts empty, so no
		// pubInfos component is written.
		this.action	= action;
		this.pubInfos	= new Vector();
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	public PKIPublicationInfo(boolean publish) {
		if(publish) {
			this.action = action_pleasePublish;
		} else {
			this.action = action_dontPublish;
		}
		this.pubInfos	= new Vector();
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	public PKIPublicationInfo(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public int getAction() {
		return this.action;
	}

	/**
	 * Returns a new array sized to the list; the entries are the same SinglePubInfo objects held
	 * in the list.
	 */
	public SinglePubInfo[] getPubInfos() {
		SinglePubInfo[] pubInfos =
			new SinglePubInfo[this.pubInfos.size()];
		return (SinglePubInfo[])this.pubInfos.toArray(pubInfos);
	}

	/* -----------------------------------------------------------
     * change access methods
     * ----------------------------------------------------------- */
	public void addPubInfo(SinglePubInfo sPI) {
		// A null entry is ignored, leaving both the action and the encoded value unchanged.
		if (sPI == null) {
			return;
		}
		// Any entry forces pleasePublish, so the object never encodes entries together with
		// dontPublish, which decode would reject.
		this.action	= action_pleasePublish;
		this.pubInfos.addElement(sPI);
		this.m_value	= this.encodeValue();
	}

	/* -----------------------------------------------------------
     * Implementation of ASN1Type methods
     * ----------------------------------------------------------- */

	/**
	 * Decodes a PKIPublicationInfo from the passed ASN1Object.
	 *
	 * @param ai_obj The PKIPublicationInfo as ASN1Object.
	 */
	public void decode(ASN1Object ai_obj) throws CodingException {

		// Reset before parsing, so entries from an earlier decode do not carry over; when called
		// from the ASN1Object constructor this also gives the field its first value.
		this.pubInfos = new Vector();
		super.decode(ai_obj);
		try {
			SEQUENCE seq;
			int 	countComponents;
			int	nextComponent	= 0;
			try {
				seq	= (SEQUENCE)m_value;
			}
			catch(Exception e) {
				throw new CodingException("PKIPublicationInfo must be a SEQUENCE");
			}
			// The SEQUENCE must hold the action and at most the pubInfos list, so one or two
			// components are accepted.
			countComponents = seq.countComponents();
			if (countComponents > 2) {
				throw new CodingException("too many components");
			}
			else if (countComponents < 1) {
				throw new CodingException("not enough components");
			}
			try {
				this.action = ((BigInteger)((INTEGER)seq.getComponentAt(nextComponent++)).getValue()).intValue();
			}
			catch(Exception e) {
				throw new CodingException("'action' must be an INTEGER");
			}
			// A second component can only be the pubInfos list.
			if (countComponents > nextComponent) {
				// For example, action 0 followed by a list is rejected even if the list is well
				// formed.
				if (this.action == action_dontPublish) {
					throw new CodingException(
						"'pubInfos' cannot be present if action "+
						"is 'dontPublish'");
				}
				SEQUENCE pubInfosSeq;
				try {
					pubInfosSeq =
						(SEQUENCE)seq.getComponentAt(nextComponent++);
				}
				catch(Exception e) {
					throw new CodingException(
						"'pubInfos' must be a SEQUENCE");
				}
				int piCount	= pubInfosSeq.countComponents();
				// The list, when present, must hold at least one entry.
				if (piCount<1) {
					throw new CodingException(
							"'pubInfos' must contain at least one element");
				}
				try {
					for(int i=0; i<piCount; i++) {
						this.pubInfos.addElement(new
							SinglePubInfo(pubInfosSeq.getComponentAt(i)));
					}
				}
				catch(Exception e) {
					throw new CodingException("'pubInfos': " + e.getMessage());
				}
			}
		}
		catch(Exception e) {
			throw new CodingException("PKIPublicationInfo decode error - " +
						e.getMessage());
		}
	}

    /**************************************************************/
	public ASN1Object toASN1Object() {

        SEQUENCE seq = new SEQUENCE();

		seq.addComponent(this.m_type);
		// The value is taken through the inherited getValue rather than the field directly.
		seq.addComponent(this.getValue());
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
	 * Encode the value of this PKIPublicationInfo.
	 */
	private ASN1Object encodeValue() {

		SEQUENCE seq =  new SEQUENCE();
		seq.addComponent(new INTEGER(this.action));
		int	numPubInfos	= this.pubInfos.size();
		// An empty list is left out entirely instead of written as an empty SEQUENCE, which decode
		// would reject.
		if (numPubInfos>0) {
			SEQUENCE pubInfosSeq = new SEQUENCE();
			for(int i=0; i<numPubInfos; i++) {
				pubInfosSeq.addComponent(((SinglePubInfo)this.pubInfos.elementAt(i)).toASN1Object());
			}
			seq.addComponent(pubInfosSeq);
		}
		return seq;
	}

}
