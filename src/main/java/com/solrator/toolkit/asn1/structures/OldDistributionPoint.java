package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

/**
 * Representation of a version 1 distribution point - no reasons and no CRL issuer!
 */
public class OldDistributionPoint {
    /**
     * Null after the empty constructor; the getters then return null.
     */
    private OldDistributionPointName distributionPointName;


    /**
     * Construct empty object.
     */
    public OldDistributionPoint() {
        super();
    }


    /**
     * Only component 0 of the given structure is read; any further components are ignored.
     */
    public OldDistributionPoint(ASN1Object rdp)
            throws CodingException {
        super();
        distributionPointName = new OldDistributionPointName(rdp.
                getComponentAt(0));
    }


    /**
     * Get dpName (holding the name which is the same
     * as the distributionPoint field in the version 2 DistributionPoint.
     *
     * @return null, if this optional field was not set.
     */
    public Name getOldDistributionPointName() {
        // Guards the empty-constructor case, where no name was parsed.
        if (distributionPointName == null)
            return null;
        return distributionPointName.getDistributionPointName();
    }

    /**
     * Get dpName.
     *
     * @return null, if this optional field was not set.
     */
    public OldDistributionPointName getDistributionPoint() {
        return distributionPointName;
    }


    /**
     * Returns a printable form of this object
     */
    public String toString() {
        StringBuffer desc = new StringBuffer();
        desc.append("OldDistributionPoint:\n");
        if (distributionPointName != null) {
            desc.append(distributionPointName + "\n");
        }
        return desc.toString();
    }
}
