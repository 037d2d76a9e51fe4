package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class InhibitAnyPolicy extends V3Extension {

    /**
     * Object identifier associated with the InhibitAnyPolicy extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.54", "InhibitAnyPolicy");

   
    /**
     * the inhibitAnyPolicy.
     */
    private BigInteger inhibitAnyPolicy = BigInteger.valueOf(-1);
    
    /**
     * The value stays -1, meaning "not set", until init() or a setter gives it one.
     */
    public InhibitAnyPolicy() { }
       
    /**
     * A negative maxPath counts as no value, and toASN1Object() then returns null.
     */
    public InhibitAnyPolicy(int maxPath) { 
    	inhibitAnyPolicy = BigInteger.valueOf(maxPath); 
    }
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        try {
            // If the value is not an integer, the ClassCastException is swallowed and the previous
            // value is kept.
            inhibitAnyPolicy = (BigInteger)(extensionValue.getValue());
        }
        catch (java.lang.ClassCastException e) {
        	// a non-integer value leaves the current setting unchanged
        }
    }
    
    public void setInhibitAnyPolicy(int maxPath) { 
    	inhibitAnyPolicy = BigInteger.valueOf(maxPath); 
    }
    
    /**
     * Returns the InhibitAnyPolicy.
     *
     * @return The InhibitAnyPolicy.
     */
    public int getInhibitAnyPolicy() {
    	// Any negative stored value reports as -1, e.g. -5 gives -1. Values beyond the int range
    	// are truncated by intValue().
    	int returnValue = inhibitAnyPolicy.intValue();
    	if (returnValue < 0) {
    		returnValue = -1;
    	}
        return returnValue;
    }
    
    public ASN1Object toASN1Object() { 
    	// Only a non-negative value is encoded. Otherwise no extension value is produced.
    	if (inhibitAnyPolicy.intValue() >= 0) {
            return new INTEGER(inhibitAnyPolicy); 
    	}
    	return null; 
    }
    
    /**
     * @returns a hash code for this extension.
     */
    public int hashCode() { return oid.hashCode(); }
    
    /**
     * Returns the object identifier of the InhibitAnyPolicy.
     * @return The object identifier of the InhibitAnyPolicy.
     */
    public ObjectID getObjectID() { return oid; }
    
    /**
     * Returns a String representation of this extension.
     * 
     * @return A String representation of the InhibitAnyPolicy.
     */
    public String toString() { 
        StringBuffer sb = new StringBuffer();
        // An unset value gives an empty string.
        if (inhibitAnyPolicy.intValue() >= 0) {
            sb.append("inhibit any policy: " + inhibitAnyPolicy.intValue());
        }
        return sb.toString(); 
    }
    
}
