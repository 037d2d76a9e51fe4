package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/**
 * Holds the issuer names decoded from a CRL entry extension. Its hash code depends only on the
 * OID.
 */
public class CertificateIssuer extends V3Extension {

    /**
     * Object identifier associated with the CertificateIssuer extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.29", "CertificateIssuer");

    /**
     * Cached class reference used for registration.
     */
    static Class classRef;

    /**
     * static initializer. The CertificateIssuer extension is registered
     * at the <code>X509Extensions</code> class.
     *
     */
    static {
        // classRef is null when the class is first loaded, so the lookup normally runs. The check
        // only matters if classRef was assigned before this block.
        if (classRef == null) {
            classRef = classForName("com.solrator.toolkit.x509.extensions.CertificateIssuer");
        }
        // Registration happens when this class is initialized. The OID is mapped to this class
        // only after something has loaded it.
        X509Extensions.register(oid, classRef);
    }

    /**
     * The general names identifying the certificate issuer.
     */
    private GeneralNames generalNames = null;

    /**
     * Returns the object identifier of the CertificateIssuer.
     * 
     * @return The object identifier of the CertificateIssuer.
     */
    public ObjectID getObjectID() {
        return oid;
    }
    
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException if the value cannot be decoded
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        try {
            // The value must decode as GeneralNames. A decoding error becomes an
            // X509ExtensionException with the same message.
            generalNames = new GeneralNames (extensionValue);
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
     * Returns the general names.
     *
     * @return The general names.
     */
    public GeneralNames getGeneralNames() {
        return generalNames;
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

        // generalNames stays null until init() has run.
        sb.append(generalNames.toString());
        
        return sb.toString();
    }
    
    /**
     * A missing class is rethrown as NoClassDefFoundError. Being an Error, it fails class
     * initialization instead of returning null.
     */
    static Class classForName(String pArg) { 
        try {
            return Class.forName(pArg);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
