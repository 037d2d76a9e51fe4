/*
 * Parses the old CRL distribution points value by wrapping each component of the sequence in an
 * OldDistributionPoint, kept in order in the points vector that getDistributionPoints enumerates.
 * toASN1Object returns the value that init stored; before init it throws.
 */
package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPoint;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The CRL distribution points extension of the X.509 drafts (2.5.29.25), a SEQUENCE OF the old
 * DistributionPoint form. Read where a certificate has no CRLDistributionPoints; its
 * distribution points are OldDistributionPoint objects.
 */
public class OldCRLDistributionPoints extends CRLDistributionPoints {

    public static final ObjectID oid = new ObjectID("2.5.29.25", "OldCRLDistributionPoints");

    private final Vector points = new Vector();
    private ASN1Object value;

    public OldCRLDistributionPoints() { }

    public ObjectID getObjectID() {
        return oid;
    }

    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        // Cleared first, so a second init replaces the points instead of adding to them.
        points.clear();
        try {
            for (int i = 0; i < extensionValue.countComponents(); i++) {
                // Components are wrapped in their encoded order, and a CodingException from any
                // one of them ends init.
                points.addElement(new OldDistributionPoint(extensionValue.getComponentAt(i)));
            }
        } catch (CodingException e) {
            throw new X509ExtensionException("Invalid OldCRLDistributionPoints: " + e.getMessage());
        }
        // Stored only after every component was parsed.
        value = extensionValue;
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        if (value == null) {
            throw new X509ExtensionException("OldCRLDistributionPoints not initialised");
        }
        return value;
    }

    /** The OldDistributionPoint objects. */
    public Enumeration getDistributionPoints() {
        // Vector.elements gives a live view, so a later init changes what this enumeration yields.
        return points.elements();
    }
}
