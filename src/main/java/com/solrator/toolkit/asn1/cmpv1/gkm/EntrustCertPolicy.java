/*
 * Wraps an EntrustCertTypeInfo as a certificate policy and encodes it exactly as that structure,
 * adding no tag or SEQUENCE of its own. Both decode and toASN1Object delegate to
 * EntrustCertTypeInfo.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/*
 	EntrustCertPolicy ::= EntrustCertTypeInfo
*
*/
public class EntrustCertPolicy implements ASN1Type{
    public static final ObjectID oid =
    			new ObjectID("2.16.840.1.114027.50.12", 
				     "entrustCertPolicy");

    private EntrustCertTypeInfo certPolicy;
        
    public EntrustCertPolicy(EntrustCertTypeInfo certPolicy) {
	setCertPolicy(certPolicy);
    }

    public EntrustCertPolicy(ASN1Object obj) throws CodingException {
	decode(obj);
    }

    public EntrustCertTypeInfo getCertPolicy(){
	return certPolicy;
    }

    /**
     * Private and null-rejecting, so the wrapped value is fixed after construction except through
     * decode, and toASN1Object can always dereference it.
     */
    private void setCertPolicy(EntrustCertTypeInfo certPolicy) {
	if (certPolicy == null) {
	    throw new IllegalArgumentException("'certPolicy' cannot be null");
	}
	this.certPolicy = certPolicy;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
	try {
	    // Any failure, including one from the nested decoder, becomes a CodingException with this
	    // class's prefix before the inner message.
	    this.certPolicy = new EntrustCertTypeInfo(obj);
	} catch (Exception ex) {
	    throw new CodingException("EntrustCertPolicy decode error - "
				      + ex.getMessage());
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
	return this.certPolicy.toASN1Object();
    }

    //
    // Method principally for debugging.
    //
    public String toString() {
	return ASN1.print(toASN1Object());
    }
}
