/*
 * Holds one OCTET STRING value as a raw byte array and converts between it and its ASN.1 form.
 * Both constructors end in setEntrustClientInfo, which rejects null, so a constructed instance
 * always carries a non-null array. The array is stored and returned by reference, so the caller
 * and the instance share it.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
 *  EntrustClientInfo
 */
public class EntrustClientInfo implements ASN1Type {

  /*
   *  EntrustClientInfo ::= OCTET STRING
   */

  public static final ObjectID oid = new ObjectID ("1.2.840.113533.7.78.0", "entrust-clientInfo");

  private byte[] entrustClientInfo;
 

  /**
   *  Constructor
   */
  public EntrustClientInfo (byte[] entrustClientInfo) throws IllegalArgumentException {
    setEntrustClientInfo (entrustClientInfo);
  }

  /**
   *  Constructor
   */
  public EntrustClientInfo (ASN1Object obj) throws CodingException, IllegalArgumentException {
    decode (obj);
  }

  public byte[] getEntrustClientInfo() {
    return entrustClientInfo;
  }

  private void setEntrustClientInfo (byte[] entrustClientInfo) {
    if (entrustClientInfo == null)
      throw new IllegalArgumentException ("'entrustClientInfo' cannot be null");

    this.entrustClientInfo = entrustClientInfo;
  }

  public void decode (ASN1Object obj) throws CodingException, IllegalArgumentException {
    if (obj == null)
      throw new IllegalArgumentException ("'obj' cannot be null");

    try {
      byte[] value;

      try {
        // Input that is not an OCTET_STRING fails the cast and is reported as a CodingException,
        // not a ClassCastException.
        value = (byte[]) ((OCTET_STRING) obj).getValue();
      }
      catch (Exception ex) {
        throw new CodingException ("entrustClientInfo must be an OCTET_STRING");
      }

      // A null value makes setEntrustClientInfo throw IllegalArgumentException, which the outer
      // catch turns into a CodingException with the class prefix.
      setEntrustClientInfo (value);
    }
    catch (Exception ex) {
      throw new CodingException ("EntrustClientInfo decode error - "+ex.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING (entrustClientInfo);
  }

  public String toString() {
    return ASN1.print (toASN1Object());
  }
}
