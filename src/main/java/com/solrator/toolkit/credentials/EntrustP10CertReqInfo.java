package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.List;

/**
 * <p>This subclass of {@link EntrustPKIXCMPInjectedCertReqInfo} holds a certificate request
 * and the certificates retrieved from the certification authority (CA).
 * <p>
 * The following convenience methods are provided to access the certificates retrieved from the CA:
 * <ul>
 * <li>The user certificate
 * <li>The policy certificate of the user's certification authority
 * <li>The policy certificate for the root certification authority
 * <li>The intermediate CA certificates between the user certification authority and the root certification authority 
 * </ul>
 */
public class EntrustP10CertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

    /**
     * The user certificate resulting from the certificate request
     */
    private X509Certificate userCertificate;
    
    /**
     * The policy certificate of the certification authority which certified the user's certificate
     */
    private X509Certificate caCertificate;
    
    /**
     * The root policy certificate for the entire sequence of certification authorities leading back to the root certification authority
     * for the entire user domain.
     */
    private X509Certificate rootCACertificate;

    /**
     * The intermediate CA certificates for the entire sequence of certification authorities leading back to the root certification authority
     * for the entire user domain.
     */
    private List<X509Certificate> intermediateCACertificates;

    /**
     * Constructor which is identical to the superclass constructor with the exception of the
     * additional public key and X509Extensions parameters.
     * 
     * @param publicKey new public key to be certified
     * @param certInfoId optional name corresponding to the RegInfo Cert Info ID
     * @param xts optional X509Extensions to be included in the certificate
     * @see EntrustPKIXCMPInjectedCertReqInfo 
     * @see X509Certificate#getExtensions()
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, String certInfoId, X509Extensions xts) {
        // A non-null string is wrapped in an EntrustCertInfoId with a null second argument. A null
        // string stays null.
        this(publicKey, (certInfoId == null) ? null : new EntrustCertInfoId(certInfoId, null), xts);
    }

    /**
     * Constructor which is identical to the superclass constructor with the exception of the
     * additional public key and X509Extensions parameters.
     * 
     * @param publicKey new public key to be certified
     * @param certInfoId optional Entrust extended name corresponding to the RegInfo Cert Info ID
     * @param xts optional X509Extensions to be included in the certificate
     * @see EntrustPKIXCMPInjectedCertReqInfo 
     * @see X509Certificate#getExtensions()
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, EntrustCertInfoId certInfoId, X509Extensions xts) {
        // The superclass constructor runs before the public key check, so it has already run when
        // a null key is rejected.
        super(certInfoId);

        if (publicKey == null) {
            throw new IllegalArgumentException("The public key being certified is required"); // non-internationalized string
        }
        
        setPublicKey(publicKey);
        
        // xts is optional and is stored as given, including null.
        setX509Extensions(xts);
    }

    /**
     * Constructor which takes the public key and the requested extensions from a
     * P10 certificate request.
     * 
     * @param certificateRequest P10 certificate request
     * @param certInfoId optional name corresponding to the RegInfo Cert Info ID
     * @see EntrustPKIXCMPInjectedCertReqInfo 
     */
    public EntrustP10CertReqInfo(CertificateRequest certificateRequest, String certInfoId) {
        this(certificateRequest, (certInfoId == null) ? null : new EntrustCertInfoId(certInfoId, null));
    }

    /**
     * <p>Constructor which takes the public key and the requested extensions from a
     * P10 certificate request; the request signature must verify.
     * 
     * @param certReq P10 certificate request
     * @param certInfoId optional Entrust extended name corresponding to the RegInfo Cert Info ID
     * @see EntrustPKIXCMPInjectedCertReqInfo 
     */
    public EntrustP10CertReqInfo(CertificateRequest certReq, EntrustCertInfoId certInfoId) {
        // As in the other constructor, the superclass constructor runs before any argument is
        // checked.
        super(certInfoId);

        if (certReq == null) {
            throw new IllegalArgumentException("The P10 certificate request is required"); // non-internationalized string
        }
        
        PublicKey publicKey = certReq.getPublicKey();
        
        if (publicKey == null) {
            throw new IllegalArgumentException("The P10 certificate request must contain a public key"); // non-internationalized string
        }
        
        // The public key is set before the signature is checked. A failed check throws, so no
        // instance is returned with an unverified key.
        setPublicKey(publicKey);
        
        boolean isSignatureValid = false;
        try {
            // A thrown SignatureException and a false result are both rejected. Only a request
            // whose own signature verifies is accepted.
            isSignatureValid = certReq.verify();
        } catch (SignatureException signatureException) {
            throw new IllegalArgumentException("The P10 certificate request signature verification failed (certificate request may have been tampered or may not be self signed): " + signatureException.toString()); // non-internationalized string
        }
        if (! isSignatureValid) {
            throw new IllegalArgumentException("Signature not valid (certificate request may have been tampered or may not be self signed)"); // non-internationalized string
        }
        
        // Only the extensionRequest attributes are examined; other attributes in the request are
        // ignored.
        Attribute[] reqAttributes = certReq.getAttributes(ObjectID.extensionRequest);
        
        // A request with no extension request is valid. The extensions then stay unset.
        if ((reqAttributes == null) || (reqAttributes.length == 0)) { // no extension request attribute
            return;
        }
        
        // Several extensionRequest attributes are rejected rather than merged.
        if (reqAttributes.length > 1) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: Multiple 'extensionRequest' attributes found; only a single 'extensionRequest' attribute is permitted"); // non-internationalized string
        }
        
        // exactly one attribute value is expected
        ASN1Object[] attributeValues = reqAttributes[0].getValue();
        // The message reports the value count, using 0 when the values are null.
        if ((attributeValues == null) || (attributeValues.length != 1)) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: 'extensionRequest' attributes must have a single attribute value; " + ((attributeValues == null) ? 0 : attributeValues.length) + " values found"); // non-internationalized string
        }
        
        // Parse the X509Extensions from the attribute value
        X509Extensions x509Extensions = null;
        try {
            // A parse failure becomes IllegalArgumentException, like every other rejection in
            // these constructors, with the cause's text in the message.
            x509Extensions = new X509Extensions(attributeValues[0]);
        } catch (X509ExtensionException x509ExtensionException) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: " + x509ExtensionException.toString()); // non-internationalized string
        }
        
        setX509Extensions(x509Extensions);
    }

    /**
     * <p>Returns the certificate request user certificate.
     * 
     * @return certificate request user certificate
     */
    public X509Certificate getUserCertificate() {
        return userCertificate;
    }

    /**
     * <p>Returns the policy certificate of the certification authority which certified the
     * user's certificate.
     * 
     * @return policy certificate of the certification authority which certified the user certificate
     */
    public X509Certificate getCACertificate() {
        return caCertificate;
    }

    /**
     * <p>Returns the root policy certificate for the entire sequence of
     * certification authorities leading back to the root certification
     * authority for the entire user domain.
     * 
     * @return root policy certificate
     */
    public X509Certificate getRootCACertificate() {
        return rootCACertificate;
    }

    /**
     * <p>Returns CA certificates for the entire sequence of certification
     * authorities between the CA and the domain root CA.
     * 
     * Similar to {@link #getRootCACertificate()}
     * 
     * @return CA certificates for the entire sequence of certification authorities between the CA and the domain root CA.
     */
    public List<X509Certificate> getIntermediateCACertificates() {
        // Returns the stored list reference, or null until package code sets it.
        return intermediateCACertificates;
    }

    /**
     * <p>Sets the certificate request user certificate.
     * 
     * @param userCertificate certificate request user certificate
     * @see #getUserCertificate()
     */
    void setUserCertificate(X509Certificate userCertificate) {
        // These setters are package-private and are filled in by package code. Until then the
        // getters return null.
        this.userCertificate = userCertificate;
    }

    /**
     * <p>Sets the policy certificate of the certification authority which
     * certified the user certificate.
     * 
     * @param caCertificate policy certificate of the certification authority which certified the user certificate
     * @see #getCACertificate()
     */
    void setCACertificate(X509Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    /**
     * <p>Sets the root policy certificate for the entire sequence of
     * certification authorities leading back to the root certification
     * authority for the entire user domain.
     * 
     * @param rootCACertificate root policy certificate for the entire sequence of certification authorities
     * @see #getRootCACertificate()
     */
    void setRootCACertificate(X509Certificate rootCACertificate) {
        this.rootCACertificate = rootCACertificate;
    }

    /**
     * <p>Sets the CA certificates for the entire sequence of certification
     * authorities between the CA and the root CA.
     * 
     * @param certs CA certificates for the entire sequence of certification authorities
     * @see #getIntermediateCACertificates()
     */
    void setIntermediateCACertificates(List<X509Certificate> certs) {
        // Keeps the list reference as given; the list is not copied.
        this.intermediateCACertificates = certs;
    }
}
