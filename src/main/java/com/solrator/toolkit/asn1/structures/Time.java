package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;

/**
 * A class to provide convenience methods for handling Time field in Validity
 * field field of CMP messages.
 *
 * ASN1 definition of a Time in Validity field in a CMP Message is:
 *<pre>
 * Time ::= CHOICE {
 *      utcTime         UTCTime,
 *      generalTime     GeneralizedTime 
 * }
 *
 *</pre> 
 *
 */
public class Time  implements ASN1Type {

    private iaik.asn1.SEQUENCE encoded;

    private boolean modified;

    private ASN1Object time;

    /**
     * Time is a CHOICE, so it is encoded as the chosen UTCTime or GeneralizedTime itself, with no
     * wrapping SEQUENCE. Throws NullPointerException if no time was set.
     */
    public ASN1Object toASN1Object() throws CodingException

    {
        if (this.time == null)
            throw new NullPointerException();
        return this.time;
    }

    public void decode(ASN1Object asn1ob) throws CodingException
    {
        // Decoding is not implemented.
        return;
    }

    /**
     * The two overloads limit the value to the two CHOICE alternatives. A later call replaces the
     * earlier value.
     */
    public void setTime(UTCTime time)
    {
        this.modified = true;
        this.time = time;
    }

    public void setTime(GeneralizedTime time)
    {
        this.modified = true;
        this.time = time;
    }

    public ASN1Object getTime()
    {
        return this.time;
    }


}
