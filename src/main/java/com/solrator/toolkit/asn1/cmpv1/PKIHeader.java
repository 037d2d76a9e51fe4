/*
 * Holds a PKI message header and converts it to and from an IAIK ASN.1 SEQUENCE. An instance is
 * built either from a sender and recipient, with pvno set to 1, or by decoding an ASN1Object.
 * decode clears the optional fields and then reads pvno, sender and recipient in that order. It
 * then reads context-tagged optional components in any order and rejects duplicates. toASN1Object
 * writes the three mandatory fields and then each non-null optional field under its tag in
 * ascending tag order. Free text keeps insertion order in a Vector, while general info sits in a
 * Hashtable keyed by type, so one entry exists per type.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKIHeader implements ASN1Type
{

    /**
     * Context-specific tag numbers for the optional fields; decode's switch and toASN1Object both
     * use them, so changing one changes both the accepted and the produced encoding.
     */
    private static final byte messageTimeTag   = 0;
    private static final byte protectionAlgTag = 1;
    private static final byte senderKIDTag     = 2;
    private static final byte recipKIDTag      = 3;
    private static final byte transactionIDTag = 4;
    private static final byte senderNonceTag   = 5;
    private static final byte recipNonceTag    = 6;
    private static final byte freeTextTag      = 7;
    private static final byte generalInfoTag   = 8;

    /**
     * decode accepts only 1 here, while setPvno stores any int, so a header set to another value
     * encodes but will not decode again.
     */
    private int pvno;

    /**
     * Non-null once either constructor returns normally; toASN1Object depends on that because it
     * calls toASN1Object on both without a null check.
     */
    private GeneralName sender;
    private GeneralName recipient;

    /**
     * A null in any of these optional fields means the field is absent and is left out of the
     * encoding.
     */
    private Date messageTime;
    private AlgorithmID protectionAlg;
    /**
     * The byte-array setters keep the caller's array reference as given.
     */
    private byte[] senderKID;
    private byte[] recipKID;

    private byte[] transactionID;
    private byte[] senderNonce;
    private byte[] recipNonce;

    /**
     * Null when absent; setFreeText rejects an empty array, and decode rejects an empty sequence.
     */
    private Vector freeText;
    /**
     * Keyed by InfoTypeAndValue.getType(), so adding a second item with the same type replaces the
     * first rather than adding an entry.
     */
    private Hashtable generalInfo;

    /**
     * Both names are validated by a trial encoding in their setters, and a failure surfaces as
     * IllegalArgumentException.
     */
    public PKIHeader(GeneralName sender, GeneralName recipient)
    {
        setPvno(1);
        setSender(sender);
        setRecipient(recipient);
    }

    /**
     * All fields come from decode, so a malformed structure throws CodingException here.
     */
    public PKIHeader(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public int getPvno()
    {
        return pvno;
    }

    public GeneralName getSender()
    {
        return sender;
    }

    public GeneralName getRecipient()
    {
        return recipient;
    }

    public Date getMessageTime()
    {
        return messageTime;
    }

    public AlgorithmID getProtectionAlg()
    {
        return protectionAlg;
    }

    public byte[] getSenderKID()
    {
        return senderKID;
    }

    public byte[] getRecipKID()
    {
        return recipKID;
    }

    public byte[] getTransactionID()
    {
        return transactionID;
    }

    public byte[] getSenderNonce()
    {
        return senderNonce;
    }

    public byte[] getRecipNonce()
    {
        return recipNonce;
    }

    /**
     * Copies the Vector into a new array in insertion order; returns null, not an empty array,
     * when no free text is set.
     */
    public String[] getFreeText()
    {
        if (freeText == null)
        {
            return null;
        }

        String[] stringArray = new String[freeText.size()];
        return (String[])freeText.toArray(stringArray);
    }

    /**
     * Fills the array back to front from the Hashtable enumeration, which does not follow
     * insertion order; for an unchanged table the result is the reverse of the order toASN1Object
     * writes the entries.
     */
    public InfoTypeAndValue[] getGeneralInfo()
    {
        if (generalInfo == null)
        {
            return null;
        }

        int numberOfElements = generalInfo.size();
        Enumeration generalInfoContent = generalInfo.elements();
        InfoTypeAndValue[] generalInfoArray = new InfoTypeAndValue[numberOfElements];

        for (int elementIndex = 0; elementIndex < numberOfElements; ++elementIndex)
        {
            generalInfoArray[numberOfElements - 1 - elementIndex] = (InfoTypeAndValue)generalInfoContent.nextElement();
        }

        return generalInfoArray;
    }

    /**
     * Returns null both when no general info exists and when no entry has this type.
     */
    public InfoTypeAndValue getGeneralInfo(ObjectID type)
    {
        if (generalInfo == null)
        {
            return null;
        }

        return (InfoTypeAndValue)generalInfo.get(type);
    }

    public void setPvno(int pvno)
    {
        this.pvno = pvno;
    }

    /**
     * Validates the name by encoding it and discarding the result; any encoding exception becomes
     * an IllegalArgumentException carrying its message. Only the constructor calls this.
     */
    private void setSender(GeneralName sender)
    {
        if (sender == null)
        {
            throw new IllegalArgumentException("'sender' cannot be null");
        }

        try
        {
            sender.toASN1Object();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("'sender' is not valid: " + e.getMessage());
        }

        this.sender = sender;
    }

    private void setRecipient(GeneralName recipient)
    {
        if (recipient == null)
        {
            throw new IllegalArgumentException("'recipient' cannot be null");
        }

        try
        {
            recipient.toASN1Object();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("'recipient' is not valid: " + e.getMessage());
        }

        this.recipient = recipient;
    }

    /**
     * Passing null removes the field from later encodings.
     */
    public void setMessageTime(Date messageTime)
    {
        this.messageTime = messageTime;
    }

    public void setProtectionAlg(AlgorithmID protectionAlg)
    {
        this.protectionAlg = protectionAlg;
    }

    public void setSenderKID(byte[] senderKID)
    {
        this.senderKID = senderKID;
    }

    public void setRecipKID(byte[] recipKID)
    {
        this.recipKID = recipKID;
    }

    public void setTransactionID(byte[] transactionID)
    {
        this.transactionID = transactionID;
    }

    public void setSenderNonce(byte[] senderNonce)
    {
        this.senderNonce = senderNonce;
    }

    public void setRecipNonce(byte[] recipNonce)
    {
        this.recipNonce = recipNonce;
    }

    /**
     * Replaces any existing free text. Null clears the field, and an empty array is refused
     * because decode would reject the resulting empty sequence. Elements are copied in order into
     * a new Vector.
     */
    public void setFreeText(String[] freeText)
    {
        if (freeText == null)
        {
            this.freeText = null;
        }
        else
        {
            int numberOfElements = freeText.length;

            if (numberOfElements == 0)
            {
                throw new IllegalArgumentException("'freeText' must contain at least one component");
            }

            this.freeText = new Vector(numberOfElements);

            for (int elementIndex = 0; elementIndex < numberOfElements; ++elementIndex)
            {
                this.freeText.add(freeText[elementIndex]);
            }
        }
    }

    /**
     * Null items are ignored. The Vector is created on the first add, so a header with no free
     * text keeps the field null.
     */
    public void addFreeText(String freeTextItem)
    {
        if (freeTextItem == null)
        {
            return;
        }

        if (freeText == null)
        {
            freeText = new Vector();
        }

        freeText.add(freeTextItem);
    }

    /**
     * Replaces all existing general info, with null clearing it and an empty array refused. Items
     * sharing a type collapse to the last one: two items with the same OID leave a single entry.
     * The table capacity is twice the item count.
     */
    public void setGeneralInfo(InfoTypeAndValue[] generalInfo)
    {
        if (generalInfo == null)
        {
            this.generalInfo = null;
        }
        else
        {
            int numberOfElements = generalInfo.length;

            if (numberOfElements == 0)
            {
                throw new IllegalArgumentException("'generalInfo' must contain at least one component");
            }

            this.generalInfo = new Hashtable(numberOfElements * 2);

            for (int elementIndex = 0; elementIndex < numberOfElements; ++elementIndex)
            {
                this.generalInfo.put(generalInfo[elementIndex].getType(), generalInfo[elementIndex]);
            }
        }
    }

    /**
     * Null items are ignored, the table is created on demand, and an item whose type is already
     * present overwrites it.
     */
    public void addGeneralInfo(InfoTypeAndValue generalInfoItem)
    {
        if (generalInfoItem == null)
        {
            return;
        }

        if (generalInfo == null)
        {
            generalInfo = new Hashtable();
        }

        generalInfo.put(generalInfoItem.getType(), generalInfoItem);
    }

    /**
     * The optional fields are reset first for two reasons: no value from earlier state survives,
     * and the duplicate checks below can treat non-null as already seen. The count range 3 to 12
     * covers the three mandatory components plus the nine optional tags. If decoding fails
     * partway, fields read before the failure keep their new values.
     */
    public void decode(ASN1Object obj) throws CodingException
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("'obj' cannot be null");
        }

        messageTime  = null;
        protectionAlg = null;
        senderKID     = null;
        recipKID      = null;
        transactionID = null;
        senderNonce   = null;
        recipNonce    = null;
        freeText         = null;
        generalInfo = null;

        try
        {
            SEQUENCE sequence;

            try
            {
                sequence = (SEQUENCE)obj;
            }
            catch (Exception e)
            {
                throw new CodingException("must be a SEQUENCE");
            }

            int numberOfComponents = sequence.countComponents();

            if (numberOfComponents < 3)
            {
                throw new CodingException("not enough components");
            }
            else if (numberOfComponents > 12)
            {
                throw new CodingException("too many components");
            }

            int componentIndex = 0;

            try
            {
                // Any failure (wrong type, unreadable value or a value other than 1) produces the
                // same CodingException.
                pvno = ((BigInteger)((INTEGER)sequence.getComponentAt(componentIndex++)).getValue()).intValue();

                if (pvno != 1)
                {
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                throw new CodingException("'pvno' must be and INTEGER of value 1");
            }

            try
            {
                // GeneralName decodes itself from the component, and its error message is kept
                // under the 'sender' label.
                sender = new GeneralName(sequence.getComponentAt(componentIndex++));
            }
            catch (Exception e)
            {
                throw new CodingException("'sender': " + e.getMessage());
            }

            try
            {
                recipient = new GeneralName(sequence.getComponentAt(componentIndex++));
            }
            catch (Exception e)
            {
                throw new CodingException("'recipient': " + e.getMessage());
            }

            // Every remaining component must be a CON_SPEC, and its tag number selects the field;
            // the order of tags is not enforced.
            for (; componentIndex < numberOfComponents; ++componentIndex)
            {
                CON_SPEC optionalComponent = null;

                try
                {
                    optionalComponent = (CON_SPEC)sequence.getComponentAt(componentIndex);
                }
                catch (Exception e)
                {
                    throw new CodingException("optional components must be CON_SPECs");
                }

                // This is the bare tag number of the context-specific wrapper, compared against
                // the tag constants 0 to 8.
                int optionalComponentAsnTag = optionalComponent.getAsnType().getTag();

                switch (optionalComponentAsnTag)
                {
                case messageTimeTag:
                    if (messageTime != null)
                    {
                        throw new CodingException("structure contains multiple 'messageTime' components");
                    }

                    try
                    {
                        // Only GeneralizedTime is accepted here, and ChoiceOfTime converts it to a
                        // Date; toASN1Object therefore forces GeneralizedTime when encoding.
                        GeneralizedTime rawMessageTime = (GeneralizedTime)optionalComponent.getValue();
                        setMessageTime(new ChoiceOfTime(rawMessageTime).getDate());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'messageTime' must be a GeneralizedTime");
                    }

                    break;

                case protectionAlgTag:
                    if (protectionAlg != null)
                    {
                        throw new CodingException("structure contains multiple 'protectionAlg' components");
                    }

                    try
                    {
                        setProtectionAlg(new AlgorithmID((ASN1Object)optionalComponent.getValue()));
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'protectionAlg': " + e.getMessage());
                    }

                    break;

                case senderKIDTag:
                    if (senderKID != null)
                    {
                        throw new CodingException("structure contains multiple 'senderKID' components");
                    }

                    try
                    {
                        // The OCTET_STRING's value is taken as raw bytes, and the same pattern is
                        // repeated for the other four byte-array fields.
                        setSenderKID((byte[])((OCTET_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'senderKID' must be an OCTET_STRING");
                    }

                    break;

                case recipKIDTag:
                    if (recipKID != null)
                    {
                        throw new CodingException("structure contains multiple 'recipKID' components");
                    }

                    try
                    {
                        setRecipKID((byte[])((OCTET_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'recipKID' must be an OCTET_STRING");
                    }

                    break;

                case transactionIDTag:
                    if (transactionID != null)
                    {
                        throw new CodingException("structure contains multiple 'transactionID' components");
                    }

                    try
                    {
                        setTransactionID((byte[])((OCTET_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'transactionID' must be an OCTET_STRING");
                    }

                    break;

                case senderNonceTag:
                    if (senderNonce != null)
                    {
                        throw new CodingException("structure contains multiple 'senderNonce' components");
                    }

                    try
                    {
                        setSenderNonce((byte[])((OCTET_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'senderNonce' must be an OCTET_STRING");
                    }

                    break;

                case recipNonceTag:
                    if (recipNonce != null)
                    {
                        throw new CodingException("structure contains multiple 'recipNonce' components");
                    }

                    try
                    {
                        setRecipNonce((byte[])((OCTET_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'recipNonce' must be an OCTET_STRING");
                    }

                    break;

                // The duplicate check works because freeText was reset to null above, and
                // addFreeText creates the Vector only on a first successful add.
                case freeTextTag:
                    if (freeText != null)
                    {
                        throw new CodingException("structure contains multiple 'freeText' components");
                    }

                    SEQUENCE rawFreeText = null;

                    try
                    {
                        rawFreeText = (SEQUENCE)optionalComponent.getValue();
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'freeText' must be a SEQUENCE");
                    }

                    int numFreeTextComponents = rawFreeText.countComponents();

                    if (numFreeTextComponents < 1)
                    {
                        throw new CodingException("'freeText' must contain at least one component");
                    }

                    try
                    {
                        for (int i = 0; i < numFreeTextComponents; ++i)
                        {
                            // Each component must be a UTF8String, and the texts are appended in
                            // sequence order.
                            addFreeText((String)((UTF8String)rawFreeText.getComponentAt(i)).getValue());
                        }
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'freeText' components must be UTF8Strings");
                    }

                    break;

                case generalInfoTag:
                    if (generalInfo != null)
                    {
                        throw new CodingException("structure contains multiple 'generalInfo' components");
                    }

                    SEQUENCE rawGeneralInfo = null;

                    try
                    {
                        rawGeneralInfo = (SEQUENCE)optionalComponent.getValue();
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'generalInfo' must be a SEQUENCE");
                    }

                    int numGInfoComponents = rawGeneralInfo.countComponents();

                    if (numGInfoComponents < 1)
                    {
                        throw new CodingException("'generalInfo' must contain at least one component");
                    }

                    try
                    {
                        for (int i = 0; i < numGInfoComponents; ++i)
                        {
                            // Items with a repeated type inside the sequence do not raise an
                            // error; addGeneralInfo keeps only the last one.
                            addGeneralInfo(new InfoTypeAndValue(rawGeneralInfo.getComponentAt(i)));
                        }
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'generalInfo': " + e.getMessage());
                    }

                    break;

                // Any tag outside 0 to 8 is rejected.
                default:
                    throw new CodingException("invalid component tag '" +
                                              optionalComponentAsnTag + "'");
                }
            }
        }
        catch (CodingException e)
        {
            // Inner failures have already been converted to CodingException, so every decode error
            // reaches the caller with this single prefix.
            throw new CodingException("PKIHeader decode error - " +
                                      e.getMessage());
        }
    }

    /**
     * Writes pvno, sender and recipient, then the optional fields in ascending tag order. A sender
     * or recipient that cannot be encoded raises IllegalStateException, because this method
     * declares no checked exception.
     */
    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        sequence.addComponent(new INTEGER(pvno));

        try
        {
            sequence.addComponent(sender.toASN1Object());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("'sender' cannot be encoded: " + e.getMessage());
        }

        try
        {
            sequence.addComponent(recipient.toASN1Object());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("'recipient' cannot be encoded: " + e.getMessage());
        }

        if (messageTime != null)
        {
            ChoiceOfTime rawMessageTime = new ChoiceOfTime(messageTime);
            // Forces GeneralizedTime because decode accepts only that type under tag 0, so the
            // header can be decoded again from its own encoding.
            rawMessageTime.setEncodingType(ASN.GeneralizedTime);
            sequence.addComponent(new CON_SPEC(messageTimeTag, rawMessageTime.toASN1Object()));
        }

        if (protectionAlg != null)
        {
            sequence.addComponent(new CON_SPEC(protectionAlgTag, protectionAlg.toASN1Object()));
        }

        if (senderKID != null)
        {
            sequence.addComponent(new CON_SPEC(senderKIDTag, new OCTET_STRING(senderKID)));
        }

        if (recipKID != null)
        {
            sequence.addComponent(new CON_SPEC(recipKIDTag, new OCTET_STRING(recipKID)));
        }

        if (transactionID != null)
        {
            sequence.addComponent(new CON_SPEC(transactionIDTag, new OCTET_STRING(transactionID)));
        }

        if (senderNonce != null)
        {
            sequence.addComponent(new CON_SPEC(senderNonceTag, new OCTET_STRING(senderNonce)));
        }

        if (recipNonce != null)
        {
            sequence.addComponent(new CON_SPEC(recipNonceTag, new OCTET_STRING(recipNonce)));
        }

        if (freeText != null)
        {
            SEQUENCE rawFreeText = new SEQUENCE();
            int numElements = freeText.size();
            for (int elementIndex = 0; elementIndex < numElements; ++elementIndex)
            {
                // Written in Vector order, so free text round-trips in the order it was added or
                // decoded.
                rawFreeText.addComponent(new UTF8String((String)freeText.elementAt(elementIndex)));
            }
            sequence.addComponent(new CON_SPEC(freeTextTag, rawFreeText));
        }

        if (generalInfo != null)
        {
            SEQUENCE rawGeneralInfo = new SEQUENCE();
            int numElements = generalInfo.size();
            // Entries follow the Hashtable's enumeration order, not the order in which they were
            // added.
            Enumeration elements = generalInfo.elements();
            for (int elementIndex = 0; elementIndex < numElements; ++elementIndex)
            {
                rawGeneralInfo.addComponent(((InfoTypeAndValue)elements.nextElement()).toASN1Object());
            }
            sequence.addComponent(new CON_SPEC(generalInfoTag, rawGeneralInfo));
        }

        return sequence;
    }

    public String toString()
    {
        // Prints the encoded tree, so the same IllegalStateException as toASN1Object can arise
        // here.
        return ASN1.print(toASN1Object());
    }
}
