package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Gathers a key identifier, a key usage and a private key usage period from one sequence of
 * components.
 */
public class KeyAttributes extends V3Extension {

    /**
     * Object identifier associated with the KeyAttributes extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.2", "KeyAttributes");

    /**
     * The subject key identifier.
     */
    private SubjectKeyIdentifier subjectKeyIdentifier = null;

    /**
     * The key usage.
     */
    private KeyUsage keyUsage = null;

    /**
     * The private key usage period.
     */
    private PrivateKeyUsagePeriod privateKeyUsagePeriod = null;


    /**
     * Returns the ObjectID for this extension.
     *
     * @return The ObjectID for this extension.
     */
    public ObjectID getObjectID() {
        return oid;
    }
    
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException
     */
    public void init (ASN1Object extensionValue) throws X509ExtensionException {
        try {
        // Components are recognized by their ASN.1 type, not by position. A later component of the
        // same type replaces an earlier one.
        for (int i = 0; i < extensionValue.countComponents(); i++) {
            ASN1Object tempExtension = extensionValue.getComponentAt(i);
            ASN asnType = tempExtension.getAsnType();
                // An OCTET_STRING is taken as the subject key identifier.
                if (asnType.equals(ASN.OCTET_STRING)) {
                    subjectKeyIdentifier = new SubjectKeyIdentifier();
                    subjectKeyIdentifier.init(tempExtension); 
                } else if (asnType.equals(ASN.BIT_STRING)) {
                    keyUsage = new KeyUsage();
                    keyUsage.init(tempExtension);
                } else if (asnType.equals(ASN.SEQUENCE)) {          
                    privateKeyUsagePeriod = new PrivateKeyUsagePeriod();
                    privateKeyUsagePeriod.init(tempExtension);
                } else {
                    // Any other type is treated as a context-tagged key usage. Its raw bytes are
                    // rewrapped as a BIT_STRING without checking the tag number, and a component
                    // that is not a CON_SPEC throws ClassCastException.
                    keyUsage = new KeyUsage();
                    CON_SPEC extension = (CON_SPEC) tempExtension;
                    byte [] tempValue = (byte[])extension.getValue();
                    BIT_STRING tempString = new BIT_STRING(tempValue);

                    // This replaces any key usage already decoded earlier in the loop.
                    keyUsage.init(tempString);
                }    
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
     * Returns the SubjectKeyIdentifier extery.
     *
     * @return The SubjectKeyIdentifier extery.
     */
    public SubjectKeyIdentifier getSubjectKeyIdentifier () {
        return subjectKeyIdentifier;
    }

    /**
     * Returns the KeyUsage extery.
     *
     * @return The KeyUsage extery.
     */
    public KeyUsage getKeyUsage () {
        return keyUsage;
    }

    /**
     * Returns the PrivateKeyUsagePeriod extery.
     *
     * @return The PrivateKeyUsagePeriod extery.
     */
    public PrivateKeyUsagePeriod getPrivateKeyUsagePeriod () {
        return privateKeyUsagePeriod;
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
        // Only the parts present are printed. Each one except the usage period ends with a
        // newline.
        StringBuffer sb = new StringBuffer();
        if (subjectKeyIdentifier != null) {
            sb.append("keyIdentifier: " + subjectKeyIdentifier.toString() + "\n");
        }
        if (keyUsage != null) {
            sb.append("keyUsage: " + keyUsage.toString() + "\n");
        }
        if (privateKeyUsagePeriod != null) {
            sb.append("keyUsagePeriod: " + privateKeyUsagePeriod.toString());
        }
        return sb.toString();
    }
}
