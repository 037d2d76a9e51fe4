package com.solrator.toolkit.asn1.crmf.regInfo;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * The regInfo-utf8Pairs attribute
 */

public class UTF8Pairs extends AttributeTypeAndValue
        implements ASN1Type {

    /**
     * Object identifier written as the type of this attribute and used to tag it when encoding.
     */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.2.1");

    private String utf8Pairs;


    /**
     * Constructs a UTF8Pairs specifying the contained String
     */
    public UTF8Pairs(String str) {
        if ( str == null ) {
            throw new IllegalArgumentException("UTF8Pairs - 'utf8Pairs' " +
                                              "cannot be null");
        }
        this.utf8Pairs = str;
        m_type = oid;
        // m_type must be set along with m_value, because toASN1Object writes both.
        m_value = buildValue();
    }


    /**
     * Constructs a UTF8Pairs from the passed ASN1Object
     * @throws CodingException 
     */
    public UTF8Pairs(ASN1Object asn1Object) throws CodingException {
        decode(asn1Object);
    }

    /**
     * Gets the contained UTF8 string.
     */
    public String getUTF8Pairs() {
        return utf8Pairs;
    }

    /**
     *     UTF8PairsValue ::= DERUTF8String
     */
     /**
      * Decodes the passed ASN1Object.
     * @throws CodingException 
      */
    public void decode(ASN1Object obj) throws CodingException {
        super.decode(obj);

        // A value of any other string type fails the cast, and that failure is reported as a
        // CodingException.
        try {
            utf8Pairs = ((UTF8String)m_value).toString();
        } catch ( Exception e ) {
            throw new CodingException("UTF8Pairs decode error - UTF8Pairs " +
                                     "must be a UTF8String");
        }
    }


    /**
     * Converts this AttributeTypeAndValue to an equivalent ASN1Object.
     * 1.3.6.1.5.5.7.5.2.1 UTF8Pairs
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
        // Use the UTF8 string type
        return new UTF8String(utf8Pairs);
    }

}
