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
import java.security.SignatureException;

/**
 * This class simplifies the construction of a cert request where the request is
 * specified via a PKCS#10 cert request (<b>iaik.pkcs.pkcs10.CertificateRequest</b>)
 * or by providing the following fields (using the specified constructor):
 * <ul>
 * <li>a Entrust cert info id</li>
 * <li>a public key to be "certified" in the user certificate</li>
 * <li>a set of extensions</li>
 * </ul>
 * <p>
 * When a P10 cert request is given, its signature is verified and its public
 * key and its 'extensionRequest' attribute, if any, are used.
 *
 * @see iaik.pkcs.pkcs10.CertificateRequest
 * @see com.solrator.toolkit.asn1.crmf.POPOSigningKey
 * @see EntrustCertInfoId
 * @see iaik.x509.X509Extensions
 * @see iaik.x509.X509Certificate
 *
 */
public class EntrustP10CertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

    /** The requested certificate. */
    private X509Certificate userCertificate;

    /**
     * The constructor for the <b>EntrustP10CertReqInfo</b> class.
     * Requires:
     * <ul>
     * <li>a <b>PublicKey</b> argument</li>
     * <li>an entrust "config" section name</li>
     * <li>an <b>X509Extensions</b> argument specifying the extensions
     *     to be added to the user certificate.</li>
     * </ul>
     *<p>
     * The extensions contained in <b>X509Extensions</b> are NOT checked as they
     * are set.
     *
     * @param publicKey The user certificate will "certify" the binding of an
     *                  identity to this public key.
     * @param certInfoConfigSectionName Name of the entrust "cert info"
     *                  section from which the entrust cert info parameters will
     *                  be derived.
     * @param exts The extensions contained in the user cert.
     * @throws IllegalArgumentException If the public key is not specified.
     *
     * @see iaik.x509.X509Extension
     * @see X509Extensions
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, String certInfoConfigSectionName, X509Extensions exts) {
        // A null section name gives a null EntrustCertInfoId instead of an exception.
        this(publicKey, certInfoConfigSectionName == null ? null : new EntrustCertInfoId(certInfoConfigSectionName, null), exts);
    }

    /**
     * The constructor for the <b>EntrustP10CertReqInfo</b> class.
     * Requires:
     * <ul>
     * <li>a <b>PublicKey</b> argument</li>
     * <li>an <b>EntrustCertInfoId</b> argument</li>
     * <li>an <b>X509Extensions</b> argument specifying the extensions
     *     to be added to the user certificate.</li>
     * </ul>
     *<p>
     * The extensions contained in <b>X509Extensions</b> are NOT checked as they
     * are set.
     *
     * @param publicKey The user certificate will "certify" the binding of an
     *                  identity to this public key.
     * @param certInfoId The entrust "cert info" used to generate the user
     *                  certificate request.
     * @param exts The extensions contained in the user cert.
     * @throws IllegalArgumentException If the public key is not specified.
     *
     * @see iaik.x509.X509Extension
     * @see X509Extensions
     */
    public EntrustP10CertReqInfo(PublicKey publicKey, EntrustCertInfoId certInfoId, X509Extensions exts) {
        // super must come first by language rule, so the null check below runs after the
        // superclass has already been built.
        super(certInfoId);
        if (publicKey == null) {
            throw new IllegalArgumentException("The public key being certified is required");
        }
        // Store the public key
        setPublicKey(publicKey);

        // Store the requested extensions.
        setX509Extensions(exts);
    }

    /**
     * The constructor for the <b>EntrustP10CertReqInfo</b> class. With this constructor,
     * some of the fields in the PKIX certificate are derived from the specified P10,
     * namely:
     * <ul>
     * <li>the public key being certified</li>
     * <li>the extensions of its 'extensionRequest' attribute</li>
     * </ul>
     *
     * @param p10 Contains the public key to certify in the user certificate,
     *                  and may contain a set of extensions.
     * @param certInfoConfigSectionName Name of the entrust "cert info"
     *                  section from which the entrust cert info parameters will
     *                  be derived.
     * @throws IllegalArgumentException If the P10 is missing, invalid or
     *                  has no public key.
     *
     * @see iaik.x509.X509Extension
     * @see iaik.pkcs.pkcs10.CertificateRequest
     * @see X509Extensions
     */
    public EntrustP10CertReqInfo(CertificateRequest p10, String certInfoConfigSectionName) {
        // A null section name gives a null EntrustCertInfoId, as in the public key constructor.
        this(p10, certInfoConfigSectionName == null ? null : new EntrustCertInfoId(certInfoConfigSectionName, null));
    }

    /**
     * The constructor for the <b>EntrustP10CertReqInfo</b> class. With this constructor,
     * some of the fields in the PKIX certificate are derived from the specified P10,
     * namely:
     * <ul>
     * <li>the public key being certified</li>
     * <li>the extensions of its 'extensionRequest' attribute</li>
     * </ul>
     *
     * @param p10 Contains the public key to certify in the user certificate,
     *                  and may contain a set of extensions.
     * @param certInfoId The entrust "cert info" used to generate the user
     *                  certificate request.
     * @throws IllegalArgumentException If the P10 is missing, invalid or
     *                  has no public key.
     *
     * @see iaik.x509.X509Extension
     * @see iaik.pkcs.pkcs10.CertificateRequest
     * @see X509Extensions
     */
    public EntrustP10CertReqInfo(CertificateRequest p10, EntrustCertInfoId certInfoId) {
        super(certInfoId);
        if (p10 == null) {
            throw new IllegalArgumentException("The P10 certificate request is required");
        }

        // The P10 must carry a public key, because the certificate certifies that key.
        PublicKey publicKey = p10.getPublicKey();
        if (publicKey == null) {
            throw new IllegalArgumentException("The P10 certificate request must contain a public key");
        }
        // Store the public key
        setPublicKey(publicKey);

        // Verify the P10 signature.
        boolean verify = false;
        // The signature is checked only after the key is stored. If the check fails, the exception
        // abandons the object, so the stored key is never seen.
        try {
            verify = p10.verify();
        } catch (SignatureException se) {
            throw new IllegalArgumentException("The P10 certificate request "
                    + "signature verification failed (certificate request may "
                    + "have been tampered or may not be self signed): "+ se.toString());
        }
        // A false result is rejected just like an exception from verify, so both outcomes fail
        // construction.
        if (!verify) {
            throw new IllegalArgumentException("Signature not valid (certificate request may have been tampered or may not be self signed)");
        }

        // Now, collect the requested extensions from the P10 structure.
        Attribute[] attribs = p10.getAttributes(ObjectID.extensionRequest);
        // If there is no extensionRequest attribute, the request carries no extensions and
        // construction ends here.
        if (attribs == null || attribs.length == 0) {
            return; // No attributes to add
        } else if (attribs.length > 1) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: "
                    + "Multiple 'extensionRequest' attributes found; only a single 'extensionRequest' "
                    + "attribute is permitted");
        }

        // Collect the requested extensions; only a single attribute value is accepted.
        ASN1Object[] values = attribs[0].getValue();
        // Starting at 0 lets the message report "0 values found" when values is null.
        int values_length = 0;
        // Exactly one value is required. Zero or two or more values are rejected.
        if (values == null || (values_length = values.length) != 1) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: "
                    + "'extensionRequest' attributes must have a single attribute value; " + values_length + " values found");
        }
        X509Extensions context_sp;
        try {
            // The extensions are parsed from the single value. A parse error is rethrown as
            // IllegalArgumentException.
            context_sp = new X509Extensions(values[0]);
            setX509Extensions(context_sp);
        } catch (X509ExtensionException xtex) {
            throw new IllegalArgumentException("Invalid attributes in P10 certificate request: " + xtex.toString());
        }
    }

    /**
     * Fetches the user certificate that was requested by this cert request object.
     *
     * @return the requested certificate, or null if it has not been set.
     */
    public X509Certificate getUserCertificate() {
        // This stays null until setUserCertificate is called.
        return this.userCertificate;
    }

    /**
     * POP data is not supported by this class.
     * @return always null
     */
    POPOSigningKey getPOPOSigningKey() {
        // This always returns null, whatever the superclass holds, because the P10 path carries no
        // proof-of-possession data.
        return null;
    }

    /**
     * Sets the user certificate that was requested by this cert request object.
     *
     * @param userCertificate the requested certificate
     */
    void setUserCertificate(X509Certificate userCertificate) {
        // This is package-private, so only classes in this package record the issued certificate.
        this.userCertificate = userCertificate;
    }

}
