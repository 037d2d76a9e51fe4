/*
 * Parses a 1993-draft basic constraints value into a cA flag and a path length, and keeps the
 * parsed ASN.1 value so toASN1Object can return it unchanged. init must run first; until then
 * toASN1Object throws. Components are matched by their type, not their position.
 */
package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The basic constraints extension of the 1993 X.509 drafts (2.5.29.10):
 * SEQUENCE { subjectType BIT STRING { cA(0), endEntity(1) }, pathLenConstraint INTEGER OPTIONAL,
 * ... }. Certificates of older CAs still carry it.
 */
public class OldBasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.10", "OldBasicConstraints");

    private boolean ca;
    private int pathLenConstraint = -1;
    private ASN1Object value;

    public OldBasicConstraints() { }

    public ObjectID getObjectID() {
        return oid;
    }

    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        try {
            // Reset first, so a reused instance does not keep the flag or length from an earlier
            // init when the new value leaves a component out.
            ca = false;
            pathLenConstraint = -1;
            for (int i = 0; i < extensionValue.countComponents(); i++) {
                ASN1Object c = extensionValue.getComponentAt(i);
                if (c instanceof BIT_STRING) {
                    String bits = ((BIT_STRING) c).getBinaryString();
                    // The cA flag is the first bit of subjectType. For bits "10" ca is true; for
                    // "01" or an empty string it is false.
                    ca = bits.length() > 0 && bits.charAt(0) == '1';
                } else if (c instanceof INTEGER) {
                    // A later INTEGER component replaces any earlier one.
                    pathLenConstraint = ((BigInteger) c.getValue()).intValue();
                }
            }
        } catch (CodingException e) {
            throw new X509ExtensionException("Invalid OldBasicConstraints: " + e.getMessage());
        }
        // Stored only when the loop finished without a CodingException.
        value = extensionValue;
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        if (value == null) {
            throw new X509ExtensionException("OldBasicConstraints not initialised");
        }
        return value;
    }

    /** Whether the subject type includes cA. */
    public boolean ca() {
        return ca;
    }

    /** The path length constraint, -1 if none. */
    public int getPathLenConstraint() {
        return pathLenConstraint;
    }

    public int hashCode() {
        // Built only from the OID, so every instance has the same hash code.
        return oid.hashCode();
    }

    public String toString() {
        return "OldBasicConstraints: ca=" + ca + ", pathLen=" + pathLenConstraint;
    }
}
