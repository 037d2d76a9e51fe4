package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityKeyIdentifier;

/**
 * An authority key identifier extension registered under the older OID 2.5.29.1.
 */

public class OldAuthorityKeyIdentifier extends AuthorityKeyIdentifier {

    /**
     * Object identifier associated with the Old Authority Key Identifier extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.1", "OldAuthorityKeyIdentifier");

    /**
     * Returns the object identifier of the OldAuthorityKeyIdentifier.
     * 
     * @return The object identifier of the OldAuthorityKeyIdentifier.
     */
    public ObjectID getObjectID() {
        // Reports the older OID, while decoding and content come unchanged from
        // AuthorityKeyIdentifier.
        return oid;
    }
    
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        // The value has the same structure as the current authority key identifier, so the
        // parent's decoding is reused.
        super.init(extensionValue);
    }

    /**
     * Returns a hash code for this extension.
     *
     * @return a hash code for this extension.
     */
    public int hashCode() {
        // The hash depends only on the OID, so all instances hash alike whatever identifier they
        // hold.
        return oid.hashCode();
    }

    /**
     * Returns a string representation of this extension.
     *
     * @return a string representation of this extension.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // The "Old " prefix distinguishes this text from the parent's output.
        sb.append("Old " + super.toString());
        
        return sb.toString();
    }
}
