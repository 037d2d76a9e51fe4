package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ENUMERATED;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class provides information on the result of a roaming operation.
 * The definition of this class in ASN.1 is the following:
 *
 * <pre>
 * RoamResult ::= SEQUENCE {
 *    resultCode                   ENUMERATED {
 *        success                   (0),
 *        failure                   (1),
 *        userAlreadyInUser         (2),
 *        userIdInUse               (3),
 *        userIdDoesNotCorrespondToDN (4),
 *        invalidUserIdSyntax       (5),
 *        tooManyLoginAttempts      (6),
 *        serviceCurrentlyUnavailable (7) },
 *    errorCode                    INTEGER,
 *    resultString                 BMPString
 * }
 * </pre>
 *
 * @see com.solrator.toolkit.roaming.RoamingMessageMetaData
 * @see com.solrator.toolkit.roaming.RoamingData
 * @see com.solrator.toolkit.roaming.OrigRegReq
 */
public class RoamResult implements ASN1Type {
		//error codes
    final static int SUCCESS = 0;
    final static int FAILURE = 1;
    final static int USER_ALREADY_IN_USER = 2;
    final static int USER_ID_IN_USE = 3;
    final static int USER_ID_DOES_NOT_CORRESPOND_TO_DN = 4;
    final static int INVALID_USER_ID_SYNTAX = 5;
    final static int TOO_MANY_LOGIN_ATTEMPTS = 6;
    final static int SERVICE_CURRENTLY_UNAVAILABLE = 7;

    //result code names, indexed by result code
    final static String[] RESULT_MESSAGES={
        "SUCCESS",
        "FAILURE",
        "USER_ALREADY_IN_USER",
        "USER_ID_IN_USE",
        "USER_ID_DOES_NOT_CORRESPOND_TO_DN",
        "INVALID_USER_ID_SYNTAX",
        "TOO_MANY_LOGIN_ATTEMPTS",
        "SERVICE_CURRENTLY_UNAVAILABLE"
    };

    private ENUMERATED resultCode;
    private INTEGER errorCode;
    private BMPString resultString;

    /**
     * The tags read here are the universal ASN.1 numbers: 16 SEQUENCE, 10 ENUMERATED, 2 INTEGER
     * and 30 BMPString.
     */
    public RoamResult(DerInputStream is)
        throws CodingException, IOException {
        //decode SEQUENCE
        if (is.nextTag() != 16) {
            throw new CodingException("SEQUENCE is expected");
        }
        // All later reads in this constructor come from the SEQUENCE contents stream.
        is=is.readSequence();
        //resultCode
        if (is.nextTag() != 10) {
            throw new CodingException("ENUMERATED is expected");
        }
        this.resultCode=(ENUMERATED)DerCoder.decode(is);
        int code = ((Integer)this.resultCode.getValue()).intValue();
        if ((code < 0) || (code > 7)) {
            throw new CodingException("Invalid RoamResultCode" + code);
        }
        //errorCode
        if (is.nextTag() != 2) {
            throw new CodingException("INTEGER is expected");
        }
        // BigInteger.intValue keeps only the low 32 bits of the integer that was read.
        this.errorCode= new INTEGER(
            is.readInteger().intValue());
        //resultString
        if (is.nextTag() != 30) {
            throw new CodingException("IBMPString is expected");
        }
        this.resultString= new BMPString(
            is.readString());
    }

    /**
     * Creates an empty result. decode must be called before the getters, because they dereference
     * these fields.
     */
    public RoamResult(){
        this.resultCode    = null;
        this.errorCode     = null;
        this.resultString  = null;
    }

    public void decode(ASN1Object obj)
        throws CodingException{
        if (obj.getAsnType() != ASN.SEQUENCE) {
            throw new CodingException(
                "Invalid ASN type. SEQUENCE is expected.");
        }
        SEQUENCE seq = (SEQUENCE) obj;
        //component 1
        int count = seq.countComponents();
        if (count != 3) {
            throw new CodingException(
                "Invalid number of components "
                + count + "\n" + "3 components are expected");
        }
        // Components are cast without a tag check, so a component of the wrong type throws
        // ClassCastException instead of CodingException.
        this.resultCode=(ENUMERATED)seq.getComponentAt(0);
        //check result code
        int i = ((Integer)this.resultCode.getValue()).intValue();
        // The range 0..7 matches the eight RESULT_MESSAGES entries, which getResultMessage indexes
        // by this value.
        if ((i < 0) || (i > 7)) {
            throw new CodingException("Invalid RoamResultCode" + i);
        }
        this.errorCode=(INTEGER)seq.getComponentAt(1);
        this.resultString=(BMPString)seq.getComponentAt(2);
    }

    /**
     * Return the result code.
     *
     * @preconditions initialized = true
     */
    public int getResultCode(){
        return ((Integer)this.resultCode.getValue()).intValue();
    }

    /**
     * Return the error code.
     *
     * @preconditions initialized = true
     */
    public String getErrorCode(){
        // The value is returned as a decimal string, for example "0".
        return ((BigInteger)this.errorCode.getValue()).toString();
    }

    /**
     * Return the result string (corresponding to error code).
     *
     * @preconditions initialized = true
     */
    public String getResultString(){
        return this.resultString.toString();
    }
    
    /**
     * Return the result message (corresponding to result code).
     *
     * @preconditions initialized = true
     */
    public String getResultMessage(){
        int resultCode = this.getResultCode();
        // The result code is used directly as the index. For example, 3 gives "USER_ID_IN_USE".
        return RESULT_MESSAGES[resultCode];
    }

    /**
     * Unlike the other roaming types, this SEQUENCE is not set to indefinite length. Null fields
     * are left out.
     */
    public ASN1Object toASN1Object(){
        SEQUENCE seq=new SEQUENCE();
        if(this.resultCode!=null){
            seq.addComponent(this.resultCode);
        }
        if(this.errorCode!=null){
            seq.addComponent(this.errorCode);
        }
        if(this.resultString!=null){
            seq.addComponent(this.resultString);
        }
        return seq;
    }
}
