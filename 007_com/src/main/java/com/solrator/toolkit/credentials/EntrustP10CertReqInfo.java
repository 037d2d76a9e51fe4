package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;

/**
 * An <code>EntrustP10CertReqInfo</code> instance is used to request the issuance of
 * a certificate for the public key of a PKCS#10 certificate request or for a
 * given public key, with optional X.509 certificate extensions.
 * The <b>PublicKey</b> and <b>EntrustCertInfoId</b> contain
 * the additional information required to create a certificate request. 
 *
 * @see EntrustCertInfoId
 * @see CertificateDefinition
 **/
 
public class EntrustP10CertReqInfo extends CertificateDefinition {

    /**
     * Never set by the constructors; it stays null until setUserCertificate is called.
     */
    private iaik.x509.X509Certificate userCertificate;

    /**
     * Set the user's certificate.
     **/

    void setUserCertificate(iaik.x509.X509Certificate userCertificate) {
        this.userCertificate = userCertificate;
    }

    POPOSigningKey getPOPOSigningKey() {
      // Always null for this class.
      return null;
    }

    void setX509Extensions(X509Extensions x509Extensions) {

        this.x509Extensions = x509Extensions;
    }

    /**
     * Get the optional X.509 certificate extensions for this request.
     *
     * @return the optional X.509 certificate extensions set for
     * this request
     */
    public X509Extensions getX509Extensions() {
        return x509Extensions;
    }

    public X509Certificate getUserCertificate() {
        return userCertificate;

    }

    /**
     * Get the public key for this request.
     *
     * @return the public key that is being certified
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId getCertDefnId()
    {
      return super.getCertDefnId();
    }

    /**
     * Create a new <code>EntrustP10CertReqInfo</code> from the given
     * PKCS#10 certificate request and OIDs. This does not verify that the
     * OIDs are valid.
     *
     * @param certificateRequest the self signed P10 certificate request
     * @param certDefnId the OIDs of the certificate
     * @see com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
     */
    public EntrustP10CertReqInfo(CertificateRequest certificateRequest, EntrustCertInfoId certDefnId) {
      // super() must come first in Java, so the superclass receives certDefnId before the request
      // is checked for null.
      super(certDefnId);

      if (certificateRequest == null)
        throw new IllegalArgumentException("The P10 certificate request is required");

      // The key is read before verification, and a missing key is rejected before any signature
      // check runs.
      publicKey = certificateRequest.getPublicKey();

      if (publicKey == null)
        throw new IllegalArgumentException("The P10 certificate request must contain a public key");

      try {

        // A false result and a SignatureException both become IllegalArgumentException, with
        // different messages, so callers catch one type.
        if (certificateRequest.verify() == false)
          throw new IllegalArgumentException("Signature not valid (certificate request may have been tampered or may not be self signed)");

      } catch (java.security.SignatureException e) {
        throw new IllegalArgumentException(
          "The P10 certificate request signature verification failed " +
          "(certificate request may have been tampered or may not be self signed): " +
          e.toString());
      }

      // Rules for extensionRequest: none means no extensions and x509Extensions stays null; more
      // than one attribute is rejected; exactly one must hold exactly one value.
      Attribute[] attributes = certificateRequest.getAttributes(ObjectID.extensionRequest);

      if (attributes == null ||
        attributes.length == 0)
        // No extensions specified (this is OK)
        return;
      else if (attributes.length > 1)
        throw new IllegalArgumentException(
          "Invalid attributes in P10 certificate request: " +
          "Multiple 'extensionRequest' attributes found; " +
          "only a single 'extensionRequest' attribute is permitted");
      else {

        ASN1Object[] values = attributes[0].getValue();

        // For example, two values give a message ending "2 values found", and a null value array
        // reports 0.
        if (values == null ||
            values.length != 1)
          throw new IllegalArgumentException(
            "Invalid attributes in P10 certificate request: " +
            "'extensionRequest' attributes must have a single attribute value; " +
            (values == null ? 0 : values.length) + " values found");

        try {
          // Parse failures surface as IllegalArgumentException, like every other rejection in this
          // constructor.
          x509Extensions = new X509Extensions(values[0]);
        } catch (X509ExtensionException e) {
          throw new IllegalArgumentException(
            "Invalid attributes in P10 certificate request: " +
            e.toString());
        }

      }

    }
    
    /**
     * Create a new <code>EntrustP10CertReqInfo</code> from the given
     * PKCS#10 certificate request and OIDs. This does not verify that the
     * OIDs are valid.
     *
     * @param certificateRequest the self signed P10 certificate request
     * @param certDefnId the OIDs of the certificate
     * @see com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId
     */
    public EntrustP10CertReqInfo(CertificateRequest certificateRequest, String certDefnId) {
      // A null string passes a null id instead of building an EntrustCertInfoId from it.
      this(certificateRequest, certDefnId == null ? null : new EntrustCertInfoId(certDefnId, null));
    }

    /**
     * Create a new <code>EntrustP10CertReqInfo</code> with the given
     * OIDs, public key and optional X.509 certificate extensions.
     * This does not verify that the OIDs are valid.
     *
     * @param certDefnId the OIDs of the certificate
     * @param publicKey the public key for this request
     * @param x509Extensions optional X.509 certificate extensions
     * for the issued certificate.
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, EntrustCertInfoId certDefnId, X509Extensions x509Extensions) {
      super(certDefnId);

      // Only the key is required; the extensions may be null and are stored without checks, and no
      // signature is verified here.
      if (publicKey == null)
        throw new IllegalArgumentException("The public key being certified is required");

      this.publicKey = publicKey;
      this.x509Extensions = x509Extensions;

    }

    /**
     * Create a new <code>EntrustP10CertReqInfo</code> with the given
     * public key, list of OIDs and optional X.509 certificate extensions.
     * This does not verify that the OIDs are valid.
     *
     * @param certDefnId the OIDs of the certificate
     * @param publicKey the public key for this request
     * @param x509Extensions optional X.509 certificate extensions
     * for the issued certificate.
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, String certDefnId, X509Extensions x509Extensions) {
      // Same null handling for certDefnId as the request-based string constructor.
      this(publicKey, certDefnId == null ? null : new EntrustCertInfoId(certDefnId, null), x509Extensions);
    }

    private PublicKey publicKey;

    /**
     * Null when the request had no extensionRequest attribute or none was given.
     */
    private X509Extensions x509Extensions;

}
