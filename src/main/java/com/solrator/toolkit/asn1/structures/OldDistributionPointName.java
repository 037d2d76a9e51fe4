package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

/**
 * A OldDistributionPointName.
 * The following struture represents a single  distribution point as defined
 * in the points of the CRL distribution points extension.
 * <p>
 * <pre>
 *        DistributionPointName ::= CHOICE {
 *        fullName                [0]     GeneralNames,
 *        nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
 * </pre>
 */

public class OldDistributionPointName {

    /**
     * Null after the empty constructor; getDirectoryName then returns null because relativeFlag is
     * false.
     */
    Name name = null;
    /**
     * True only for tag [1]; it tells getDirectoryName to append name to the issuer instead of
     * returning it.
     */
    boolean relativeFlag = false;

    /**
     * Empty constructor.
     */
    public OldDistributionPointName() {
    }

    /**
     * Constructor: initialize from a DER encoded OldDistributionPointName.
     * <p>
     * <pre>
     *        DistributionPointName ::= CHOICE {
     *        fullName                [0]     GeneralNames,
     *        nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
     * </pre>
     */
    public OldDistributionPointName(ASN1Object dpn)
            throws CodingException {

        if (dpn.isA(ASN.CON_SPEC)) {

            switch (dpn.getAsnType().getTag()) {
                case 0: // fullName [0]
                    // Both tags are read as a Name, so only relativeFlag records which branch was
                    // present.
                    name = new Name((ASN1Object) dpn.getValue());
                    relativeFlag = false;
                    break;
                case 1: // nameRelativeToCRLIISsuer [1]
                    name = new Name((ASN1Object) dpn.getValue());
                    relativeFlag = true;
                    break;
                default:
                    throw new CodingException(
                            "OldDistributionPointName: Unknown type [parse]!");
            }
        } else if (dpn.isA(ASN.SEQUENCE)) {
            name = new Name(dpn);
            relativeFlag = false;
        } else
            throw new CodingException("No OldDistributionPointName");
    }

    /**
     * Returns the value of the name component of this OldDistributionPointName.
     *
     * @return null, if no name was set.
     */
    public Name getDistributionPointName() {
        return name;
    }

    /**
     * Returns the flag indicating whether the name is relative
     * to the CRL issuer.
     *
     * @return false, if the GeneralNames was chosen.
     */
    public boolean getRelativeFlag() {
        return relativeFlag;
    }

    /**
     * Get a string representation of this object.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        if (name != null) {
            s.append("OldDistributionPointName: ");
            s.append(name.toString());
            s.append(" relative = " + relativeFlag);
        }
        return s.toString();
    }

    /**
     * Return the DirectoryName or null if no DirecctoryName was found
     */
    public Name getDirectoryName(Name issuer) {

        Name absoluteDistributionPointName = null;
        if (relativeFlag) {
            // The result is a copy of the issuer, with the relative RDNs appended after its own.
            absoluteDistributionPointName = (Name) issuer.clone();
            // Add all RDNs of the relative name to the issuer's DN
            for (Enumeration ee = name.elements(); ee.hasMoreElements();)
                absoluteDistributionPointName.addRDN((RDN) ee.nextElement());
        } else {
            absoluteDistributionPointName = name;
        }

        return absoluteDistributionPointName;
    }

}
