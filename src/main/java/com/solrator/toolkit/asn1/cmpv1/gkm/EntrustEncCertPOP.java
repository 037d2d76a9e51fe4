/*
 * Represents a SEQUENCE OF certificate hashes, kept as EntrustCertHash objects in a Vector in
 * encoding order. Instances come from a single hash, from an array of hashes, or from an
 * ASN1Object passed to decode. toASN1Object writes each hash's own encoding into a new SEQUENCE.
 * The single-hash constructor, the array constructor and decode each reject an empty or null
 * start, and addEncCertPOP can append more hashes at any time.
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
 *  EncCertPOP
 */
public class EntrustEncCertPOP implements ASN1Type {

  /*
   *  EncCertPOP =  SEQUENCE OF CertHash
   */

  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.13", "entrustEncCertPOP");

  private java.util.Vector hashes; // Vector of CertHashes


  /**
   *  Constructor
   */
  public EntrustEncCertPOP (EntrustCertHash encCertPOP) {
    if (encCertPOP == null)
      throw new IllegalArgumentException ("'encCertPOP' cannot be null");

    this.hashes = new java.util.Vector();
    this.hashes.add (encCertPOP);
  }

  /**
   *  Constructor
   */
  public EntrustEncCertPOP (EntrustCertHash encCertPOP[]) {
    setEncCertPOP (encCertPOP);
  }

  /**
   *  Constructor
   */
  public EntrustEncCertPOP (ASN1Object obj) throws CodingException {
    decode (obj);
  }

  public EntrustCertHash[] getEncCertPOP() {
    EntrustCertHash components[] = new EntrustCertHash [hashes.size()];
    return (EntrustCertHash[]) hashes.toArray (components);
  }

  /**
   * An empty array is refused; each element then goes through addEncCertPOP, which drops nulls.
   */
  private void setEncCertPOP (EntrustCertHash encCertPOP[]) {
    if (encCertPOP == null)
      throw new IllegalArgumentException ("'encCertPOP' cannot be null");

    int size = encCertPOP.length;

    if (size == 0)
      throw new IllegalArgumentException ("'encCertPOP' must contain at least one component");

    this.hashes = new java.util.Vector (size);

    for (int i = 0; i < size; ++i)
      addEncCertPOP (encCertPOP[i]);
  }

  public void addEncCertPOP (EntrustCertHash encCertPOP) {
    if (encCertPOP != null)
      hashes.add (encCertPOP);
  }

  public void decode (ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    SEQUENCE seq;

    try {
      try {
        seq = (SEQUENCE) obj;
      }
      catch (Exception ex) {
        throw new CodingException ("must be a SEQUENCE");
      }

      int size = seq.countComponents();

      // An empty SEQUENCE is a coding error, matching the non-empty rule of the constructors.
      if (size == 0)
        throw new CodingException ("must contain at least one component");

      hashes = new java.util.Vector (size);

      // Each component is parsed by EntrustCertHash. The first failure ends the loop and is
      // reported with the "EntrustEncCertPOP decode error - " prefix.
      for (int i = 0; i < size; ++i)
        hashes.add (new EntrustCertHash (seq.getComponentAt (i)));
    }
    catch (Exception ex) {
      throw new CodingException ("EntrustEncCertPOP decode error - "+ex.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    int size = hashes.size();

    for (int i = 0; i < size; ++i) {
      EntrustCertHash hash = (EntrustCertHash) hashes.elementAt (i);
      seq.addComponent (hash.toASN1Object());
    }

    return seq;
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
