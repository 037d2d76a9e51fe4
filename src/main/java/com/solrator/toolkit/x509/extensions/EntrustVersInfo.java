package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * Holds a version string and a single byte of flags read from the extension value.
 */
public class EntrustVersInfo extends V3Extension {

    /**
     * Object identifier associated with the Entrust Vers extension.
     */
    public static final ObjectID oid = new ObjectID("1.2.840.113533.7.65.0", "EntrustVersInfo");

    /**
     * The entrust version.
     */
    private String entrustVers = null;

    /**
     * The entrust flags.
     */
    private byte entrustInfo = 0;
    
    /**
     * Returns the object identifier of the EntrustVers.
     * 
     * @return The object identifier of the EntrustVers.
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
        try {
            
            // The first component must decode to a string. Any other type throws
            // ClassCastException.
            entrustVers = (String) (extensionValue.getComponentAt(0)).getValue();
            // For "Entrust/Solo" the second component is never read, and the flags are zero.
            if (entrustVers.equals("Entrust/Solo")) {
                entrustInfo = 0x00;
            } else {
                // Only the first byte of the bit string is kept. An empty bit string throws
                // ArrayIndexOutOfBoundsException.
                entrustInfo = ((byte[])((BIT_STRING)(extensionValue.getComponentAt(1))).
                               getValue())[0];
            } 
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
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
     * Returns the Entrust version string.
     *
     * @return The Entrust version string.
     */
    public String  getEntrustVers() {
        return entrustVers;
    }

    /**
     * Returns the Entrust information byte.
     *
     * @return The Entrust information byte.
     */
    public byte getEntrustInfo() {
        return entrustInfo;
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
        
        sb.append("version: " + entrustVers + " ");
        // Bits print from least significant to most significant, so a flags byte of 0x05 prints as
        // "10100000".
        for (int i = 0; i < 8; i++) {
            if ((entrustInfo & (0x1 << i)) == 0x0) {
                sb.append("0");
            } else {
                sb.append("1");
            }
        }

        return sb.toString();
    }
}
