package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;

/**
 * Controls.
 *
 */
public class Controls {
  /**
   * Cached encoding. It is rebuilt when it is null or after a setter has set modified.
   */
  private SEQUENCE sequence;
  private boolean modified;

  /**
   * publicationInfo and archiveKey each have three states: -1 is unset and the control is omitted,
   * 0 is false, and 1 is true.
   */
  private int publicationInfo;
  private int archiveKey;
  private PublicKey protocolEncryptionKey;
  private GeneralName oldCertIdIssuer;
  private INTEGER oldCertIdSerialNumber;

  public Controls() {
    this.publicationInfo = -1;
    this.archiveKey = -1;
  }

  /**
   * Parse a Controls from an ASN1Object.
   *
   * @param obj an ASN1Object object.
   * @exception CodingException if the template cannot be parsed.
   */
  public Controls(ASN1Object obj) throws CodingException {
    // parseTemplate runs first and keeps only the raw SEQUENCE, which toASN1Object returns until a
    // setter sets modified. The getters do not reflect the parsed contents.
    parseTemplate(obj);
    this.publicationInfo = -1;
    this.archiveKey = -1;
  }

  /**
   * Return the Controls as an ASN1Object.
   * @return the Controls as an ASN1Object.
   * @exception CodingException if Controls is not built correctly.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (sequence == null || modified == true) {
      buildSequence();
    }
    return sequence;
  }

  /**
   * Set the protocol encryption key.
   *
   * @param publicKey The key to be used for message encryption.
   */
  public void setProtocolEncryptionKey(PublicKey publicKey) {
    modified = true;

    this.protocolEncryptionKey = publicKey;
  }

  /**
   * Get the protocol encryption key.
   *
   * @return The protocol encryption key.
   */
  public PublicKey getProtocolEncryptionKey() {
    return (this.protocolEncryptionKey);
  }

  /**
   * Set the publication info.
   *
   * @param value The publication info.
   */
  public void setPublicationInfo(boolean value) {
    modified = true;

    if (value) {
      this.publicationInfo = 1;
    } else {
      this.publicationInfo = 0;
    }
  }

  /**
   * Get the publication info.
   *
   * @return The publication info.
   */
  public boolean getPublicationInfo() {
    if (this.publicationInfo == 1) {
      return (true);
    }
    return (false);
  }

  /**
   * Set the archive key.
   *
   * @param value if true, the key is archived.
   */
  public void setArchiveKey(boolean value) {
    modified = true;

    if (value) {
      this.archiveKey = 1;
    } else {
      this.archiveKey = 0;
    }
  }

  /**
   * Get the archive key.
   *
   * @return if true, the key is archived.
   */
  public boolean getArchiveKey() {
    if (this.archiveKey == 1) {
      return (true);
    }
    return (false);
  }

  /**
   * Set the old certificate id.
   *
   * @param issuer The old certificate issuer
   * @param serial The old certificate serial number
   */
  public void setOldCertId(GeneralName issuer, INTEGER serial) {
    modified = true;

    this.oldCertIdIssuer = issuer;
    this.oldCertIdSerialNumber = serial;
  }

  /**
   * Get the old certificate issuer.
   *
   * @return The issuer
   */
  public GeneralName getOldCertIdIssuer() {
    return (this.oldCertIdIssuer);
  }

  /**
   * Get the old certificate serial number.
   *
   * @return The serial number
   */
  public INTEGER getOldCertIdSerialNumber() {
    return (this.oldCertIdSerialNumber);
  }

  // Build the sequence.
  private void buildSequence() throws CodingException {
    this.sequence = new SEQUENCE();

    // Controls are appended in this order: publication info, protocol encryption key, archive key,
    // old cert id. Each one is a SEQUENCE { OID, value }.
    if (this.publicationInfo != -1) {
      SEQUENCE content = new SEQUENCE();
      ObjectID type = new ObjectID("1.3.6.1.5.5.7.5.1.3");
      content.addComponent(type);

      SEQUENCE value = new SEQUENCE();
      value.addComponent(new INTEGER(this.publicationInfo));
      content.addComponent(value);

      this.sequence.addComponent(content);
    }

    if (this.protocolEncryptionKey != null) {
      SEQUENCE content = new SEQUENCE();
      ObjectID type = new ObjectID("1.3.6.1.5.5.7.5.1.6");
      content.addComponent(type);

      SEQUENCE value = new SEQUENCE();

      SEQUENCE algoId = new SEQUENCE();
      // The key is described as RSA with NULL parameters. The cast below needs an iaik
      // RSAPublicKey; any other PublicKey throws ClassCastException.
      ObjectID oid = new ObjectID("1.2.840.113549.1.1.1");
      algoId.addComponent(oid);
      algoId.addComponent(new NULL());
      value.addComponent(algoId);

      SEQUENCE publicKey =
          (SEQUENCE) ((RSAPublicKey) this.protocolEncryptionKey).toASN1Object();

      // Component 1 of the key's SubjectPublicKeyInfo SEQUENCE is its subjectPublicKey BIT STRING.
      // It is paired with the AlgorithmIdentifier built above.
      value.addComponent((BIT_STRING) publicKey.getComponentAt(1));

      content.addComponent(value);

      this.sequence.addComponent(content);
    }

    if (this.archiveKey != -1) {
      SEQUENCE content = new SEQUENCE();
      ObjectID type = new ObjectID("1.3.6.1.5.5.7.5.1.4");
      content.addComponent(type);

      byte[] octets = new byte[1];
      if (this.archiveKey == 1) {
        // True is written as the single octet 0xFF (-1 as a signed byte) and false as 0x00, inside
        // a [2] tag.
        octets[0] = -1;
      } else {
        octets[0] = 0;
      }
      OCTET_STRING value = new OCTET_STRING(octets);
      content.addComponent(new CON_SPEC(2, value, true));

      this.sequence.addComponent(content);
    }

    if (this.oldCertIdIssuer != null) {
      SEQUENCE content = new SEQUENCE();
      ObjectID type = new ObjectID("1.3.6.1.5.5.7.5.1.5");
      content.addComponent(type);

      // Emitted only when an issuer is set. The value is SEQUENCE { GeneralName, serial number }.
      SEQUENCE value = new SEQUENCE();

      value.addComponent(this.oldCertIdIssuer.toASN1Object());
      value.addComponent(this.oldCertIdSerialNumber);

      content.addComponent(value);

      this.sequence.addComponent(content);
    }
  }

  // Parse the ASN Object.
  private void parseTemplate(ASN1Object obj) throws CodingException {
    // Anything but a SEQUENCE is rejected; its components are not checked.
    if (!(obj instanceof SEQUENCE)) {
      throw new CodingException("The template is not a SEQUENCE");
    }

    this.sequence = (SEQUENCE) obj;
    modified = false;
  }
}
