package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * Marks a CRL as a delta CRL and records the number of the base CRL it updates.
 */
public class DeltaCRLIndicator extends V3Extension {

    /**
     * Object identifier associated with the DeltaCRLIndicator extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");


    /**
     * The base CRL number.
     */
    private BigInteger baseCRLNumber = BigInteger.valueOf(0);

    /**
     * Returns the object identifier of the DeltaCRLIndicator.
     * 
     * @return The object identifier of the DeltaCRLIndicator.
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
        
        // The value must decode to an integer. Any other type throws ClassCastException, not
        // X509ExtensionException.
        baseCRLNumber = (BigInteger)(extensionValue.getValue());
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
     * Returns the BaseCRLNumber.
     *
     * @return The BaseCRLNumber
     */
    public int getBaseCRLNumber() {
        // intValue() keeps only the low 32 bits, so a base number above Integer.MAX_VALUE comes
        // back truncated or negative. toString() shows the full value.
        return baseCRLNumber.intValue();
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
        
        // The number prints in hexadecimal, e.g. a base number of 255 shows as "0xff".
        sb.append("Base CRL number: 0x" + baseCRLNumber.toString(16));
        return sb.toString();
    }
}
