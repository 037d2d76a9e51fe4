/*
 * Holds a required certificate definition identifier and an optional certificate type identifier,
 * each an EntrustCertInfoId, and converts them to and from an ASN.1 SEQUENCE where each is wrapped
 * in a context-specific tag, [0] for the type and [1] for the definition. The constructor takes
 * only the required definition; setCertTypeId adds the optional type or, given null, removes it.
 * decode dispatches on tag numbers, so component order does not matter to it, while toASN1Object
 * always writes [0] before [1].
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/*
 	EntrustCertTypeAndDefn
 	
	EntrustCertTypeAndDefn ::= SEQUENCE {
		certTypeId [0] EntrustCertInfoId OPTIONAL,
		certDefnId [1] EntrustCertInfoId,
		...
	}
*
*/
public class EntrustCertTypeAndDefn implements ASN1Type{
    public static final ObjectID oid =
    			new ObjectID("2.16.840.1.114027.50.10", 
				     "entrustCertTypeAndDefn");

    /**
     * Tag numbers of the two wrappers; decode switches on them and toASN1Object writes with them,
     * so both change together.
     */
    private static final byte CERT_TYPE_ID_TAG = 0x00;

    private static final byte CERT_DEFN_ID_TAG = 0x01;

    private EntrustCertInfoId certTypeId;

    private EntrustCertInfoId certDefnId;
        
    public EntrustCertTypeAndDefn(EntrustCertInfoId certDefnId) {
	setCertDefnId(certDefnId);
    }

    public EntrustCertTypeAndDefn(ASN1Object obj) throws CodingException {
	decode(obj);
    }

    public EntrustCertInfoId getCertTypeId(){
	return certTypeId;
    }

    public EntrustCertInfoId getCertDefnId(){
	return certDefnId;
    }

    public void setCertTypeId(EntrustCertInfoId certTypeId) {
	this.certTypeId = certTypeId;
    }

    private void setCertDefnId(EntrustCertInfoId certDefnId) {
	if (certDefnId == null) {
	    throw new IllegalArgumentException("'certDefnId' cannot be null");
	}
	this.certDefnId = certDefnId;
    }


    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
	// Both fields are cleared so the duplicate checks below see only this SEQUENCE's components
	// and a stale value cannot satisfy the required-field check.
	this.certTypeId = null;
	this.certDefnId = null;
	ASN1Object av = null;
	try {
	    SEQUENCE seq;
	    try {
		seq = (SEQUENCE)obj;
	    } catch(Exception ex) {
		throw new CodingException("must be a SEQUENCE");
	    }
	    int size = seq.countComponents();
	    if (size < 1) {
		throw new CodingException("not enough components");
	    }
	    if (size > 2) {
		throw new CodingException("too many components");
	    }
	    CON_SPEC con_spec;
	    // Each component is routed by its tag, so { [1] x } and { [1] x, [0] y } both decode,
	    // while a repeated tag or any tag other than 0 or 1 fails.
	    for (int count = 0; count < size; count++) {
		try {
		    con_spec = (CON_SPEC)seq.getComponentAt(count);
		} catch (Exception ex) {
		    throw new CodingException("components must be CON_SPECs");
		}

		switch(con_spec.getAsnType().getTag()) {

		case CERT_TYPE_ID_TAG:
		    if (this.certTypeId != null) {
			throw new CodingException("structure contains multiple "
						  + "'certTypeId' components");
		    }
		    try {
			this.certTypeId = new
			    EntrustCertInfoId((ASN1Object)con_spec.getValue());
		    } catch (Exception ace) {
			throw new CodingException("'certTypeId': "+ace.getMessage());
		    }
		    break;

		case CERT_DEFN_ID_TAG:
		    if (this.certDefnId != null) {
			throw new CodingException("structure contains multiple "
						  + "'certDefnId' components");
		    }
		    try {
			this.certDefnId = new
			    EntrustCertInfoId((ASN1Object)con_spec.getValue());
		    } catch (Exception ace) {
			throw new CodingException("'certDefnId': "+ace.getMessage());
		    }
		    break;

		default:
		    throw new CodingException("invalid component tag '" 
					      + con_spec.getAsnType().getTag() + "'");
		}

	    }
	    // A SEQUENCE holding only a [0] component reaches this check with certDefnId still null.
	    if (this.certDefnId == null) {
		throw new CodingException("'certDefnId' is a required component, but was not found");
	    }
	} catch (CodingException cex) {
	    // Only CodingException is caught here, and its message gains the class name as a prefix.
	    throw new CodingException("EntrustCertTypeAndDefn decode error" + 
				      " - " + cex.getMessage());
	} 
    }

    /**  
     * Converts this object to its corresponding ASN1 type.
     * <p>
     *  @return ASN1Object an ASN1 object which represents
     *           this type.
     *
     */
    public ASN1Object toASN1Object() {
	SEQUENCE seq = new SEQUENCE();
	if (this.certTypeId != null)
	    seq.addComponent(new CON_SPEC(CERT_TYPE_ID_TAG, 
					  this.certTypeId.toASN1Object()));
	seq.addComponent(new CON_SPEC(CERT_DEFN_ID_TAG, 
				  this.certDefnId.toASN1Object()));
	return seq;
    }

    //
    // Method principally for debugging.
    //
    public String toString() {
	return ASN1.print(toASN1Object());
    }
}
