package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * X.509 Extension.
 *
 */
public class Extension implements ASN1Type {

    /**
     * Cached encoding. toASN1Object rebuilds it only when it is null or when modified is true.
     */
    private SEQUENCE sequence;
    private boolean modified;
    private ObjectID extnId;
    private BOOLEAN critical;
    private OCTET_STRING extnValue;

    /**
     * Return the Extension as an ASN1Object.
     * @return the Extension as an ASN1Object.
     * @exception CodingException if the Extension cannot be encoded.
     */
    public ASN1Object toASN1Object() throws CodingException {
        if (sequence == null || modified == true) {
            buildSequence();
        }
        return sequence;
    }

    /**
     * Set the extension id.
     * @param extnId The extension id.
     */
    public void setExtnID(ObjectID extnId) {
        this.extnId = extnId;
        this.modified = true;
    }

    /**
     * Get the extension id.
     * @return extnId The extension id.
     */
    public ObjectID getExtnID() {
        return this.extnId;
    }

    /**
     * Set the extension critical.
     * @param critical The extension critical.
     */
    public void setCritical(BOOLEAN critical) {
        this.critical = critical;
        this.modified = true;
    }
    
    /**
     * Get the extension critical.
     * @return critical The extension critical.
     */
    public BOOLEAN getCritical() {
        return this.critical;
    }

    /**
     * Set the extension value.
     * @param extnValue The extension value.
     */
    public void setExtnValue(OCTET_STRING extnValue) {
        this.extnValue = extnValue;
        this.modified = true;
    }
    
    /**
     * Get the extension value.
     * @return extnValue The extension value.
     */
    public OCTET_STRING getExtnValue() {
        return this.extnValue;
    }

    // Build the sequence.
    private void buildSequence() throws CodingException {

        // All three fields are required. A missing one raises NullPointerException rather than
        // CodingException.
        if (extnId == null || critical == null || extnValue == null) {
            throw new NullPointerException();
        }
        this.sequence = new SEQUENCE();
        // The order extnId, critical, extnValue follows the schema in the notes. critical is
        // always written, even though the schema gives it DEFAULT FALSE, so a FALSE value appears
        // explicitly.
        this.sequence.addComponent(extnId);
        this.sequence.addComponent(critical);
        this.sequence.addComponent(extnValue);
        
    }

    /**
     * Decode the ASN Object.
     * @param obj The Certificate.
     */    
    public void decode(ASN1Object obj) throws CodingException {

    }

    /* NOTES */
    /****************************************************************************************************************
    Extension  ::=  SEQUENCE  {
         extnId        OBJECT IDENTIFIER,
         critical      BOOLEAN DEFAULT FALSE,
         extnValue     OCTET STRING
    }
     ****************************************************************************************************************/
    
} // end of Extension.
