package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * CRL entry extension that names the hold instruction for a certificate on hold.
 */
public class HoldInstructionCode extends V3Extension {

    /**
     * Object identifier associated with the HoldInstructionCode extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.23", "HoldInstructionCode");

    /**
     * The instruction code.
     */
    private ObjectID instructionCode = null;
    
    /**
     * Returns the object identifier of the HoldInstructionCode.
     * 
     * @return The object identifier of the HoldInstructionCode.
     */
    public ObjectID getObjectID() {
        return oid;
    }
    
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        // The value itself is cast to ObjectID. Any other ASN.1 type throws ClassCastException
        // rather than X509ExtensionException.
        instructionCode = (ObjectID)(extensionValue);
    }

    /**
     * Returns the ExtensionValue of this extension as an ASN.1 object.
     *
     * @return The ASN.1 object representing the value of this extension.
     */
    public ASN1Object toASN1Object() {
        return null;
    }

    /**
     * Returns the instruction code.
     *
     * @return The instruction code.
     */
    public ObjectID getInstructionCode() {
        // Returns null until init() has run.
        return instructionCode;
    }

    /**
     * Returns a hash code for this extension.
     *
     * @return a hash code for this extension.
     */
    public int hashCode() {
        return oid.hashCode();
    }

    /**
     * Returns a string representation of this extension.
     *
     * @return a string representation of this extension.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        // Before init(), this prints "code: null".
        sb.append("code: " + instructionCode);
        
        return sb.toString();
    }
}
