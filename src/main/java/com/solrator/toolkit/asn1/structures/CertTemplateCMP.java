package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * CertTemplate
 *
 */
public class CertTemplateCMP implements ASN1Type {

    /**
     * Cached encoding. toASN1Object rebuilds it only when it is null or when modified is true.
     */
    private SEQUENCE sequence;
    private boolean modified;
    private INTEGER version;
    private INTEGER serialNumber; 
    private iaik.asn1.structures.AlgorithmID signingAlgorithm;
    private Name issuer;
    private Validity validity;
    private Name subject;
    private SubjectPublicKeyInfo publicKey;
    private BIT_STRING issuerUID;
    private BIT_STRING subjectUID;
    private SEQUENCE extensions;

    /**
     * Return the CertTemplate as an ASN1Object.
     * @return the CertTemplate as an ASN1Object.
     * @exception CodingException if the CertTemplate cannot be encoded.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // The first call builds and caches the SEQUENCE. Later calls return that same object
        // unless modified is true.
        if (sequence == null || modified == true) {
            buildSequence();
        }
        return sequence;
    }

    /**
     * Set the version component.
     * @param version The Certificate Version.
     */
    public void setVersion(INTEGER version) {
        // Storing null leaves the field out the next time the sequence is built; the same holds
        // for every setter below.
        this.version = version;
    }
    
    /**
     * Get the version component.
     * @return version The Certificate Version.
     */
    public INTEGER getVersion() {
        return this.version;
    }

    /**
     * Set the serialNumber component.
     * @param serialNumber The Certificate serialNumber.
     */
    public void setSerialNumber(INTEGER serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    /**
     * Get the seraialNumber component.
     * @return serialNumber The Certificate serialNumber.
     */
    public INTEGER getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Set the signingAlgorithm component.
     * @param signingAlgorithm The Certificate signingAlgorithm.
     */
    public void setSigningAlgorithm(iaik.asn1.structures.AlgorithmID signingAlgorithm) {
        this.signingAlgorithm = signingAlgorithm;
    }
    
    /**
     * Get the signingAlgorithm component.
     * @return signingAlgorithm The Certificate signingAlgorithm.
     */
    public iaik.asn1.structures.AlgorithmID getSigningAlgorithm() {
        return this.signingAlgorithm;
    }

    /**
     * Set the issuer component.
     * @param issuer The Certificate issuer.
     */
    public void setIssuer(Name issuer) {
        this.issuer = issuer;
    }
    
    /**
     * Get the issuer component.
     * @return issuer The Certificate issuer.
     */
    public Name getIssuer() {
        return this.issuer;
    }

    /**
     * Set the validity component.
     * @param validity The Certificate validity.
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
    }
    
    /**
     * Get the validity component.
     * @return validity The Certificate validity.
     */
    public Validity getValidity() {
        return this.validity;
    }

    /**
     * Set the subject component.
     * @param subject The Certificate subject.
     */
    public void setSubject(Name subject) {
        this.subject = subject;
    }
    
    /**
     * Get the subject component.
     * @return subject The Certificate subject.
     */
    public Name getSubject() {
        return this.subject;
    }

    /**
     * Set the publicKey component.
     * @param publicKey The Certificate publicKey.
     */
    public void setPublicKey(SubjectPublicKeyInfo publicKey) {
        this.publicKey = publicKey;
    }
    
    /**
     * Get the publicKey component.
     * @return publicKey The Certificate publicKey.
     */
    public SubjectPublicKeyInfo getPublicKey() {
        return this.publicKey;
    }

    /**
     * Set the issuerUID component.
     * @param issuerUID The Certificate issuerUID.
     */
    public void setIssuerUID(BIT_STRING issuerUID) {
        this.issuerUID = issuerUID;
    }
    
    /**
     * Get the issuerUID component.
     * @return issuerUID The Certificate issuerUID.
     */
    public BIT_STRING getIssuerUID() {
        return this.issuerUID;
    }

    /**
     * Set the subjectUID component.
     * @param subjectUID The Certificate subjectUID.
     */
    public void setSubjectUID(BIT_STRING subjectUID) {
        this.subjectUID = subjectUID;
    }
    
    /**
     * Get the subjectUID component.
     * @return subjectUID The Certificate subjectUID.
     */
    public BIT_STRING getSubjectUID() {
        return this.subjectUID;
    }

    /**
     * Set the extensions component.
     * @param extensions The Certificate extensions.
     */
    public void setExtensions(SEQUENCE extensions) {
        this.extensions = extensions;
    }
    
    /**
     * Get the extensions component.
     * @return extensions The Certificate extensions.
     */
    public SEQUENCE getExtensions() {
        return this.extensions;
    }

    // Build the sequence.
    private void buildSequence() throws CodingException {

        // Each field that is set goes under its own context tag [0] to [9], following the
        // CertTemplate layout in the notes; the true flag asks for implicit tagging. Fields that
        // are null are omitted, so an all-null template encodes as an empty SEQUENCE.
        this.sequence = new SEQUENCE();
        // Keep these blocks in rising tag order. Moving one would emit components out of the order
        // the schema gives.
        if (version != null) {
            this.sequence.addComponent(new CON_SPEC(0, version, true));
        }
        if (serialNumber != null) {
            this.sequence.addComponent(new CON_SPEC(1, serialNumber, true));
        }
        if (signingAlgorithm != null) {
            // signingAlgorithm, issuer, validity, subject and publicKey are converted here. A
            // CodingException from any of them propagates to the caller of toASN1Object.
            this.sequence.addComponent(new CON_SPEC(2, signingAlgorithm.toASN1Object(), true));
        }
        if (issuer != null) {
            this.sequence.addComponent(new CON_SPEC(3, issuer.toASN1Object(), true));
        }
        if (validity != null) {
            this.sequence.addComponent(new CON_SPEC(4, validity.toASN1Object(), true));
        }
        if (subject != null) {
            this.sequence.addComponent(new CON_SPEC(5, subject.toASN1Object(), true));
        }
        if (publicKey != null) {
            this.sequence.addComponent(new CON_SPEC(6, publicKey.toASN1Object(), true));
        }
        if (issuerUID != null) {
            // The BIT_STRING, INTEGER and SEQUENCE fields are tagged as they are, with no
            // conversion.
            this.sequence.addComponent(new CON_SPEC(7, issuerUID, true));
        }
        if (subjectUID != null) {
            this.sequence.addComponent(new CON_SPEC(8, subjectUID, true));
        }
        if (extensions != null) {
            this.sequence.addComponent(new CON_SPEC(9, extensions, true));
        }
        
    }

    /**
     * Decode the ASN Object.
     * @param obj The Certificate.
     */
    public void decode(ASN1Object obj) throws CodingException {

    }

    /* NOTES */
    /****************************************************************************************************************
    CertTemplate ::= SEQUENCE {
       version      [0] Version               OPTIONAL,
       serialNumber [1] INTEGER               OPTIONAL,
       signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
       issuer       [3] Name                  OPTIONAL,
       validity     [4] OptionalValidity      OPTIONAL,
       subject      [5] Name                  OPTIONAL,
       publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
       issuerUID    [7] UniqueIdentifier      OPTIONAL,
       subjectUID   [8] UniqueIdentifier      OPTIONAL,
       extensions   [9] Extensions            OPTIONAL }

    OptionalValidity ::= SEQUENCE {
       notBefore  [0] Time OPTIONAL,
       notAfter   [1] Time OPTIONAL } --at least one must be present
     ****************************************************************************************************************
    Validity ::= SEQUENCE {
        notBefore      CertificateValidityDate,
        notAfter       CertificateValidityDate
    }
    CertificateValidityDate ::= CHOICE {
        utcTime        UTCTime,
        generalTime    GeneralizedTime }
     ****************************************************************************************************************/

} // End of CertTemplateCMP.
