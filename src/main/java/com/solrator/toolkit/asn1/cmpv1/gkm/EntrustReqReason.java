package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 *
 * This class represents the ReqReason data structure.
 *
 *<p><b>ASN.1 Definition:</b></p>
 *
 * <pre>
 * entrustReqReason OBJECT IDENTIFIER ::= { 2 16 840 1 114027 50 11 }
 *
 *  EntrustReqReason ::= {
 *      EntrustEventReason;
 *  }
 * </pre>

 */
public class EntrustReqReason implements ASN1Type {
    /**
     * The OID representing the data structure.
     */
    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.11", "entrustReqReason");

    /**
     * Construct an EntrustReqReason.
     *
     * <p>This constructor is used for constructing new EntrustReqReason.</p>
     *
     * @param reqReason The reqReason this struct represents.
     * @exception IllegalArgumentException If reqReason is null.
     */
    public EntrustReqReason(EntrustEventReason reqReason) {
        // A null reqReason is rejected through setReqReason. There is no other public way to set
        // the field.
        setReqReason(reqReason);
    }

    /**
     * Constructor accepting an Encoded EntrustReqReason.
     *
     * @param obj The Encoded EntrustReqReason.
     * @exception CodingException When obj could not be decoded into a EntrustReqReason.
     */
    public EntrustReqReason(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Accessor method for reqReason.
     *
     * @return the reason this event occurred.
     */
    public EntrustEventReason getReqReason() {
        return this.reqReason;
    }


    /**
     * Mutator method for reqReason.
     *
     * @param reqReason The reasonCode this struct represents.
     * @exception IllegalArgumentException If reqReason is null.
     */
    private void setReqReason(EntrustEventReason reqReason ) {
        if (reqReason == null) {
            throw new IllegalArgumentException("'reqReason' cannot be null");
        }
        this.reqReason = reqReason ;
    }


    /**
     * Decode the passed in Encoded EntrustReqReason.
     *
     * @param obj The Encoded object to decode.
     * @exception IllegalArgumentException If obj is null.
     * @exception CodingException If obj is not an Encoded EntrustReqReason or contains invalid elements.
     */
    public void decode(ASN1Object obj) throws CodingException {
        // A null obj gives IllegalArgumentException, not CodingException, even through the
        // decoding constructor.
        if (obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }
        try {
            // The encoding is the bare EntrustEventReason with nothing around it. Any failure in
            // its constructor, checked or unchecked, is reported as CodingException.
            this.reqReason  = new EntrustEventReason( obj );
        }
        catch (Exception e) {
            throw new CodingException("EntrustReqReason decode error - " + e.getMessage());
        }
    } // decode

    /**
     * Encode this EntrustReqReason into an Encoded EntrustReqReason.
     *
     * @return A newly allocated Encoded EntrustReqReason.
     */
    public ASN1Object toASN1Object() {
        // The oid constant is not written into the encoding, so this is the same ASN.1 object that
        // EntrustEventReason produces.
        return this.reqReason .toASN1Object();
    } // toASN1Object

    /**
     * Returns a printable representation of the EntrustReqReason data structure.
     *
     * @return The printable representation.
     */
    public String toString() {
        return ASN1.print(this.toASN1Object());
    } // toString


    /**
     * The reason for the event.
     */
    private EntrustEventReason reqReason;

}
