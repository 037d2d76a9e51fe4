package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class EntrustCapabilities {

  /**
   * Null means the field is absent. It is then encoded as an empty SEQUENCE.
   */
  private Boolean entrustProofOfRAFlag = null; // OPTIONAL

  public static ObjectID oid = new ObjectID("2.16.840.1.114027.50.16", "entrustCapabilities,");

  /**
   * Returns a string representation of the <code>EntrustCapabilities</code>.
   *
   * @return The <code>EntrustCapabilities</code> as a String
   */
  public String toString() {
    return iaik.asn1.ASN1.print(toASN1Object());
  }

  /**
   * Returns the DER-encoded form of the <code>EntrustCapabilities</code>.
   *
   * @return the DER-encoded form as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE entrustCapabilities = new SEQUENCE();
    // When the flag is unset, no component is written. decode maps the resulting empty SEQUENCE
    // back to null.
    if (entrustProofOfRAFlag != null) {
      entrustCapabilities.addComponent(new BOOLEAN(entrustProofOfRAFlag.booleanValue()));
    }
    return entrustCapabilities;
  }

  /**
   * Decodes the EntrustCapabilities syntax from an ASN1Object.
   *
   * @param obj
   *          the ASN.1 object representing the EntrustCapabilities syntax
   *
   * @exception CodingException
   *              if an error occured while parsing
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    try {
      SEQUENCE seq = null;
      try {
        seq = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException("EntrustCapabilitiesSyntax must be a SEQUENCE");
      }
      // The flag is cleared before parsing, so an empty SEQUENCE or a failed decode never keeps
      // the previous value.
      entrustProofOfRAFlag = null;
      if (seq.countComponents() == 0) {
        return;
      }
      int tag = 0;
      try {
        // Only the first component is read. Any further components are ignored.
        entrustProofOfRAFlag = (Boolean) ((BOOLEAN) seq.getComponentAt(tag++)).getValue();
      } catch (Exception e) {
        throw new CodingException("'entrustProofOfRAFlag' must be an BOOLEAN");
      }
    } catch (Exception e) {
      // This also catches the CodingExceptions thrown above, so their messages arrive with this
      // prefix added.
      throw new CodingException("EntrustCapabilitiesSyntax decode error - " + e.getMessage());
    }
  }

  /**
   * Whether or not Entrust Proof of RA is supported.
   *
   * @return true if Entrust Proof of RA is supported
   */
  public boolean isEntrustProofOfRASupported() {
    // An absent flag counts as not supported.
    boolean flag = false;
    if (entrustProofOfRAFlag == null) {
      flag = false;
    } else {
      flag = entrustProofOfRAFlag.booleanValue();
    }
    return flag;
  }

  /**
   * Gets the Entrust Proof of RA flag.
   *
   * @return the flag (null if not set)
   */
  public Boolean getEntrustProofOfRAFlag() {
    return entrustProofOfRAFlag;
  }

  /**
   * Constructs the <code>EntrustCapabilities</code> from an ASN.1 entrust capabilities object.
   *
   * @param obj
   *          The entrust capabilities object
   * @exception CodingException
   *              if an error occured while decoding
   */
  public EntrustCapabilities(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Constructs the <code>EntrustCapabilities</code>.
   *
   * @param entrustProofOfRAFlag
   *          if true then Entrust Proof of RA is supported
   */
  public EntrustCapabilities(Boolean entrustProofOfRAFlag) {
    this.entrustProofOfRAFlag = entrustProofOfRAFlag;
  }

}
