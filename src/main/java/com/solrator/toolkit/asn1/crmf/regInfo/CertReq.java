package com.solrator.toolkit.asn1.crmf.regInfo;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertRequest;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The regInfo-certReq attribute
 */

public class CertReq extends AttributeTypeAndValue
        implements ASN1Type {

    /**
     * Object identifier written as the type of this attribute and used to tag it when encoding.
     */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.2.2");

    private CertRequest certRequest;


    /**
     * Constructs a CertReq specifying the contained CertRequest
     */
    public CertReq(CertRequest value) {
        if ( value == null ) {
            throw new IllegalArgumentException("CertReq - 'certReq' cannot " +
                                              "be null");
        }
        this.certRequest = value;
        m_type = oid;
        // m_type must be set along with m_value, because toASN1Object writes both.
        m_value = buildValue();
    }


    /**
     * Constructs a CertReq from the specified ASN1Object
     * @throws CodingException 
     */
    public CertReq(ASN1Object asn1Object) throws CodingException {
        decode(asn1Object);
    }

    /**
     * Gets the contained CertReq.
     */
    public CertRequest getCertReq() {
        return certRequest;
    }

    /**
     *
     *  CertReqValue ::= CertRequest
     */
     /**
      * Decodes the passed ASN1Object.
     * @throws CodingException 
      */
    public void decode(ASN1Object obj) throws CodingException {
        super.decode(obj);

        // Any failure building the CertRequest from m_value surfaces as a CodingException, so
        // callers see a single exception type.
        try {
            certRequest = new CertRequest(m_value);
        } catch ( Exception e ) {
            throw new CodingException("CertReq decode error - CertReq must " +
                                     "be a CertRequest");
        }
    }


    /**
     * Converts this AttributeTypeAndValue to an equivalent ASN1Object.
     *   1.3.6.1.5.5.7.5.2.2 CertReq
     */
    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(m_type);
        sequence.addComponent(m_value);
        return sequence;
    }


    /**
     * Obtains a string representation.
     */
    public String toString() {
        return ASN1.print(toASN1Object());
    }

    /**
     * Builds the structured value of this attribute.
     */
    private ASN1Object buildValue() {
        return certRequest.toASN1Object();
    }

}
