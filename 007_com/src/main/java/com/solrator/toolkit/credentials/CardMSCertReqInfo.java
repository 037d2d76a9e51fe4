package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import java.security.PublicKey;

/**
 * A <code>CardMSCertReqInfo</code> is used to request the issuance of the
 * Microsoft certificates to be stored in a smart card.
 *
 * @see com.solrator.toolkit.CardCredentialCreator
 * @see com.solrator.toolkit.CardCredentialRecoverer
 **/
public class CardMSCertReqInfo extends CertificateDefinition {

  /**
   * Get the optional proof-of-possession signing key.
   **/
  public POPOSigningKey getPOPOSigningKey() {
    return popoSigningKey;
  }

  /**
   * Get the optional public key for this request.
   *
   * @return the public key that is being certified
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  public com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId getCertDefnId()
  {
    // Returns exactly what the superclass holds, declared with the toolkit's EntrustCertInfoId
    // return type.
    return super.getCertDefnId();
  }

  /**
   * Set the optional proof-of-possession signing key.
   **/
  public void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
    // Null is accepted and clears the key.
    this.popoSigningKey = popoSigningKey;
  }

  /**
   * Set the optional public key.
   **/
  public void setPublicKey(PublicKey key) {
    // Null is accepted; nothing checks that this key matches the signing key.
    this.publicKey = key;
  }

  /**
   * Create a new <code>CardMSCertReqInfo</code> with the given
   * identifier, public key and signing key for a certificate
   * to be written to the users card. This does not verify that the
   * identifier is valid.
   *
   * @param certDefnId the certificate identifier
   * @param publicKey the public key for this request
   * @param popoSigningKey the signing key
   * @see com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
   */
  public CardMSCertReqInfo(
    EntrustCertInfoId certDefnId,
    PublicKey publicKey,
    POPOSigningKey popoSigningKey) {
    // Neither key is checked, so null values are stored as given.
    super(certDefnId);

    this.publicKey = publicKey;
    this.popoSigningKey = popoSigningKey;

  }

  /**
   * Create a new <code>CardMSCertReqInfo</code> with the given
   * identifier and public key for a certificate
   * to be written to the users card. This does not verify that the
   * identifier is valid.
   *
   * @param certDefnId the certificate identifier
   * @param publicKey the public key for this request
   * @see com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
   */
  public CardMSCertReqInfo(
    EntrustCertInfoId certDefnId,
    PublicKey publicKey) {
    // The proof-of-possession signing key stays null with this constructor.
    super(certDefnId);

    this.publicKey = publicKey;

  }

  /**
   * Create a new <code>CardMSCertReqInfo</code> with the given
   * identifier for a certificate
   * to be written to the users card. This does not verify that the
   * identifier is valid.
   *
   * @param certDefnId the certificate identifier
   * @see com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
   */
  public CardMSCertReqInfo(EntrustCertInfoId certDefnId) {
    // Both keys stay null until their setters are called.
    super(certDefnId);

  }

  /**
   * Both fields are optional and may stay null for the life of the object.
   */
  private PublicKey publicKey;
  private POPOSigningKey popoSigningKey;

}
