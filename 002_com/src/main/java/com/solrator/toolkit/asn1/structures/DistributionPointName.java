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
  * X.509 version.
  * 
  */
public class DistributionPointName {
  static final boolean debugEnabled = false;

  /**
   * Holds a GeneralNames (encoded under tag 0) or a Name (tag 1), or null when the object is
   * empty.
   */
  ASN1Type pointName;

  /**
     * Create an empty DistributionPointName.
     */
  public DistributionPointName() {
    pointName = null;
  } // End of DistributionPointName.

  /**
     * Create a DistributionPointName structure.
     */
  public DistributionPointName(ASN1Type pointName) {
    // A null argument fails both instanceof checks, so it is rejected too.
    if (pointName instanceof GeneralNames || pointName instanceof Name) {
      this.pointName = pointName;
    } else
      throw new IllegalArgumentException(
          "Only instances of GeneralNames or Name are accepted!");
  } // End of DistributionPointName.

  /**
     * Parse a DistributionPointName.
     */
  public DistributionPointName(ASN1Object obj) throws CodingException {
    // Only a context-specific object is accepted. Tag 0 decodes as GeneralNames, tag 1 as a Name,
    // and any other tag is rejected.
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("no DistributionPointName");
    }
    switch (obj.getAsnType().getTag()) {
    case 0:
      pointName = new GeneralNames((ASN1Object) obj.getValue());
      break;
    case 1:
      pointName = new Name((ASN1Object) obj.getValue());
      break;
    default:
      throw new CodingException("DistributionPointName: Unknown type [parse]");
    }
  } // End of DistributionPointName.

  /**
     * Return the DistributionPointName as an ASN1Object.
     * @return the DistributionPointName as an ASN1Object.
     */
  public ASN1Object toASN1Object() throws CodingException {
    // An empty instance, where pointName is null, cannot be encoded and throws CodingException.
    if (pointName instanceof GeneralNames) {
      return new CON_SPEC(0, pointName.toASN1Object());
    } else if (pointName instanceof Name) {
      return new CON_SPEC(1, pointName.toASN1Object());
    } else
      throw new CodingException("DistributionPointName: Unknown type [create]");

  } // End of toASN1Object.

  /**
     * Set pointName
     */
  public void setDistributionPointName(ASN1Type distributionPointName)
      throws IllegalArgumentException {
    if (!(distributionPointName instanceof GeneralNames || distributionPointName instanceof Name)) {
      throw new IllegalArgumentException(
          "Only instances of GeneralNames or Name are accepted!");
    }
    this.pointName = distributionPointName;
  } // End of setDistributionPointName.

  /**
     * Get pointName
     */
  public ASN1Type getDistributionPointName() {
    return this.pointName;
  } // End of getDistributionPointName

  /**
     * Print out the DistributionPointName.
     */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (pointName != null) {
      buf.append("DistributionPointName: ");
      buf.append(pointName.toString());
    }
    return buf.toString();
  }

  /**
   * Gets the directoryName attribute of the DistributionPointName object.
   * @param crlIssuer the issuer of the crl DistributionPoint Name.
   * @return The directoryName value.
   */
  public Name getDirectoryName(Name crlIssuer) {
    // Stays null when pointName is null or when no directoryName entry is found.
    Name directoryName = null;

    if (pointName != null) {
      if (pointName instanceof GeneralNames) {
        Enumeration e = ((GeneralNames) pointName).getNames();
        while (e.hasMoreElements()) {
          GeneralName generalName = (GeneralName) e.nextElement();
          // If several directoryName entries exist, the last one wins. Other name types are
          // skipped.
          if (generalName.getType() == GeneralName.directoryName) {
            directoryName = (Name) generalName.getName();
          }
        }
      } else if (pointName instanceof Name) {
        // Append the local RDNs to the issuer's RDNs.
        Enumeration rdns = null;
        // directoryName is a copy of crlIssuer, so the caller's Name is left as it was. A null
        // crlIssuer fails unless the Name has no RDNs.
        directoryName = crlIssuer == null ? null : (Name) crlIssuer.clone();
        rdns = ((Name) pointName).elements();
        while (rdns.hasMoreElements()) {
          directoryName.addRDN((RDN) rdns.nextElement());
        }
      }
    }
    return directoryName;
  } // End of getDirectoryName.
}
