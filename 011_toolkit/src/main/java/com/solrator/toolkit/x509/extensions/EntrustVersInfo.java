package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralString;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * Version information extension. The extension contains version information
 * about the client used to create a certificate, together with a set of bit
 * flags.
 */
public class EntrustVersInfo extends V3Extension {

    /*
     * EntrustVersInfo ::= SEQUENCE { entrustVers GeneralString, -- version of
     * the client -- used to create the certificate entrustInfoFlags BIT
     * STRING -- bit flags }
     */

    /**
     * The object identifier associated with this extension.
     */
    public final static ObjectID oid = new ObjectID(
            "1.2.840.113533.7.65.0",
            "EntrustVersInfo");

    private String entrustVers = null;
    private BIT_STRING entrustInfo;

    /**
     * Returns the object identifier associated with this extension.
     */
    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Initialize an extension with the DER encoded form of its value.
     * 
     * @param value
     *            value
     * @exception X509ExtensionException
     *                if the ASN.1 object cannot be decoded.
     */
    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            ASN1Object version = value.getComponentAt(0);

            // The first component must hold a GeneralString. Any other type fails this cast with
            // ClassCastException, which is not turned into X509ExtensionException.
            entrustVers = (String) version.getValue();

            // For this version string the encoding carries no flags component, so a one-byte
            // all-zero flag string is used. The flag getters and toString then always have a value
            // to read.
            if (entrustVers.equals("Entrust/Solo")) {
                // then binary string is not sent
                entrustInfo = new BIT_STRING(new byte[] { 0 });
            } else {
                entrustInfo = (BIT_STRING) value
                        .getComponentAt(1);
            }
        } catch (CodingException ex) {
            throw new X509ExtensionException(ex.getMessage());
        }
    }

    /**
     * Get an ASN.1 encodable ASN.1 object of this extension
     */
    @Override
    public ASN1Object toASN1Object() {
        // Stays null until init sets a version. Re-encoding the flagless case adds a flags
        // component that the input lacked.
        if (entrustVers != null) {
            SEQUENCE entrustSeq = new SEQUENCE();
            entrustSeq.addComponent(new GeneralString(entrustVers));
            entrustSeq.addComponent(entrustInfo);
            return entrustSeq;
        }
        return null;
    }

    /**
     * Gets the version string for the client that created the certificate
     * 
     * @return String
     */
    public String getEntrustVers() {
        return entrustVers;
    }

    /**
     * Gets the first byte of the bit flags.
     * 
     * @return byte
     */
    public byte getEntrustInfo() {
        // Returns only the first byte of the flags; getEntrustInfoAsBytes returns all of them.
        return ((byte[]) entrustInfo.getValue())[0];
    }

    public byte[] getEntrustInfoAsBytes() {
        return (byte[]) entrustInfo.getValue();
    }

    /**
     * @return the hash code of this object.
     */
    @Override
    public int hashCode() {
        // Depends only on the OID, so every instance hashes alike whatever its version or flags.
        return oid.hashCode();
    }

    /**
     * @return a String representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("version: " + entrustVers + " ");

        buffer.append(entrustInfo.getBinaryString());

        return buffer.toString();
    }
}
