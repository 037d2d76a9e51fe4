package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

/**
 * X.509 version.
 *
 */
public class OldDistributionPointName {
  Name distributionPointName;
  /**
   * True when the stored Name is relative to the CRL issuer and must be appended to the issuer's
   * RDNs.
   */
  boolean relativeFlag;

  /**
     * Create an empty OldDistributionPointName structure.
     */
  public OldDistributionPointName() {
    this.distributionPointName = null;
    this.relativeFlag = false;
  } // End of OldDistributionPointName.

  /**
     * Parse a OldDistributionPointName.
     */
  public OldDistributionPointName(ASN1Object obj) throws CodingException {
    // Dereferenced Distribution Points can have 3 forms.
    //    a. They can have a CON_SPEC with a
    //       tag number of 0 or
    //    b. They can have a CON_SPEC with a
    //       tag number of 1 or
    //    c. They can have no CON_SPEC and be
    //       a naked Name. 

    if (obj.isA(ASN.CON_SPEC)) {

      // Tags 0 and 1 both carry a Name; only relativeFlag differs between them.
      switch (obj.getAsnType().getTag()) {
      case 0: { // an absolute Distribution Point Name.
        this.distributionPointName = new Name((ASN1Object) obj.getValue());
        this.relativeFlag = false;
        break;
      }

      case 1: { // an relative Distribution Point Name.
        this.distributionPointName = new Name((ASN1Object) obj.getValue());
        this.relativeFlag = true;
        break;
      }

      default: {
        throw new CodingException(
            "OldDistributionPointName: Unknown type [parse]!");
      }

      }
    } else if (obj.isA(ASN.SEQUENCE)) {
      // obj is simple Name.
      this.distributionPointName = new Name(obj);
      // A bare SEQUENCE is taken as an absolute Name.
      this.relativeFlag = false;
    } else
      throw new CodingException("No OldDistributionPointName");
  } // End of OldDistributionPointName.

  public Name getDistributionPointName() {
    return (this.distributionPointName);
  }

  public boolean getRelativeFlag() {
    return (this.relativeFlag);
  }

  /**
     * Print out the OldDistributionPointName.
     */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (this.distributionPointName != null) {
      buf.append("OldDistributionPointName: ");
      buf.append(this.distributionPointName.toString());
      buf.append(" relative = " + this.relativeFlag);
    }
    return buf.toString();
  }

  /**
     * Get the directory name.
     * @param crlIssuer - The Parent CRL Issuer?
     */
  public Name getDirectoryName(Name crlIssuer) {
    // In the absolute case this returns the stored Name itself, which is null for an empty
    // instance. In the relative case a new Name holding crlIssuer's RDNs followed by the stored
    // RDNs is returned, and a null crlIssuer fails unless there are no RDNs.
    Name directoryName = null;

    // The crls distribution point are
    // relative to the crl issuer
    if (this.relativeFlag == false) {
      // Not relative, so just use list.
      directoryName = this.distributionPointName;
    } else {
      // This is the relative case so append
      // the local RDNs to the issuer's RDNs.
      Enumeration rdns = null;
      if (crlIssuer != null) {
        directoryName = new Name();
        Enumeration issuerRdns = crlIssuer.elements();
        while (issuerRdns.hasMoreElements()) {
          directoryName.addRDN((RDN) issuerRdns.nextElement());
        }
      }
      rdns = this.distributionPointName.elements();
      while (rdns.hasMoreElements()) {
        directoryName.addRDN((RDN) rdns.nextElement());
      }
    }
    return directoryName;
  } // End of getDirectoryName.
}
