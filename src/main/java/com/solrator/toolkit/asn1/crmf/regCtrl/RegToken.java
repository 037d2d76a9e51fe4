/*
 * Wraps a single string as a typed attribute whose type is the oid below and whose value is the
 * string encoded as a UTF8String. The string constructor stores the token and encodes it straight
 * away. The ASN1Object constructor delegates to decode, which lets the superclass separate type
 * and value and then reads the string back from the value. toASN1Object returns a SEQUENCE of type
 * then value, and toString renders that SEQUENCE through the ASN1 printer. The same encode and
 * decode pattern is used for the string attribute in Authenticator.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * RegToken ::= UTF8String
 */
public class RegToken extends AttributeTypeAndValue implements ASN1Type {

        /* -----------------------------------------------------------
     * ASN.1 definition of the RegToken
     * ----------------------------------------------------------- */
        public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.1");

        /* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */

        private String regToken;

        /* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

        public RegToken(String regToken) {
                // A null token is rejected before anything is stored, so a constructed object
                // always has a value to encode.
                if (regToken == null) {
                        throw new IllegalArgumentException(
                                "RegToken - 'regToken' cannot be null");
                }
                // The token has to be set first, because encodeValue builds m_value from this
                // field.
                this.regToken   = regToken;
                this.m_type             = oid;
                this.m_value            = this.encodeValue();
        }

        /**
         * No field is set here; regToken and both inherited fields come from decode.
         */
        public RegToken(ASN1Object obj) throws CodingException {
                this.decode(obj);
        }

        /* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
        public String getRegToken() {
                return this.regToken;
        }

        /**************************************************************/
    /**
     * Parses an ASN1 component.
     * @param ai_obj The ASN1 component to parse
     *
     * @exception CodingException occurs if an error is detected.
     */
    public void decode(ASN1Object ai_obj) throws CodingException {

                super.decode(ai_obj);
                try {
                        // Reads m_value as split off by super.decode; a value that is not a
                        // UTF8String fails the cast and is reported as a CodingException.
                        this.regToken = ((UTF8String)this.m_value).toString();
                }
                catch(Exception e) {
                        throw new CodingException(
                                "RegToken decode error - RegToken must be a UTF8String");
                }
    }

        /**************************************************************/
        public ASN1Object toASN1Object() {

        // The type is added before the value, giving SEQUENCE { type, value }.
        SEQUENCE seq = new SEQUENCE();

                seq.addComponent(this.m_type);
                seq.addComponent(this.m_value);
                return seq;
        }
        /**
     * Returns the human readable form of this object.
     * @return The human readable form of this object.
     */
        public String toString() {
                return ASN1.print(this.toASN1Object());
        }

        /* -----------------------------------------------------------
     * Encoding methods
     * ----------------------------------------------------------- */
        /**
         * Encode the value of this RegToken.
         * The value parameter : regToken.
         */
        private ASN1Object encodeValue() {
                // The string is encoded as a UTF8String, the same type decode casts to when
                // reading it back.
                return new UTF8String(this.regToken);
        }
}
