package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * This is the internal representation of an EntrustEventVerCert ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustEventVerCert ::= X509Certificate
 * </PRE>
 */
public class EntrustEventVerCert implements iaik.asn1.ASN1Type {

  public final static ObjectID oid = new ObjectID
      ("2.16.840.1.114027.50.2", "entrustEventVerCert");

  /**
   * Never null after construction. The first constructor rejects null, and decode installs a new
   * certificate.
   */
  private X509Certificate eventVerCert;

  /**
   * Constructor.
   *
   * @param eventVerCert             The event verification certificate
   */
  public EntrustEventVerCert(X509Certificate eventVerCert) {
    this.setEventVerCert(eventVerCert);
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustEventVerCert(ASN1Object obj) throws CodingException {
    this.decode(obj);
  }

  /**
   * Get the event verification certificate.
   *
   * @return              The event verification certificate
   */
  public X509Certificate getEventVerCert() {
    return (this.eventVerCert);
  }

  /**
   * Set the event verification certificate.
   *
   * @param eventVerCert              The event verification certificate (cannot be null)
   */
  private void setEventVerCert(X509Certificate eventVerCert) {
    if (eventVerCert == null)
      throw new IllegalArgumentException("'eventVerCert' cannot be null");
    this.eventVerCert = eventVerCert;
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
      // A new certificate is created on each decode, so one returned earlier by getEventVerCert is
      // not altered. If decoding fails, the field holds the partly decoded certificate.
      this.eventVerCert = new X509Certificate();
      this.eventVerCert.decode(obj);
    } catch (Exception e) {
      throw new CodingException ("EntrustEventVerCert decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustEventVerCert into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    // Encoding is delegated to the certificate.
    return (this.eventVerCert.toASN1Object());
  }

  /**
   * Convert the EntrustEventVerCert into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    return(ASN1.print(this.toASN1Object()));
  }

} // class EntrustEventVerCert
