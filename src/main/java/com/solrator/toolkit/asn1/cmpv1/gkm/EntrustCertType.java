/*
 * Wraps an EntrustCertInfoId as a certificate type and encodes it exactly as that identifier's
 * SEQUENCE, with no tag or SEQUENCE of its own. Construction and decode both end with a non-null
 * identifier, which toASN1Object relies on when it delegates.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/*
 	EntrustCertType ::= EntrustCertInfoId
*
*/
public class EntrustCertType implements ASN1Type{
    public static final ObjectID oid =
    			new ObjectID("2.16.840.1.114027.50.7", 
				     "entrustCertType");

    private EntrustCertInfoId certType;
        
    public EntrustCertType(EntrustCertInfoId certType) {
	setCertType(certType);
    }

    public EntrustCertType(ASN1Object obj) throws CodingException {
	decode(obj);
    }

    public EntrustCertInfoId getCertType(){
	return certType;
    }

    /**
     * Private and null-rejecting, so the wrapped identifier can only change through decode.
     */
    private void setCertType(EntrustCertInfoId certType) {
	if (certType == null) {
	    throw new IllegalArgumentException("'certType' cannot be null");
	}
	this.certType = certType;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
	try {
	    // The nested decoder's own prefix stays inside the message, e.g. "EntrustCertType decode
	    // error - EntrustCertInfoId decode error - too many components".
	    this.certType = new EntrustCertInfoId(obj);
	} catch (Exception ex) {
	    throw new CodingException("EntrustCertType decode error"
				      + " - " + ex.getMessage());
	}
    }

    /**  
     * Converts this object to its corresponding ASN1 type.  
     * <p> 
     *  @return ASN1Object an ASN1 object which represents
     * 		 this type.
     *
     */
    public ASN1Object toASN1Object() {
	return this.certType.toASN1Object();
    }

    //
    // Method principally for debugging.
    //
    public String toString() {
	return ASN1.print(toASN1Object());
    }
}
