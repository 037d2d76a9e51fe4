/*
 * Models an ASN.1 SEQUENCE that holds a certificate-type identifier, a non-empty list of
 * definition entries and three optional trailing parts: a Name, a [1]-tagged object and a [2]
 * implicitly tagged identifier. Instances are built either from a type and a definition array,
 * with the optional parts set later through setters, or by decode, which parses an ASN1Object.
 * toASN1Object writes the parts back in the same order and leaves out optionals that are null. The
 * definitions sit in a Vector that addCertdefn can grow after construction, and getCertdefns
 * copies them out to a fresh array.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

import java.util.Vector;

/**
 *  CertTypeInfo
 */
public class EntrustCertTypeInfo implements ASN1Type {
  /*
   *  SEQUENCE {certType CertInfoId,
   *            certDefns SEQUENCE OF CertDefnInfo,
   *            policyCertDn Name OPTIONAL,
   *            policyCert [1] OPTIONAL,
   *            replacement [2] implicit CertInfoId OPTIONAL
   *           }
   */

  private static final byte POLICY_CERT_TAG = 1;
  private static final byte REPLACEMENT_TAG = 2;

  /**
   * Set through setCerttype in the array constructor, which rejects null; each successful decode
   * replaces it.
   */
  private EntrustCertInfoId  certtype; // required

  /**
   * Holds EntrustCertDefnInfo elements. Both the array constructor and decode leave at least one
   * element in it, and addCertdefn appends only non-null entries.
   */
  private java.util.Vector certdefns; // required

  private Name policycertdn; // optional

  private ASN1Object policycert; // optional

  private EntrustCertInfoId  replacement; // optional


  /**
   *  Constructor
   */
  public EntrustCertTypeInfo (EntrustCertInfoId certtype, EntrustCertDefnInfo[] certdefns) {

    setCerttype (certtype);
    setCertdefns (certdefns);
  }

  /**
   *  Constructor
   */
  public EntrustCertTypeInfo (ASN1Object obj) throws CodingException {

    decode (obj);
  }

  public EntrustCertInfoId  getCerttype() {
    return certtype;
  }

  /**
   * Copies the Vector into a new array of the same size, so three stored definitions give a
   * length-3 array in encoding order.
   */
  public EntrustCertDefnInfo[] getCertdefns() {

    EntrustCertDefnInfo components[] = new EntrustCertDefnInfo [certdefns.size()];
    return (EntrustCertDefnInfo[]) certdefns.toArray (components);
  }

  public Name getPolicycertdn() {
    return policycertdn;
  }

  public ASN1Object getPolicycert() {
    return policycert;
  }

  public EntrustCertInfoId  getReplacement() {
    return replacement;
  }

  private void setCerttype (EntrustCertInfoId certtype) {

    if (certtype == null)
      throw new IllegalArgumentException ("'certtype' cannot be null");

    this.certtype = certtype;
  }

  private void setCertdefns (EntrustCertDefnInfo certdefns[]) {

    if (certdefns == null)
      throw new IllegalArgumentException ("'certdefns' cannot be null");

    int size = certdefns.length;

    if (size == 0)
      throw new IllegalArgumentException ("'certdefns' must contain at least one component");

    this.certdefns = new java.util.Vector (size);

    // Copies the elements into a new Vector, so later changes to the caller's array do not change
    // the stored list.
    for (int i = 0; i < size; ++i)
      this.certdefns.add (certdefns[i]);
  }

  public void addCertdefn (EntrustCertDefnInfo certdefn) {

    if (certdefn != null)
      certdefns.add (certdefn);
  }

  public void setPolicycertdn (Name policycertdn) {

    this.policycertdn = policycertdn;
  }

  public void setPolicycert (ASN1Object policycert) {

    this.policycert = policycert;
  }

  public void setReplacement (EntrustCertInfoId  replacement) {

    this.replacement = replacement;
  }

  public void decode (ASN1Object obj) throws CodingException {

    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    SEQUENCE seq;
    int size;

    // Clear the optional fields from an earlier decode, so an absent component reads as
    // null.
    policycertdn = null;
    policycert = null;
    replacement = null;

    // The outer try wraps every failure, including the CodingExceptions thrown inside it. A
    // message therefore comes out as "EntrustCertTypeInfo decode error - " followed by the inner
    // reason, e.g. "... - 'certtype': ...".
    try {
      try {
        seq = (SEQUENCE) obj;
      }
      catch (Exception ex) {
        throw new CodingException ("EntrustCertTypeInfo must be a SEQUENCE");
      }

      size = seq.countComponents();

      // Two required components plus up to three optional ones bound the count to 2..5.
      if (size < 2)
        throw new CodingException ("not enough components");

      if (size > 5)
        throw new CodingException ("too many components");

      int i = 0;

      try {
        certtype = new EntrustCertInfoId (seq.getComponentAt (i++));
      }
      catch (Exception ex) {
        throw new CodingException ("'certtype': "+ex.getMessage());
      }

      SEQUENCE defns;

      try {
        defns = (SEQUENCE) seq.getComponentAt (i++);
      }
      catch (Exception ex) {
        throw new CodingException ("'certdefns' must be a SEQUENCE");
      }

      int defnsSize = defns.countComponents();

      if (defnsSize < 1)
        throw new CodingException ("'certdefns' must contain at least one component");

      certdefns = new java.util.Vector (defnsSize);

      try {
        for (int j = 0; j < defnsSize; ++j)
          certdefns.add (new EntrustCertDefnInfo (defns.getComponentAt (j)));
      }
      catch (Exception ex) {
        throw new CodingException ("'certdefns': "+ex.getMessage());
      }

      // With more than two components, the third is tried as a Name first; if that fails, i is
      // rewound and the component is read as a tagged part. The third component must be a Name
      // only when all five are present, since the two tagged parts then fill the last two slots.
      // E.g. size 3 with a [2] component: the Name parse fails, i goes back to 2, and the loop
      // reads index 2 as the replacement.
      if (size > 2) {
        try {
          policycertdn = new Name (seq.getComponentAt (i++));
        }
        catch (Exception ex) {
          if (size == 5)
            throw new CodingException ("'policycertdn': "+ex.getMessage());

          --i; // not a Name, reread it as a tagged component
        }

        // Every remaining component must be a CON_SPEC; tag 1 or 2 selects the field and any other
        // tag fails. A repeated tag overwrites the earlier value.
        for (int k = i; k < size; ++k) {
          CON_SPEC con0 = null;

          try {
            con0 = (CON_SPEC) seq.getComponentAt (k);
          }
          catch (Exception ex) {
            throw new CodingException ("'policycert' must be a CON_SPEC");
          }

          int tag = con0.getAsnType().getTag();

          switch (tag) {
            case POLICY_CERT_TAG:
              // For the explicitly tagged [1], the value is the inner object, stored without
              // further parsing.
              policycert = (ASN1Object) con0.getValue();
              break;
            case REPLACEMENT_TAG:
              try {
                // On the wire the [2] tag replaces the SEQUENCE tag, so the content is
                // reinterpreted as a SEQUENCE before EntrustCertInfoId parses it. toASN1Object
                // writes it with implicit tagging to match.
                con0.forceImplicitlyTagged (ASN.SEQUENCE); // read certtype component as SEQUENCE
                setReplacement (new EntrustCertInfoId ((ASN1Object) con0.getValue())); // create from a forced implicit SEQUENCE
              }
              catch (Exception ex) {
                throw new CodingException ("'replacement': "+ex.getMessage());
              }
              break;
            default:
              throw new CodingException ("invalid component tag '"+tag+"'");
          }
        }
      }
    }
    catch (Exception ex) {
      throw new CodingException ("EntrustCertTypeInfo decode error - "+ex.getMessage());
    }
  }

  public ASN1Object toASN1Object() {

    SEQUENCE seq = new SEQUENCE();

    // (0) CertInfoId
    seq.addComponent (certtype.toASN1Object());

    // (1) CertDefnInfo
    int size = certdefns.size();
    SEQUENCE defns = new SEQUENCE();

    for (int i = 0; i < size; ++i) {
      EntrustCertDefnInfo certdefn = (EntrustCertDefnInfo) certdefns.elementAt (i);
      defns.addComponent (certdefn.toASN1Object());
    }

    seq.addComponent (defns);

    // Optional parts are written only when set, in the schema order Name, [1], [2]. decode depends
    // on this order when it tries the third slot as a Name first.
    if (policycertdn != null) {
      seq.addComponent (policycertdn.toASN1Object());
    }

    if (policycert != null) {
      seq.addComponent (new CON_SPEC (POLICY_CERT_TAG, policycert));
    }

    if (replacement != null) {
      // The third argument true marks the tag as implicit, the counterpart of
      // forceImplicitlyTagged in decode.
      seq.addComponent (new CON_SPEC (REPLACEMENT_TAG, replacement.toASN1Object(), true));
    }

    return seq;
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
