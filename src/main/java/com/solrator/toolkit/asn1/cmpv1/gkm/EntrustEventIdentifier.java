/*
 * Encodes and decodes a SEQUENCE of one required INTEGER partition and an optional INTEGER
 * position, both held as BigInteger. Constructing from a partition value sets only the required
 * part, and setEventPosition adds the optional one. decode reads the same layout back from an
 * ASN1Object. toASN1Object writes the partition first and the position only when it is non-null,
 * so a decoded one-component SEQUENCE encodes back the same way.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 *  EventIdentifier
 */
public class EntrustEventIdentifier implements ASN1Type {
  /*
   *  EventIdentifier ::= SEQUENCE {eventPartition INTEGER,
   *                         eventPosition    INTEGER OPTIONAL
   *                        }
   */

  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.3", "entrustEventIdentifier");

  private BigInteger eventPartition;  // required

  private BigInteger eventPosition;   // optional


  /**
   *  Constructor
   */
  public EntrustEventIdentifier (BigInteger eventPartition) {
    setEventPartition (eventPartition);
  }

  /**
   *  Constructor
   */
  public EntrustEventIdentifier (ASN1Object obj) throws CodingException {
    decode (obj);
  }

  public BigInteger getEventPartition() {
    return eventPartition;
  }

  public BigInteger getEventPosition() {
    return eventPosition;
  }

  private void setEventPartition (BigInteger eventPartition) {
    if (eventPartition == null)
      throw new IllegalArgumentException ("'eventPartition' cannot be null");

    this.eventPartition = eventPartition;
  }

  public void setEventPosition (BigInteger eventPosition) {
    this.eventPosition = eventPosition;
  }

  public void decode (ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    // Cleared first, so a SEQUENCE that holds only a partition yields a null position even if an
    // earlier decode set one.
    eventPosition = null;

    ASN1Object comp = null;
    SEQUENCE seq;
    INTEGER integer;

    try {
      try {
        seq = (SEQUENCE) obj;
      }
      catch (Exception ex) {
        throw new CodingException ("must be a SEQUENCE");
      }

      int size = seq.countComponents();

      // The schema allows exactly one or two components.
      if (size < 1)
        throw new CodingException ("not enough components");

      if (size > 2)
        throw new CodingException ("too many components");

      int i = 0;

      try {
        comp = seq.getComponentAt (i++);
        integer = (INTEGER) comp;
        eventPartition = (BigInteger) integer.getValue();
      }
      catch (Exception ex) {
        throw new CodingException ("'eventPartition' must be an INTEGER");
      }

      // With at most two components this loop runs zero times or once and reads the position at
      // index 1. E.g. SEQUENCE {5, 9} gives partition 5 and position 9.
      for (; i < size; ++i) {
        comp = seq.getComponentAt (i);

        try {
          integer = (INTEGER) comp;
          eventPosition = (BigInteger) integer.getValue();
        }
        catch (Exception ex) {
          throw new CodingException ("'eventPosition' component must an INTEGER");
        }
      }
    }

    catch (CodingException ex) {
      // Only CodingException is caught here, because the cast failures above have already been
      // turned into that type. The rethrow adds the class prefix.
      throw new CodingException ("EntrustEventIdentifier decode error - "+ex.getMessage());
    }

  }

  public ASN1Object toASN1Object() {

    SEQUENCE seq = new SEQUENCE();

    seq.addComponent (new INTEGER (eventPartition));

    if (eventPosition != null)
      seq.addComponent (new INTEGER (eventPosition));

    return seq;
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
