/*
 * Reads and writes a file's timestamps as an ASN.1 SEQUENCE. decode fills the three time fields
 * from a required leading UTCTime plus optional context tags 0 and 1, and toASN1Object rebuilds
 * that shape from whichever fields are set. The accessors handle only the last-modified time.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.ChoiceOfTime;

/**
 * This class contains a list of timestamps stored in an archive directory
 *
 * <pre>
 * FileTimestamps ::=  SEQUENCE {
 *             lastModified      ChoiceOfTime,
 *             optionalTime0 [0] IMPLICIT ChoiceOfTime OPTIONAL,
 *             optionalTime1 [1] IMPLICIT ChoiceOfTime OPTIONAL }
 *
 * ChoiceOfTime ::= CHOICE {
 *    utcTime          UTCTime,
 *    generalizedTime  GeneralizedTime }
 * </pre>
 */
class FileTimestamps implements ASN1Type
{

    private ChoiceOfTime lastModified;

    private ChoiceOfTime optionalTime0;

    private ChoiceOfTime optionalTime1;

    /**
     * decode the file timestamps
     *
     * @param asn1Object ASN1Object to be decoded
     * @exception CodingException
     * @see iaik.asn1.ASN1Type
     */
    public void decode(ASN1Object asn1Object) throws CodingException
    {
        try
        {
            SEQUENCE tokenSequence = (SEQUENCE)asn1Object;

            // One to three components are allowed: an empty sequence lacks the required first
            // time, and four or more is rejected.
            if ((tokenSequence.countComponents() > 3) || (tokenSequence.countComponents() == 0))
                throw new CodingException(
                                         "Bad ASN.1 encoding for FileTimestamps: wrong numer of components in the SEQUENCE");

            // The first component must be a plain UTCTime; any other type falls to the
            // ClassCastException handler.
            lastModified =  new ChoiceOfTime((UTCTime)tokenSequence.getComponentAt(0));

            // Tagged components may come in either order, and a repeated tag overwrites the
            // earlier value.
            for (int i = 1; i < tokenSequence.countComponents(); ++i)
            {
                CON_SPEC element = (CON_SPEC) tokenSequence.getComponentAt(i);

                if (0 == element.getAsnType().getTag())
                {
                    // Under implicit tagging the inner type is not encoded, so it is forced to
                    // UTCTime before getValue reads it.
                    element.forceImplicitlyTagged(ASN.UTCTime);
                    optionalTime0 = new ChoiceOfTime((UTCTime)element.getValue());
                }
                else if (1 == element.getAsnType().getTag())
                {
                    element.forceImplicitlyTagged(ASN.UTCTime);
                    optionalTime1 = new ChoiceOfTime((UTCTime)element.getValue());
                }
                else
                    throw new CodingException(
                                             "Bad ASN.1 encoding for FileTimestamps: badly tagged component");
            }
        }
        catch (ClassCastException castException)
        {
            // Cast failures are rethrown as CodingException, so callers handle one exception type.
            throw new CodingException("Bad ASN.1 encoding for Archive: "
                    + castException.toString());
        }
    }

    public ASN1Object toASN1Object() throws CodingException
    {
        SEQUENCE timestamps = new SEQUENCE();

        try
        {
            // An unset time defaults to now and stays stored in the field, so encoding changes the
            // object.
            if(lastModified == null)
                lastModified = new ChoiceOfTime(new java.util.Date());
            timestamps.addComponent(lastModified.toASN1Object());

            if(optionalTime0 != null)
                timestamps.addComponent(new CON_SPEC(0, optionalTime0.toASN1Object(), true));

            if(optionalTime1 != null)
                timestamps.addComponent(new CON_SPEC(1, optionalTime1.toASN1Object(), true));
        }
        catch (CodingException e)
        {
            throw e;
        }

        return timestamps;

    }

    public void setLastModified( long lastModified )
    {
        // Takes milliseconds since the epoch, as java.util.Date does.
        this.lastModified = new ChoiceOfTime(new java.util.Date(lastModified));
    }

    public java.util.Date getLastModified()
    {
        // Throws NullPointerException until decode, setLastModified or toASN1Object has set the
        // field.
        return lastModified.getDate();
    }

}
