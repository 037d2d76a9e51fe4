/*
 * Carries an attribute certificate as one ASN.1 value and leaves all encoding and decoding to the
 * library's AttributeCertificate. The certificate constructor requires a non-null certificate. The
 * ASN1Object constructor runs decode, which creates a fresh certificate and lets it parse the
 * input. toASN1Object and toString reuse the certificate's own encoding.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.attr.AttributeCertificate;

/**
 *  EventCertificate
 */
public class EntrustEventCertificate implements ASN1Type {

  /*
   *  EntrustEventCertificate ::= AttributeCertificate
   */

  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.1", "entrustEventCertificate");

  private AttributeCertificate eventCertificate;

  /**
   *  Constructor
   */
  public EntrustEventCertificate (AttributeCertificate eventCertificate) {
    setEventCertificate (eventCertificate);
  }

  /**
   *  Constructor
   */
  public EntrustEventCertificate (ASN1Object obj) throws CodingException {
    decode (obj);
  }

  public AttributeCertificate getEventCertificate() {
    return eventCertificate;
  }

  private void setEventCertificate (AttributeCertificate eventCertificate) {
    if (eventCertificate == null)
      throw new IllegalArgumentException ("'eventCertificate' cannot be null");

    this.eventCertificate = eventCertificate;
  }

  public void decode (ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    try {
      // Creating a new instance on each call keeps a second decode from mixing with data from the
      // first.
      eventCertificate = new AttributeCertificate();
      eventCertificate.decode (obj);
    }
    catch (Exception ex) {
      // Every parse failure, whatever its type, is rethrown as a CodingException with this class's
      // prefix.
      throw new CodingException ("EntrustEventCertificate decode error - "+ex.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return eventCertificate.toASN1Object();
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
