package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import iaik.x509.X509Extensions;

import java.security.PublicKey;

/**
 * This class simplifies the construction of a request for a user certificate
 * to be injected onto a Microsoft card. It encapsulates
 * the data needed to specify a user certificate to be injected:
 * <ul>
 * <li>a cert info id</li>
 * <li>a public key to be "certified" in the user certificate</li>
 * <li>a proof-of-possession structure</li>
 * <li>a set of extensions</li>
 * </ul>
 * 
 * @see EntrustCertInfoId
 * @see iaik.x509.X509Extension
 * @see java.security.PublicKey
 * 
 *
 */
public class CardMSCertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

    /**
     * The constructor for the <b>CardMSCertReqInfo</b> class. Requires an
     * <b>EntrustCertInfoId</b> argument.
     *
     * @param certInfoId The EntrustCertInfoId object used to generate
     *                   the user certificate request.
     * 
     */
    public CardMSCertReqInfo(EntrustCertInfoId certInfoId) {
        // Every other constructor chains here first and then applies its setters.
        super(certInfoId);
    }

    /**
     * The constructor for the <b>CardMSCertReqInfo</b> class. Requires an
     * <b>EntrustCertInfoId</b> and a <b>PublicKey</b> argument.
     *
     * @param certInfoId The EntrustCertInfoId object used to generate
     *                   the user certificate request.
     * @param publicKey  The user certificate will "certify" the binding
     *                   of an identity to this public key.
     * 
     * 
     */
    public CardMSCertReqInfo(EntrustCertInfoId certInfoId, PublicKey publicKey) {
        this(certInfoId);
        // The key is passed unchanged. Null handling is left to the superclass setter.
        setPublicKey(publicKey);
    }

    /**
     * The constructor for the <b>CardMSCertReqInfo</b> class. Requires an
     * <b>EntrustCertInfoId</b> argument, a <b>PublicKey</b> argument 
     * and a <b>POPOSigningKey</b> argument used for the proof-of-possession.
     *
     * @param certInfoId The EntrustCertInfoId object used to generate
     *                   the user certificate request.
     * @param publicKey  The user certificate will "certify" the binding
     *                   of an identity to this public key.
     * @param popoSigningKey Proof of possession data.
     * 
     * @see com.solrator.toolkit.asn1.crmf.POPOSigningKey
     * 
     */
    public CardMSCertReqInfo(EntrustCertInfoId certInfoId, PublicKey publicKey, POPOSigningKey popoSigningKey) {
        this(certInfoId);
        setPublicKey(publicKey);
        // The proof-of-possession data is stored as given, after the public key.
        setPOPOSigningKey(popoSigningKey);
    }

    /**
     * The constructor for the <b>CardMSCertReqInfo</b> class. Requires an
     * <b>EntrustCertInfoId</b> argument, a <b>PublicKey</b> argument, a
     * <b>POPOSigningKey</b> argument used for the proof-of-possession and a set
     * of extensions to be added to the user certificate.
     *
     * @param certInfoId The EntrustCertInfoId object used to generate
     *                   the user certificate request.
     * @param publicKey  The user certificate will "certify" the binding
     *                   of an identity to this public key.
     * @param popoSigningKey Proof of possession data.
     * @param exts       The extensions contained in the user cert.
     * 
     * @see iaik.x509.X509Extension
     * @see com.solrator.toolkit.asn1.crmf.POPOSigningKey
     * 
     */
    public CardMSCertReqInfo(EntrustCertInfoId certInfoId, PublicKey publicKey, POPOSigningKey popoSigningKey, X509Extensions exts) {
        this(certInfoId);
        setPublicKey(publicKey);
        setPOPOSigningKey(popoSigningKey);
        // The extensions are stored without checking, in the same way as the other setters.
        setX509Extensions(exts);
    }

    /**
     *  Sets the public key to be certified in the user certificate.
     *
     *  @param publicKey the public key to be certified
     */
    public void setPublicKey(PublicKey publicKey) {
        // This is a public override that delegates to the superclass unchanged.
        super.setPublicKey(publicKey);
    }

    /**
     * Sets the Proof of Possession data.
     *
     * @param popoSigningKey  The POP data
     * @see POPOSigningKey
     * 
     */
    public void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
        // This is a public override that delegates to the superclass unchanged.
        super.setPOPOSigningKey(popoSigningKey);
    }

    /**
     * Gets the Proof of Possession data.
     * 
     * @return The POP data
     * @see POPOSigningKey
     * 
     */
    public POPOSigningKey getPOPOSigningKey() {
        // This is a public override that returns the superclass value unchanged.
        return super.getPOPOSigningKey();
    }

}
