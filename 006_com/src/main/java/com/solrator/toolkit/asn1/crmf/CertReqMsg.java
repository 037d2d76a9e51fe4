package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.crmf.regInfo.CertReq;
import com.solrator.toolkit.asn1.crmf.regInfo.UTF8Pairs;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

/**
 * This class represents the CertReqMsg data structure.
 * 
 * <p><b>ASN.1 Definition:</b></p>
 * 
 * <PRE>
 *    CertReqMsg ::= SEQUENCE {
 *      certReq   CertRequest,
 *      pop     ProofOfPossession   OPTIONAL,
 *      -- content depends upon key type
 *      regInfo   SEQUENCE SIZE(1..MAX) OF AttributeTypeAndValue OPTIONAL }
 * </PRE>
 *
 */
public class CertReqMsg implements ASN1Type {
	/**
	 * Default constructor.
	 * 
	 * <P>This constructor is used for constructing new CertReqMsg.</P>
	 * 
	 * @param certReq the CertRequest of this message.
	 * @exception IllegalArgumentException If certReq is null.
	 */
	public CertReqMsg(final CertRequest certReq) {
		if (certReq == null) {
			throw new IllegalArgumentException("CertReqMsg - 'certReq' cannot be null");
		}
		this.certReq = certReq;
		// regInfos starts empty, never null, so countRegInfos and getRegInfo work before any
		// addRegInfo call.
		this.regInfos = new Vector();
	}

	/**
	 * <P>Constructor accepting an Encoded CertReqMsg.</P>
	 * 
	 * @param obj The Encoded CertReqMsg.
	 * @exception CodingException when the CertReqMsg could not be decoded.
	 */
	public CertReqMsg(final ASN1Object obj) throws CodingException {
		// ASN sequence
		this.decode(obj);
	}

	/**
	 * Acessor method for certReq.
	 *
	 * @return the CertRequest for this message.
	 */
	public CertRequest getCertReq() {
		return this.certReq;
	}
	// getCertReq()


	/**
	 * Acessor method for pop.
	 *
	 * @return the ProofOfPossession for this message.
	 */
	public ProofOfPossession getPOP() {
		return this.pop;
	}
	// getPOP()


    /**
     * Acessor method for regInfo array.
     *
     * @return The list of AttributeTypeAndValue in this message.
     */
    public AttributeTypeAndValue [] getRegInfo() {
        // A new array is returned on each call. Replacing its entries does not change this
        // message, but the entry objects are shared with it.
        final AttributeTypeAndValue[] ret = new AttributeTypeAndValue[this.regInfos.size()];
        return (AttributeTypeAndValue[])this.regInfos.toArray(ret);
    }
    // getRegInfo()


	/**
	 * Mutator method for pop.
	 *
	 * @param pop This struct's ProofOfPossesion.
	 */
	public void setPOP(final ProofOfPossession pop) {
		this.pop = pop;
	}
	// setPOP()


	/**
	 * Method for getting the number of AttributesTypeAndValue in this message
	 *
	 * @return The number of AttributesTypeAndValue this message contains.
	 */
	public int countRegInfos() {
		return this.regInfos.size();
	}
	// countRegInfos()


    /**
     * Append an AttributesTypeAndValue to this message's regInfo array.
     * UTF8Pairs and CertReq values are converted to their specific types;
     * other types are appended as they are.
     *
     * @param attr to append; null is ignored.
     * @exception IllegalArgumentException The Value did not correspond to the ObjectID type.
     */
    public void addRegInfo(AttributeTypeAndValue attr)
    {
        // A null attribute is skipped silently rather than stored, so regInfos never holds null.
        if( attr == null )
        {
            return;
        }
        // Instantiate the proper object given the object ID
        ObjectID type = attr.getType();
        try {
            // Known types are decoded again into their own classes so callers can cast entries to
            // UTF8Pairs or CertReq. If that decoding fails, nothing is added.
            if( type.equals( UTF8Pairs.oid ) ){
                attr = new  UTF8Pairs(attr.toASN1Object());
            }
            else if( type.equals( CertReq.oid ) ){
                attr = new  CertReq(attr.toASN1Object());
            }
        } catch( Exception e ) {
            throw new IllegalArgumentException( "CertReqMsg - regInfo has an invalid 'value' for its 'type'" );
        }
        this.regInfos.add(attr);
    }
    // addRegInfo()



	/**
	 * Decode the passed in Encoded CertReqMsg.
	 *
	 * @param obj The Encoded object to decode.
	 * @exception CodingException If obj is not an Encoded CertReqMsg or
	 * contains invalid elements.
	 */
	public void decode(final ASN1Object obj) throws CodingException {
		// reset state.
		this.pop = null;
		// Optional state is cleared before parsing, so a repeated or failed decode does not keep
		// an earlier pop or regInfo.
		this.regInfos = new Vector();
		try {
			SEQUENCE seq;
			try {
				// A null obj passes this cast and then fails at countComponents. It is reported as
				// CodingException, unlike the other structures here, which throw
				// IllegalArgumentException.
				seq = (SEQUENCE)obj;
			}
			catch(Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			final int numComps = seq.countComponents();
			if (numComps < 1) {
				throw new CodingException("not enough components");
			}
			// At most three components are allowed: certReq, pop and regInfo.
			if (numComps > 3)
        {
				throw new CodingException("too many components");
			}
			int i = 0;
			try {
				this.certReq = new CertRequest(seq.getComponentAt(i++));
			}
			catch(Exception e) {
				throw new CodingException("'certReq': " + e.getMessage());
			}
			while (i < numComps)
      {
				// The optional parts are told apart by tag. pop is taken from the first
				// context-specific component (tag class 128), and regInfo is a plain SEQUENCE.
				// Each is accepted at most once, and pop must come before regInfo.
				final ASN1Object bodyObj = seq.getComponentAt(i);
				// context-specific tag class
				if (bodyObj.getAsnType().getTagClass() == 128
            && this.pop == null)
        {
					try
          {
						this.pop = new ProofOfPossession(bodyObj);
						i++;
					}
					catch(Exception e)
          {
						throw new CodingException("'pop': " + e.getMessage());
					}
				}
        else if (bodyObj.isA(ASN.SEQUENCE)
                    && this.regInfos.isEmpty())
        {
					final int numAttributes = bodyObj.countComponents();
					// SIZE(1..MAX) forbids an empty regInfo, so an empty SEQUENCE is rejected.
					if (numAttributes < 1)
          {
						throw new CodingException("'regInfo' must contain at least one component");
					}
					try
          {
						for (int j = 0; j < numAttributes; j++)
            {
							final ASN1Object regInfoObj = bodyObj.getComponentAt(j);
							// Each entry goes through addRegInfo, so decoded UTF8Pairs and CertReq
							// values get the same specific classes as values added by hand.
							this.addRegInfo(new AttributeTypeAndValue(regInfoObj));
						}
					}
					catch(Exception e)
          {
						throw new CodingException("'regInfo': " + e.getMessage());
					}
					// regInfo must be the last component, so anything after it is rejected.
					if (++i < numComps)
          {
						throw new CodingException("'regInfo' must be the last component");
					}
					break;
				}
        else
        {
					throw new CodingException("invalid optional component");
				}
			}
		}
		catch(Exception e) {
			throw new CodingException("CertReqMsg not coded properly - " + e.getMessage());
		}	// try
	} // decode

	/**
	 * Encode this CertReqMsg into an Encoded CertReqMsg.
	 *
	 * @return A newly allocated Encoded CertReqMsg.
	 */
	public ASN1Object toASN1Object() {
		final SEQUENCE result = new SEQUENCE();
		// Components are written in the order decode expects: certReq, then pop, then regInfo.
		result.addComponent(this.certReq.toASN1Object());
		if (this.pop != null) {
			result.addComponent(this.pop.toASN1Object());
		}
		final int size = this.regInfos.size();
		// An empty list is left out entirely, because decode rejects a regInfo with no components.
		// This keeps the output decodable.
		if (size > 0) {
			final SEQUENCE regInfo = new SEQUENCE();
			for (int i = 0; i < size; i++) {
				regInfo.addComponent(((AttributeTypeAndValue)this.regInfos.get(i)).toASN1Object());
			}
			result.addComponent(regInfo);
		}
		return result;
	} // toASN1Object

	/**
	 * Returns a printable representation of the CertReqMsg with all contents
	 * DER decoded (and printable).
	 *
	 * @return The printable representation.
	 */
	public String toString() {
		return ASN1.print(this.toASN1Object());
	} // toString


	/**
	 * The CertRequest.
	 */
	private CertRequest certReq;

	/**
	 * The ProofOfPossession, may be null.
	 */
	private ProofOfPossession pop;

	/**
	 * The RegInfo optional fields.
	 */
	private Vector regInfos;
}
