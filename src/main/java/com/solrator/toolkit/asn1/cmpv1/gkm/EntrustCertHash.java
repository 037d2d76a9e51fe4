/*
 * Pairs a certificate hash with the integer id of its certificate request and converts the pair to
 * and from a two-element ASN.1 SEQUENCE through the IAIK library. Both fields are required; the
 * constructor and decode set them through private setters that reject null, so outside decode no
 * method changes them after construction.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/*
 	EntrustCertHash
	
	EntrustCertHash ::= SEQUENCE {
		certHash OCTET STRING,
		certReqId INTEGER,
		...
	}

*
*
 */
public class EntrustCertHash implements ASN1Type{

    /**
     * Stored and returned as the same array reference, so changing the array passed in or returned
     * by getCertHash changes this object.
     */
    private byte []certHash;

    private BigInteger certReqId;
    
    public EntrustCertHash(byte [] certHash, BigInteger certReqId) {
	setCertHash(certHash);
	setCertReqId(certReqId);
    }
    
    public EntrustCertHash(ASN1Object obj) throws CodingException {
	decode(obj);
    }

    public byte [] getCertHash(){
	return certHash;
    }

    public BigInteger getCertReqId(){
	return certReqId;
    }

    private void setCertHash(byte [] certHash) {
	if (certHash == null) {
	    throw new IllegalArgumentException("'certHash' cannot be null");
	}
	this.certHash = certHash;
    }

    private void setCertReqId(BigInteger certReqId) {
	if (certReqId == null) {
	    throw new IllegalArgumentException("'certReqId' cannot be null");
	}
	this.certReqId = certReqId;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
	try {
	    SEQUENCE seq;
	    try {
		seq = (SEQUENCE)obj;
	    } catch(Exception ex) {
		throw new CodingException("EntrustCertHash must be a SEQUENCE");
	    }
	    int size = seq.countComponents();
	    // Exactly two components are accepted, in order: the OCTET STRING first, then the INTEGER.
	    if (size < 2) {
		throw new CodingException("not enough components");
	    }
	    if (size > 2) {
		throw new CodingException("too many components");
	    }
	    int index = 0;

	    try {
		OCTET_STRING ocs = (OCTET_STRING)seq.getComponentAt(index++);
		setCertHash((byte[])ocs.getValue());
	    } catch (Exception ex) {
		throw new CodingException("'certHash' must be an OCTET_STRING");
	    }
	    try {
		INTEGER value = (INTEGER)seq.getComponentAt(index++);
		setCertReqId((BigInteger)value.getValue());
	    } catch(Exception ex) {
		throw new CodingException("'certReqId' must be an INTEGER");
	    }
	} catch (Exception ex) {
	    // The inner message keeps its text behind the class prefix, e.g. "EntrustCertHash decode
	    // error - 'certReqId' must be an INTEGER".
	    throw new CodingException("EntrustCertHash decode error - "
				      + ex.getMessage());
	}
    }

    public ASN1Object toASN1Object() {
	SEQUENCE seq = new SEQUENCE();
	seq.addComponent(new OCTET_STRING(certHash));
	seq.addComponent(new INTEGER(certReqId));
	return seq;
    }

    public String toString() {
	return ASN1.print(toASN1Object());
    }
}
