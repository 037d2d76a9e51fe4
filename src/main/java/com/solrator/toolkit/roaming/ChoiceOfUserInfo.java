package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 * This class defines roaming data exchanged between a client and a server.
 * The definition of this class in ASN.1 is the following:
 *
 * <pre>
 * ChoiceOfUserInfo ::= CHOICE {
 *      oCTETSTRING                 [0] IMPLICIT OCTET STRING,
 *      iABMPString                 [2] IMPLICIT BMPString
 * }
 * </pre>
 *
 * @invariants
 *     type != null <==> bmpString != null or octetString != null
 *
 * @see com.solrator.toolkit.roaming.RoamingMessageMetaData
 * @see com.solrator.toolkit.roaming.RoamingData
 * @see com.solrator.toolkit.roaming.UPKContent
 */
public class ChoiceOfUserInfo implements ASN1Type {
    private ASN type = null;
    private BMPString bmpString = null;
    private OCTET_STRING octetString = null;

    /**
     * Default constructor.
     * This constructor does nothing and is provided for ease of
     * ASN1 handling.
     *
     * @postconditions
     *      type == null
     */
    public ChoiceOfUserInfo()throws RoamingException{
    }

    /**
     * This dispatches on the Java class rather than the tag. Exactly one of the two fields is set,
     * matching type. Any other type throws and leaves the current state unchanged.
     */
    public void decode(ASN1Object obj)throws CodingException{
        if(obj instanceof BMPString){
            this.type=ASN.BMPString;
            this.bmpString=(BMPString)obj;
            this.octetString=null;
        }else if(obj instanceof OCTET_STRING){
            this.type=ASN.OCTET_STRING;
            this.bmpString=null;
            this.octetString=(OCTET_STRING)obj;
        }else{
            throw new CodingException("Invalid ASN1 type");
        }
    }

    public ASN getType(){
        return this.type;
    }

    /**
     * Every type other than BMPString, including null, takes the octet-string branch. Before
     * decode that field is null too.
     */
    public ASN1Object toASN1Object(){
        if(this.type==ASN.BMPString){
            return this.bmpString;
        }else{
            return this.octetString;
        }
    }

    public String getString(){
        if(this.type==ASN.BMPString){
            return this.bmpString.toString();
        }else{
            return this.octetString.toString();
        }
    }
}
