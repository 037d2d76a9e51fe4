package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * Extension implementation for the Certificate Transparency poison extension.
 * Its value is an ASN.1 NULL and it marks a certificate as a pre-certificate.
 */
public class CertificateTransparencyPoison
    extends V3Extension
{
    /**
     * The ObjectIdentifier of this extension.
     */

    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.11129.2.4.3", "CertificateTransparencyPoison");

    /**
     * Creates new Extension instance.
     */
    public CertificateTransparencyPoison() {
        super();
    }

    /**
     * Initializes ASN1 specific parts of this extension.
     * 
     * @param extensionValue
     *            the ASN.1 structure to initialize this object from.
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        // Every rejection leaves through the catch below, the two checks inside it included, so
        // callers only ever see the generic parse message.
        try {
            if (!(extensionValue instanceof NULL)) {
                throw new X509ExtensionException("The poison extension is not encoded as an ASN.1 NULL value");
            }
            else if (((NULL) extensionValue).getValue() != null) {
                throw new X509ExtensionException("The Poison extension value is not NULL");
            }
            else {
                return;
            }
        }
        catch (Exception e) {
            throw new X509ExtensionException("Could not parse the poison extension as an ASN.1 NULL value");
        }
    }

    /**
     * Returns the ASN1 representation of this extension.
     * 
     * @return the extension's ASN.1 representation.
     */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        // Always a fresh ASN.1 NULL, whatever init received.
        return new NULL();
    }

    /**
     * Returns the extension's object identifier.
     * 
     * @return the object identifier of this extension.
     */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Returns a hash code of this object.
     * 
     * @return a hash code value.
     */
    public int hashCode() {
        // Depends only on the OID, so all instances hash alike.
        return oid.hashCode();
    }

}
