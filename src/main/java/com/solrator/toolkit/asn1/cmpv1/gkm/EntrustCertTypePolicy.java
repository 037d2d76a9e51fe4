/*
 * Wraps an ASN.1 SEQUENCE OF certificate-type entries, held as EntrustCertTypeInfo objects in a
 * Vector. decode builds one entry per component by handing it to the EntrustCertTypeInfo decoder,
 * and toASN1Object rebuilds the SEQUENCE from the entries in stored order. Unlike the entry type,
 * an empty list is accepted: the no-argument constructor, an empty array and an empty SEQUENCE
 * each give zero entries.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

/**
 *  CertTypePolicy
 */
public class EntrustCertTypePolicy  implements ASN1Type {
  /*
   *  EntrustCertTypePolicy ::= SEQUENCE OF CertTypeInfo
   */

  public static final ObjectID oid = new ObjectID ("1.2.840.113533.7.77.46.0", "entrustCertTypePolicy");

  private Vector certTypePolicies;

  /**
   *  Constructor
   */
  public EntrustCertTypePolicy() {
    certTypePolicies = new Vector();
  }

  /**
   *  Constructor
   */
  public EntrustCertTypePolicy (EntrustCertTypeInfo certTypePolicies[]) {
    setCertTypePolicy (certTypePolicies);
  }

  /**
   *  Constructor
   */
  public EntrustCertTypePolicy (ASN1Object obj) throws CodingException {
    decode (obj);
  }

  public EntrustCertTypeInfo[] getCertTypePolicy() {
    EntrustCertTypeInfo components[] = new EntrustCertTypeInfo [certTypePolicies.size()];
    return (EntrustCertTypeInfo[]) certTypePolicies.toArray (components);
  }

  /**
   * Copies the incoming array into a new Vector of the same length, so later changes to the array
   * are not seen.
   */
  private void setCertTypePolicy (EntrustCertTypeInfo certTypePolicies[]) {
    if (certTypePolicies == null)
      throw new IllegalArgumentException ("'certTypePolicy' cannot be null");

    int size = certTypePolicies.length;
    this.certTypePolicies = new Vector (size);

    for (int i = 0; i < size; ++i)
      this.certTypePolicies.add (certTypePolicies[i]);
  }

  /**
   * Null is ignored, so the list grows only with real entries.
   */
  public void addCertTypePolicy (EntrustCertTypeInfo certTypePolicy) {
    if (certTypePolicy != null)
      certTypePolicies.add (certTypePolicy);
  }

  public void decode (ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    // The old list is dropped before parsing, so a successful decode replaces the list instead of
    // appending to it.
    certTypePolicies = null;
    SEQUENCE seq;

    try {
      try {
        seq = (SEQUENCE) obj;
      }
      catch (Exception ex) {
        throw new CodingException ("EntrustCertTypePolicy must be a SEQUENCE");
      }

      int size = seq.countComponents();
      certTypePolicies = new Vector (size);

      // The first entry that fails stops the whole decode. Its message gets "EntrustCertTypePolicy
      // decode error - " added in front of the entry's own prefix.
      for (int i = 0; i < size; ++i)
        certTypePolicies.add (new EntrustCertTypeInfo (seq.getComponentAt (i)));
    }
    catch (Exception ex) {
      throw new CodingException ("EntrustCertTypePolicy decode error - "+ex.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();

    int size = certTypePolicies.size();
    for (int i = 0; i < size; ++i) {
      EntrustCertTypeInfo certTypePolicy = (EntrustCertTypeInfo) certTypePolicies.elementAt (i);
      seq.addComponent (certTypePolicy.toASN1Object());
    }

    return seq;
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
