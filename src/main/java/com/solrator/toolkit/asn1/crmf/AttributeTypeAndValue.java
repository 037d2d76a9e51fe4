package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Represents the ASN.1 structure AttributeTypeAndValue. <BR>
 * 
 * Specification in ASN.1:<BR>
 * 
 * <PRE>
 *    AttributeTypeAndValue ::= SEQUENCE {
 *      type         OBJECT IDENTIFIER,
 *      value        ANY DEFINED BY type }
 * </PRE>
 *
 */
public class AttributeTypeAndValue implements ASN1Type {
  /**<P>Default constructor.</P>
   *
   * @param type The type this struct represents.
   * @param value The value this struct represents.
   * @exception IllegalArgumentException If type or value is null.
   */
  public AttributeTypeAndValue(final ObjectID type, final ASN1Object value) {
    // Both parts are required because toASN1Object adds them unconditionally.
    if (type == null) {
      throw new IllegalArgumentException("'type' cannot be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("'value' cannot be null");
    }
    this.m_type = type;
    this.m_value = value;
  }

  /**
   * <P>Constructor accepting an Encoded AttributeTypeAndValue.</P>
   *
   * @param obj - The Encoded AttributeTypeAndValue.
   * @exception CodingException - if obj could not be decoded into a
   * AttributeTypeAndValue.
   */
  public AttributeTypeAndValue(final ASN1Object obj) throws CodingException {
    // ASN sequence
    this.decode(obj);
  }


  /**
   * Access method for type.
   *
   * @return The type this struct represents.
   */
  public ObjectID getType() {
    return this.m_type;
  }

  /**
   * Access method for value.
   *
   * @return The value this struct represents.
   */
  public ASN1Object getValue() {
    return this.m_value;
  }


  /**
   * Decode the passed in Encoded AttributeTypeAndValue.
   *
   * @param obj The Encoded object to decode.
   * @exception IllegalArgumentException If obj is null.
   * @exception CodingException If obj is not an Encoded
   * AttributeTypeAndValue or contains invalid elements.
   */
  public void decode(final ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    try {
      SEQUENCE seq;
      try {
        seq = (SEQUENCE)obj;
      }
      catch (final Exception e) {
        throw new CodingException("AttributeTypeAndValue must be a SEQUENCE");
      }
      final int numComps = seq.countComponents();
      // Type and value are both mandatory, so exactly two components are accepted.
      if (numComps < 2) {
        throw new CodingException("not enough components");
      }
      if (numComps > 2) {
        throw new CodingException("too many components");
      }
      int i = 0;
      try {
        // Only the type is checked. The value can be any ASN.1 object, because its form depends on
        // the type.
        this.m_type = (ObjectID)seq.getComponentAt(i++);
      }
      catch (final Exception e) {
        throw new CodingException("'type' must be an ObjectID");
      }
      // The value is kept as the decoded component and is not interpreted here.
      // CertReqMsg.addRegInfo does that for the types it knows.
      this.m_value = seq.getComponentAt(i++);
    }
    catch (final Exception e) {
      throw new CodingException("AttributeTypeAndValue decode error - " + e.getMessage());
    }
  } // decode

  /**
   * Returns the type and value structure as an ASN.1 SEQUENCE.
   *
   * @return The type and value structure as an ASN.1 object.
   */
  public ASN1Object toASN1Object() {
    final SEQUENCE seq = new SEQUENCE();
    seq.addComponent(this.m_type);
    seq.addComponent(this.m_value);
    return seq;
  } // toASN1Object

  /**
   * Returns a printable representation of the type and value structure.
   *
   * @return The printable representation.
   */
  public String toString() {
    return ASN1.print(this.toASN1Object());
  } // toString


  /**
   * Constructor for classes derived from this class.
   */
  protected AttributeTypeAndValue() {
  }


  /**
   * The type of the attribute.
   */
  protected ObjectID m_type;

  /**
   * The value of the attribute.
   */
  protected ASN1Object m_value;
}
