package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * This is the internal representation of an EntrustNewCertDefn ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustNewCertDefn ::= SEQUENCE {
 *     --  cert type and defn
 *     typeAndDefn  EntrustCertTypeAndDefn OPTIONAL,
 *     certId       [0] CertId
 *  }
 * </PRE>
 *
 * @see EntrustCertTypeAndDefn
 */
public class EntrustNewCertDefn implements iaik.asn1.ASN1Type {

  /**
   * certId carries context tag 0. typeAndDefn has no tag and is told apart only by its position.
   */
  private static final byte certIdTag = 0;

  private EntrustCertTypeAndDefn typeAndDefn;  // OPTIONAL
  private CertId certId;                       // REQUIRED

  /**
   * Constructor.
   *
   * @param certId              The Entrust certificate ID of the target certificate
   */
  public EntrustNewCertDefn(CertId certId) {
    this.setCertId(certId);
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustNewCertDefn(ASN1Object obj) throws CodingException {
    this.decode(obj);
  }

  /**
   * Get the Entrust type and definition object of the new certificate.
   *
   * @return      The Entrust type and definition object of the new certificate
   */
  public EntrustCertTypeAndDefn getTypeAndDefn() {
    return (this.typeAndDefn);
  }

  /**
   * Get the Entrust certificate ID of the target certificate.
   *
   * @return      The Entrust certificate ID of the target certificate
   */
  public CertId getCertId() {
    return (this.certId);
  }

  /**
   * Set the Entrust type and definition object of the new certificate.
   *
   * @param typeAndDefn              The Entrust type and definition object of the new certificate
   */
  public void setTypeAndDefn(EntrustCertTypeAndDefn typeAndDefn) {
    this.typeAndDefn = typeAndDefn;
  }

  /**
   * Set the Entrust certificate ID of the target certificate.
   *
   * @param certId              The Entrust certificate ID of the target certificate
   */
  private void setCertId(CertId certId) {
    if (certId == null)
      throw new IllegalArgumentException("'certId' cannot be null");
    this.certId = certId;
  }

  /**
   * Decode the ASN.1 structure into this instance.
   *
   * @exception CodingException   If the input ASN.1 structure is invalid
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    // typeAndDefn is cleared because it is optional. A successful decode always overwrites certId.
    this.typeAndDefn = null;

    try {
      SEQUENCE im;
      try {
        im = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException ("EntrustNewCertDefn must be a SEQUENCE");
      }

      int index = 0;
      int numcomponents = im.countComponents();
      if (numcomponents < 1)
        throw new CodingException ("not enough components");
      if (numcomponents > 2)
        throw new CodingException ("too many components");

      // With two components, the first is typeAndDefn and the second certId. With one, index 0 is
      // certId alone.
      if (numcomponents > 1) {
        try {
          this.setTypeAndDefn(new EntrustCertTypeAndDefn (im.getComponentAt(index++)));
        } catch (Exception e) {
          throw new CodingException ("'typeandDefn': " + e.getMessage());
        }
      }

      CON_SPEC con_spec = null;
      try {
        con_spec = (CON_SPEC) im.getComponentAt(index++);
      } catch (Exception e) {
        throw new CodingException ("certId must be a CON_SPEC");
      }

      int tag = con_spec.getAsnType().getTag();
      // Only tag 0 is accepted. Any other tag fails the decode.
      switch (tag) {
        case certIdTag:
          try {
            this.setCertId(new CertId ((ASN1Object) con_spec.getValue()));
          } catch (Exception e) {
            throw new CodingException ("'certId': " + e.getMessage());
          }
          break;
        default:
          throw new CodingException ("invalid certId tag '" +
                                         tag + "'");
      }
    } catch (Exception e) {
      throw new CodingException ("EntrustNewCertDefn decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustNewCertDefn into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (this.typeAndDefn != null)
      seq.addComponent(this.typeAndDefn.toASN1Object());
    // The write order matches decode: the optional untagged part first, then tagged certId.
    seq.addComponent(new CON_SPEC(certIdTag, this.certId.toASN1Object()));
    return(seq);
  }

  /**
   * Convert the EntrustNewCertDefn into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    return(ASN1.print(this.toASN1Object()));
  }

} // class EntrustNewCertDefn
