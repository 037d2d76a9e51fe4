/*
 * Holds a three-part result (an ENUMERATED code from 0 to 7, an INTEGER error code and a BMPString
 * text) that is decoded either from a raw DER stream or from an already parsed ASN1Object. The
 * getters turn the stored components into Java values, so one of the two decoding paths must run
 * before they are called. toASN1Object rebuilds a SEQUENCE from whichever components are set.
 */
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

public class RoamResult implements ASN1Type
{
    /**
     * Codes 0 to 7 double as indexes into RESULT_MESSAGES, and both decoding paths reject any
     * value outside that range.
     */
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int USER_ALREADY_IN_USER = 2;
    static final int USER_ID_IN_USE = 3;
    static final int USER_ID_DOES_NOT_CORRESPOND_TO_DN = 4;
    static final int INVALID_USER_ID_SYNTAX = 5;
    static final int TOO_MANY_LOGIN_ATTEMPTS = 6;
    static final int SERVICE_CURRENTLY_UNAVAILABLE = 7;
    static final String RESULT_MESSAGES[] =
    {
        "SUCCESS", "FAILURE", "USER_ALREADY_IN_USER", "USER_ID_IN_USE", "USER_ID_DOES_NOT_CORRESPOND_TO_DN", "INVALID_USER_ID_SYNTAX", "TOO_MANY_LOGIN_ATTEMPTS", "SERVICE_CURRENTLY_UNAVAILABLE"
    };
    private ENUMERATED resultCode;
    private INTEGER errorCode;
    private BMPString resultString;

    /**
     * Reads the components in a fixed order and checks each DER tag before reading it: 16
     * (SEQUENCE), 10 (ENUMERATED), 2 (INTEGER) and 30 (BMPString). Any other tag throws
     * CodingException.
     */
    public RoamResult(DerInputStream derinputstream)
        throws CodingException, IOException
    {
        int i = derinputstream.nextTag();
        if(i != 16)
            throw new CodingException("SEQUENCE is expected");
        // The remaining reads use derinputstream1, the sub-stream over the sequence contents, not
        // the outer stream.
        DerInputStream derinputstream1 = derinputstream.readSequence();
        i = derinputstream1.nextTag();
        if(i != 10)
            throw new CodingException("ENUMERATED is expected");
        resultCode = (ENUMERATED)DerCoder.decode(derinputstream1);
        int j = ((Integer)resultCode.getValue()).intValue();
        if(j < 0 || j > 7)
            throw new CodingException((new StringBuffer("Invalid RoamResultCode")).append(j).toString());
        i = derinputstream1.nextTag();
        if(i != 2)
            throw new CodingException("INTEGER is expected");
        // The decoded number passes through intValue before being wrapped again as an INTEGER.
        errorCode = new INTEGER(derinputstream1.readInteger().intValue());
        i = derinputstream1.nextTag();
        if(i != 30)
            throw new CodingException("IBMPString is expected");
        resultString = new BMPString(derinputstream1.readString());
    }

    /**
     * Leaves every component null for a later decode call; until then toASN1Object yields an empty
     * SEQUENCE.
     */
    public RoamResult()
    {
        resultCode = null;
        errorCode = null;
        resultString = null;
    }

    public void decode(ASN1Object asn1object)
        throws CodingException
    {
        if(asn1object.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");
        SEQUENCE sequence = (SEQUENCE)asn1object;
        // Exactly three components are required. After that, each one is cast by position: code,
        // error, text.
        int i = sequence.countComponents();
        if(i != 3)
            throw new CodingException((new StringBuffer("Invalid number of components ")).append(i).append("\n").append("3 components are expected").toString());
        resultCode = (ENUMERATED)sequence.getComponentAt(0);
        int j = ((Integer)resultCode.getValue()).intValue();
        if(j < 0 || j > 7)
        {
            throw new CodingException((new StringBuffer("Invalid RoamResultCode")).append(j).toString());
        } else
        {
            errorCode = (INTEGER)sequence.getComponentAt(1);
            resultString = (BMPString)sequence.getComponentAt(2);
            return;
        }
    }

    public int getResultCode()
    {
        return ((Integer)resultCode.getValue()).intValue();
    }

    /**
     * Returns the error code as a decimal string built from the INTEGER's BigInteger value.
     */
    public String getErrorCode()
    {
        return ((BigInteger)errorCode.getValue()).toString();
    }

    public String getResultString()
    {
        return resultString.toString();
    }

    /**
     * Maps the code to its name by array index, for example code 6 gives
     * "TOO_MANY_LOGIN_ATTEMPTS".
     */
    public String getResultMessage()
    {
        int i = getResultCode();
        return RESULT_MESSAGES[i];
    }

    /**
     * Null components are skipped, so a decoded object yields three components in the order code,
     * error, text.
     */
    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();
        if(resultCode != null)
            sequence.addComponent(resultCode);
        if(errorCode != null)
            sequence.addComponent(errorCode);
        if(resultString != null)
            sequence.addComponent(resultString);
        return sequence;
    }
}
