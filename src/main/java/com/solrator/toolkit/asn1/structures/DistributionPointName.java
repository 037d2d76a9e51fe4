package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

/**
 * A DistributionPointName
 * DistributionPointName ::= CHOICE {
 * fullName [0] GeneralNames,
 * nameRelativeToCRLIissuer [1] RelativeDistinguishedName }
 *
 */

public class DistributionPointName {
    /**
     * Compile-time constant false, so the debug println below never runs.
     */
    final static boolean enabled = false;

    /**
     * Holds either GeneralNames (tag [0]) or Name (tag [1]); null after the empty constructor.
     */
    ASN1Type pointName = null;

    /**
     * Empty constructor.
     * DistributionPointName ::= CHOICE {
     * fullName [0] GeneralNames,
     * nameRelativeToCRLIissuer [1] RelativeDistinguishedName }
     */
    public DistributionPointName() {
    }

    /**
     * Constructor: Name or GeneralNames entries accepted only!
     * DistributionPointName ::= CHOICE {
     * fullName [0] GeneralNames,
     * nameRelativeToCRLIissuer [1] RelativeDistinguishedName }
     */
    public DistributionPointName(ASN1Type pointName) {
        // A null argument also fails both instanceof checks and is rejected.
        if (!(pointName instanceof GeneralNames) &&
                !(pointName instanceof Name))
            throw new IllegalArgumentException(
                    "Only instances of GeneralNames or Name are accepted!");

        this.pointName = pointName;
    }

    /**
     * Constructor: initialize from the DER encoded DistributionPointName.
     * DistributionPointName ::= CHOICE {
     * fullName [0] GeneralNames,
     * nameRelativeToCRLIissuer [1] RelativeDistinguishedName }
     */
    public DistributionPointName(ASN1Object structure)
            throws CodingException {

        // Only a context-specific tagged value is accepted; its tag number selects the CHOICE
        // branch.
        if (!structure.isA(ASN.CON_SPEC))
            throw new CodingException("no DistributionPointName");

        switch (structure.getAsnType().getTag()) {

            case 0: // fullName [0]
                // Tag [0] is fullName, read as GeneralNames.
                pointName = new GeneralNames((ASN1Object) structure.getValue());
                break;

            case 1: // nameRelativeToCRLIISsuer [1]
                // Tag [1] is nameRelativeToCRLIssuer, read as a Name holding the relative RDNs.
                pointName = new Name((ASN1Object) structure.getValue());
                break;

            default:
                throw new CodingException(
                        "DistributionPointName: Unknown type [parse]");
        }
        if (enabled)
            System.out.println("DistributionPointName: " + pointName);

    }

    /**
     * Converts this object to its ASN.1 representation.
     *
     * @return an ASN1Object represents the content of this object.
     */
    public ASN1Object toASN1Object() throws CodingException {

        if (pointName instanceof GeneralNames)
            return new CON_SPEC(0, pointName.toASN1Object());

        if (pointName instanceof Name)
            return new CON_SPEC(1, pointName.toASN1Object());

        // Reached when pointName is still null, as after the empty constructor.
        throw new CodingException(
                "DistributionPointName: Unknown type [create]");
    }

    /**
     * Set the distributionPointName (GeneralNames or Name) of this component.
     *
     * @param pointName value to be set.
     */
    public void setDistributionPointName(ASN1Type pointName)
            throws IllegalArgumentException {
        // A null argument also fails both checks, so the field can never be cleared through this
        // setter.
        if (!(pointName instanceof GeneralNames) &&
                !(pointName instanceof Name))
            throw new IllegalArgumentException(
                    "Only instances of GeneralNames or Name are accepted!");

        this.pointName = pointName;
    }

    /**
     * Returns the distributionPointName (GeneralNames or Name) of this component.
     */
    public ASN1Type getDistributionPointName() {
        return pointName;
    }

    /**
     * Get a string representation of this object.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        if (pointName != null) {
            s.append("DistributionPointName: ");
            s.append(pointName.toString());
        }
        return s.toString();
    }

    /**
     * Return the DirectoryName or null if no DirecctoryName was found
     */
    public Name getDirectoryName(Name issuer) {

        Name absoluteDistributionPointName = null;
        if (pointName != null) {
            if (pointName instanceof GeneralNames) {

                for (Enumeration ee = ((GeneralNames) pointName).getNames(); ee.
                        hasMoreElements();) {
                    // With several directoryName entries, the last one wins.
                    GeneralName name = (GeneralName) ee.nextElement();

                    // 4 is the directoryName choice of GeneralName
                    if (name.getType() == GeneralName.directoryName)
                        absoluteDistributionPointName = (Name) name.getName();

                }

            } else if (pointName instanceof Name) {

                // The result is a copy of the issuer, with each relative RDN appended after the
                // issuer's own RDNs.
                absoluteDistributionPointName = (Name) issuer.clone();
                for (Enumeration ee = ((Name) pointName).elements();
                     ee.hasMoreElements();) {
                    absoluteDistributionPointName.addRDN((RDN) ee.nextElement());
                }

            }
        }
        return absoluteDistributionPointName;
    }
}
