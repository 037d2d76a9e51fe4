package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
 * This is the internal representation of an EntrustEventList ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustEventList ::= OCTET STRING
 * </PRE>
 */
public class EntrustEventList implements iaik.asn1.ASN1Type {

  public final static ObjectID oid = new ObjectID
      ("2.16.840.1.114027.50.14", "entrustEventList");

  /**
   * The bytes are opaque and stored without copying. Changes made by the caller, or to the array
   * returned by getEventList, show up in the encoding.
   */
  private byte[] eventList;

  /**
   * Constructor.
   *
   * @param eventList             An Entrust Event list `private blob'
   */
  public EntrustEventList(byte[] eventList) {
    this.setEventList(eventList);
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustEventList(ASN1Object obj) throws CodingException {
    this.decode(obj);
  }

  /**
   * Get the Entrust Event list `private blob'.
   *
   * @return              The Entrust Event list `private blob'
   */
  public byte[] getEventList() {
    return (this.eventList);
  }

  /**
   * Set the Entrust Event list `private blob'.
   *
   * @param eventList              The Entrust Event list `private blob'
   */
  private void setEventList(byte[] eventList) {
    // Null is rejected. An empty array is accepted and encodes as a zero-length OCTET STRING.
    if (eventList == null)
      throw new IllegalArgumentException("'eventList' cannot be null");
    this.eventList = eventList;
  }

  /**
   * Decode the ASN.1 structure into this instance.
   *
   * @exception CodingException   If the input ASN.1 structure is invalid
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    try {
      OCTET_STRING im;
      try {
        im = (OCTET_STRING) obj;
        // Anything that is not an OCTET STRING fails the cast here and is reported as a coding
        // error.
        this.eventList = (byte[]) im.getValue();
      } catch (Exception e) {
        throw new CodingException ("must be an OCTET_STRING");
      }
    } catch (Exception e) {
      throw new CodingException ("EntrustEventList decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustEventList into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    return(new OCTET_STRING (this.eventList));
  }

  /**
   * Convert the EntrustEventList into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    return(ASN1.print(this.toASN1Object()));
  }

} // class EntrustEventList
