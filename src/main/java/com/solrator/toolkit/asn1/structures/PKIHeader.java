package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Date;

/**
 * A class to provide convenience methods for handling headers of CMP messages.
 *
 * ASN1 definition of a header in a PKIMessage is:
 *<pre>
 *PKIHeader ::= SEQUENCE {
 *          pvno    INTEGER     { cmp1999(1), cmp2000(2) },
 *          sender  GeneralName,
 *          recipient   GeneralName,
 *          messageTime [0] GeneralizedTime         OPTIONAL,
 *          protectionAlg   [1] AlgorithmIdentifier     OPTIONAL,
 *          senderKID   [2] KeyIdentifier           OPTIONAL,
 *          recipKID    [3] KeyIdentifier           OPTIONAL,
 *          transactionID   [4] OCTET STRING            OPTIONAL,
 *          senderNonce [5] OCTET STRING        OPTIONAL,
 *          recipNonce  [6] OCTET STRING        OPTIONAL,
 *          freeText        [7] PKIFreeText         OPTIONAL,
 *          generalInfo [8] SEQUENCE SIZE (1..MAX) OF
 *                  InfoTypeAndValue     OPTIONAL
 *}
 *</pre> 
 *
 */


public class PKIHeader {


    /**
     * Fields hold the header values. A null field is left out of the encoding, except sender,
     * recipient and message time, which buildSequence always writes.
     */
    private GeneralName     sender = null;
    private GeneralName     recipient = null;
    private GeneralizedTime messageTime = null;
    private iaik.asn1.structures.AlgorithmID     protectionAlg  = null;
    private ASN1Object      senderKID = null;
    private ASN1Object      recipKID = null;
    private OCTET_STRING    transactionID = null;
    private OCTET_STRING    senderNonce = null;
    private OCTET_STRING    recipNonce = null;
    private String[]        freeText = null;
    /**
     * Protocol version, written as the first INTEGER. decode accepts 0, 1 and 2, while the int
     * constructors store any value given.
     */
    private int             version = 0;
    /**
     * Cached encoding returned by toASN1Object. It is rebuilt when null or when a setter has set
     * modified.
     */
    private SEQUENCE        encoded = null;
    private boolean         modified = false;

    public PKIHeader(int ver)
    {
        this.version = ver;
    }

    /**
     * Builds a header from an encoded PKIHeader. The object must be a SEQUENCE or the cast throws
     * ClassCastException. It is kept as the cached encoding, so toASN1Object returns it unchanged
     * until a setter runs.
     */
    public PKIHeader(ASN1Object obj)
        throws CodingException
    {
        decode(obj);
        this.encoded = (SEQUENCE)obj;
    }




    /**
     * Sets every field except free text in one call. Any argument may be null and is then handled
     * as in buildSequence.
     */
    public PKIHeader(int ver,
                     GeneralName sendr,
                     GeneralName recip,
                     GeneralizedTime msgTime,
                     iaik.asn1.structures.AlgorithmID aid,
                     ASN1Object sendKID,
                     ASN1Object recipKID,
                     OCTET_STRING transID,
                     OCTET_STRING sendNonce,
                     OCTET_STRING recipNonce)
    {
        this.version = ver;
        this.sender = sendr;
        this.recipient = recip;
        this.messageTime = msgTime;
        this.protectionAlg = aid;
        this.senderKID = sendKID;
        this.recipKID = recipKID;
        this.transactionID = transID;
        this.senderNonce = sendNonce;
        this.recipNonce = recipNonce;

    }

    /**
     * Returns the same cached SEQUENCE when nothing changed; otherwise it rebuilds the SEQUENCE
     * and clears modified.
     */
    public ASN1Object toASN1Object()
        throws CodingException
    {
        if (encoded == null || modified) {
            buildSequence();
            modified = false;
        }
        return  (ASN1Object)encoded;
    }

    /**
     * Retrieve the sender.
     * @return  the sender
     */
    public GeneralName getSender()
    {
        return sender;
    }

    /**
     * Set the sender
     * @param   sender  the sender
     */
    public void setSender(GeneralName sender)
    {
        this.sender = sender;
        modified = true;
    }

    /**
     * Retrieve the recipient
     * @return  the recipient
     */
    public GeneralName getRecipient()
    {
        return recipient;
    }

    /**
     * Method setRecipient
     * @param   recipient the recipient
     */
    public void setRecipient(GeneralName recipient)
    {
        this.recipient = recipient;
        modified = true;
    }

    /**
     * Retrieve the message time
     * @return  the message time
     */
    public GeneralizedTime getMessageTime()
    {
        return messageTime;
    }

    /**
     * Set the message time to current time.
     */
    public void setMessageTime()
    {
        // Reads the clock once, so the stored time stays fixed across later encodings.
        this.messageTime = new iaik.asn1.GeneralizedTime(currentGeneralizedTime());
        modified = true;
    }

    /**
     * Set the message time to that in the parameter.
     * @param messageTime
     */
    public void setMessageTime(iaik.asn1.GeneralizedTime messageTime)
    {
        this.messageTime = messageTime;
        modified = true;
    }

    /**
     * Retrieve the protection algorithm
     * @return  the protection algorithm
     */
    public iaik.asn1.structures.AlgorithmID getProtectionAlg()
    {
        return protectionAlg;
    }

    /**
     * Set the protection algorithm
     * @param   algid The protection algorithm
     */
    public void setProtectionAlg(iaik.asn1.structures.AlgorithmID algid)
    {
        this.protectionAlg = algid;
        modified = true;
    }

    /**
     * Retrieve the key identifier for the sender
     * @return  the key identifier for the sender
     */
    public ASN1Object getSenderKID()
    {
        return senderKID;
    }

    /**
     * Set the key identifier for the sender
     * @param   senderKID the key identifier for the sender
     */
    public void setSenderKID(ASN1Object senderKID)
    {
        this.senderKID = senderKID;
        modified = true;
    }

    /**
     * Retrieve the key identifier for the recipient
     * @return  the key identifier for the recipient
     */
    public ASN1Object getRecipKID()
    {
        return recipKID;
    }

    /**
     * Set the key identifier for the recipient
     * @param   recipKID The key identifier for the recipient
     */
    public void setRecipKID(ASN1Object recipKID)
    {
        this.recipKID = recipKID;
        modified = true;
    }

    /**
     * Retrieve the transactionID
     * @return  the transactionID
     */
    public OCTET_STRING getTransactionID()
    {
        return transactionID;
    }

    /**
     * Set the transactionID.
     * @param   id the transactionID
     */
    public void setTransactionID(OCTET_STRING id)
    {
        this.transactionID=id;
        modified = true;
    }

    /**
     * Retrieve the nonce to be used by the recipient when creating a response.
     * @return  the nonce to be used by the recipient when creating a response.
     */
    public OCTET_STRING getSenderNonce()
    {
        return senderNonce;
    }

    /**
     * Set the nonce to be used by the recipient when creating a response.
     * @param   snonce the nonce to be used by the recipient when creating a response.
     */
    public void setSenderNonce(OCTET_STRING snonce)
    {
        this.senderNonce = snonce;
        modified = true;
    }

    /**
     * Retrieve the recipient nonce.
     * @return  the recipient nonce
     */
    public OCTET_STRING getRecipNonce()
    {
        return recipNonce;
    }

    /**
     * Set the recipient nonce.
     * @param   rnonce the recipient nonce
     */
    public void setRecipNonce(OCTET_STRING rnonce)
    {
        this.recipNonce = rnonce;
        modified = true;
    }


    /**
     * Retrieve the freetext field from the PKIHeader
     * @return  the PKIFreeText
     */
    public String[] getFreeText()
    {
        return freeText;
    }

    /**
     * Set the freetext field of the PKIHeader
     * @param   ft the PKIFreeText
     */
    public void setFreeText(String[] ft)
    {
        this.freeText = ft;
        modified = true;
    }



  /**
   * Components go in the order of the ASN.1 definition: version, sender, recipient, then context
   * tags 0 to 7 in ascending order. decode reads sender and recipient by position and the rest by
   * tag.
   */
  private void buildSequence()
        throws CodingException
    {
        encoded = new SEQUENCE();
        encoded.addComponent(new INTEGER(version));

        if (this.sender != null) {
            encoded.addComponent(sender.toASN1Object());
        } else {
            // There must always be a sender, so we add an empty field here.
            encoded.addComponent(new GeneralName(GeneralName.directoryName, new Name()).toASN1Object());
        }

        if (this.recipient != null) {
            encoded.addComponent(recipient.toASN1Object());
        } else {
             // There must always be a recipients field, so we add an empty field here.
            encoded.addComponent(new GeneralName(GeneralName.directoryName, new Name()).toASN1Object());
        }

        // A null message time is not stored. Each rebuild stamps a fresh time, so getMessageTime
        // still returns null and two encodings can differ.
        if (messageTime != null) {
            encoded.addComponent(new CON_SPEC(0, messageTime));
        } else {
            // No message time set, so the current time is used.
            encoded.addComponent(new CON_SPEC(0, new GeneralizedTime(currentGeneralizedTime())));
        }

        if (protectionAlg != null) {
            encoded.addComponent(new CON_SPEC(1, protectionAlg.toASN1Object()));
        }

        if (senderKID != null) {
            encoded.addComponent(new CON_SPEC(2, senderKID));
        }

        if (recipKID != null) {
            encoded.addComponent(new CON_SPEC(3, recipKID));
        }

        if (transactionID != null) {
            encoded.addComponent(new CON_SPEC(4, transactionID));
        }

        if (this.senderNonce != null) {
            encoded.addComponent(new CON_SPEC(5, senderNonce));
        }

        if (this.recipNonce != null) {
            encoded.addComponent(new CON_SPEC(6, recipNonce));
        }

        // Each string becomes one UTF8String, in array order. An empty array gives an empty
        // SEQUENCE under tag 7.
        if (freeText != null) {
            SEQUENCE freetext = new SEQUENCE();
            for (int i = 0; i <freeText.length; i++) {
                freetext.addComponent(new UTF8String(freeText[i]));
            }
            encoded.addComponent(new CON_SPEC(7, freetext));

        }
}

    /**
     * Decode an ASN1 object into an PKIHeader object.
     * @param   object  The ASN1Object to decode.
     * @exception CodingException
     */
    public void decode(ASN1Object object)
        throws CodingException
    {
        // Clears the fields first so values from an earlier decode do not survive when the new
        // header omits them. Free text and the cached encoding are cleared too.
        freeText = null;
        encoded = null;
        sender = null;
        recipient = null;
        messageTime = null;
        protectionAlg = null;
        senderKID = null;
        recipKID = null;
        transactionID = null;
        senderNonce = null;
        recipNonce = null;


        // Check the version - only versions 0, 1 and 2 are accepted
        int vn = ((BigInteger)object.getComponentAt(0).getValue()).intValue();
        // The version is narrowed with intValue. Any value other than 0, 1 or 2 raises
        // CodingException before sender or recipient are read.
        if(vn >= 0 && vn <= 2) {
            ;
        } else {
            throw new CodingException("The header version is not one that we understand.");
        }

        // Sender and recipient are taken from positions 1 and 2 and must be present.
        this.sender = new GeneralName(object.getComponentAt(1));
        this.recipient = new GeneralName(object.getComponentAt(2));


        // Now for all others there may be 0 or 1 of each
        for (int i = 3; i < object.countComponents(); i++)
        {
            // Every component after the recipient must be context-specific tagged, or the cast
            // throws ClassCastException.
            CON_SPEC con = (CON_SPEC)object.getComponentAt(i);
            // Tags other than 0 to 7 match no case and are skipped. A repeated tag overwrites the
            // earlier value.
            switch(con.getAsnType().getTag()) {
                case 0:
                    this.messageTime = (GeneralizedTime)con.getValue();
                    break;
                case 1:
                    this.protectionAlg = new iaik.asn1.structures.AlgorithmID((ASN1Object)con.getValue());
                    break;
                case 2:
                    this.senderKID = (ASN1Object)con.getValue();
                    break;
                case 3:
                    this.recipKID = (ASN1Object)con.getValue();
                    break;
                case 4:
                    this.transactionID = (OCTET_STRING)con.getValue();
                    break;
                case 5:
                    this.senderNonce = (OCTET_STRING)con.getValue();
                    break;
                case 6:
                    this.recipNonce = (OCTET_STRING)con.getValue();
                    break;
                case 7:
                    ASN1Object ftSeq = (ASN1Object)con.getValue();
                    String[] texts = new String[ftSeq.countComponents()];
                    for (int j = 0; j < texts.length; j++) {
                        texts[j] = (String)ftSeq.getComponentAt(j).getValue();
                    }
                    this.freeText = texts;
                    break;
            }

        }
}


                // Utility Routines to create current time from Standard Java SDK
    private static String currentGeneralizedTime()
    {
        // Four-digit year form, 15 characters laid out as YYYYMMDDHHMMSSZ, which fits the buffer
        // of 16.
        return(formatGeneralizedTime(false));
    }


    private static String formatGeneralizedTime(boolean useTwoDigitYear)
    {
        // getTimezoneOffset gives the minutes to add to local time to reach UTC. In a zone five
        // hours behind UTC that is 300, so 300 * 60 * 1000 = 18,000,000 ms.
        long offset = new Date().getTimezoneOffset() * (long)1000 * (long)60;

        // Offset is in minutes

        Date date = new Date();
        // Shifting the instant by the offset makes the local-time getters below return UTC fields,
        // which the trailing 'Z' requires.
        date.setTime( date.getTime() + offset);

        StringBuffer time = new StringBuffer(16);

        String century = null;

        String year;

        if(useTwoDigitYear) {
            year = Integer.toString(date.getYear() > 99 ? date.getYear() - 100 : date.getYear());
        } else {
            // getYear counts from 1900, so a value of 100 is written as "2000".
            year = Integer.toString(1900 + date.getYear());
        }

        String month = Integer.toString(date.getMonth() + 1);
        String day = Integer.toString(date.getDate());
        String hours = Integer.toString(date.getHours());
        String minutes = Integer.toString(date.getMinutes());
        String seconds = Integer.toString(date.getSeconds());

         // The fields after the year are padded to two digits, so month 3 is written as "03".
         time.append(year);
        if (month.length() == 1)
            time.append('0');
        time.append(month);
        if (day.length() == 1)
            time.append('0');
        time.append(day);
        if (hours.length() == 1)
            time.append('0');
        time.append(hours);
        if (minutes.length() == 1)
            time.append('0');
        time.append(minutes);
        if (seconds.length() == 1)
            time.append('0');
        time.append(seconds);
        // 'Z' marks the value as UTC.
        time.append('Z');


        return( time.toString());
    }

}
