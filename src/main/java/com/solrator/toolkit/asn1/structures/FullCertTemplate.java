package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.PublicKey;

/**
 * Full Certificate Template.
 *
 */
public class FullCertTemplate {

    /**
     * Cached encoding. toASN1Object rebuilds it only when it is null or when modified is true.
     */
    private SEQUENCE sequence;
    private boolean modified;

    /**
     * -1 means unset, and buildSequence refuses to encode until a real id has been set.
     */
    private int     certReqId;
    private PublicKey userPublicKey;
    private BIT_STRING keyUsage;
    private ASN1Object popoSigningKey;
    private ASN1Object certId;
    /**
     * keyEscrow and publication are always encoded. They default to false and 0.
     */
    private boolean keyEscrow;
    private int     publication;

    /**
     * Constructor.
     */ 
    public FullCertTemplate() {
        this.sequence       = null;
        this.modified       = false;

        this.certReqId      = -1;
        this.userPublicKey  = null;
        this.keyUsage       = null;
        this.popoSigningKey = null;
        this.certId         = null;
        this.keyEscrow      = false;
        this.publication    = 0;
    }

    /**
     * Constructor.
     */ 
    public FullCertTemplate(ASN1Object obj) throws CodingException {
        // certReqId is reset to -1 because parseTemplate does not read it back from the SEQUENCE.
        this.certReqId      = -1;
        parseTemplate(obj);
    }

    /**
     * Return the FullCertTemplate as an ASN1Object.
     * @return the FullCertTemplate as an ASN1Object.
     * @exception CodingException if THe FullCertTemplate is not built correctly.
     */
    public ASN1Object toASN1Object() throws CodingException {
        if (sequence == null || modified == true) {
            buildSequence();
        }
        return sequence;
    }

   /**
    * Get the certificate request id.
    * @return the certificate request id.
    */
    public int getCertReqId() {
        return this.certReqId;
    }

   /**
    * Set the certificate request id.
    * @param certReqId The certReqId to be set.
    */    
    public void setCertReqId(int certReqId) {
        modified = true;
        this.certReqId = certReqId;
    }    

    /**
     * Get the key to certify.
     * @return the key to certify.
     */
    public PublicKey getUserPublicKey() {
        return this.userPublicKey;
    }

   /**
    * Set the key to certify.
    * @param userPublicKey The key to certify.
    */    
    public void setUserPublicKey(PublicKey userPublicKey) {
        modified = true;
        this.userPublicKey = userPublicKey;
    }    

    /**
     * Get the key usage.
     * @return the key usage.
     */
    public BIT_STRING getKeyUsage() {
        return this.keyUsage;
    }

   /**
    * Set the key usage.
    * @param keyUsage The key usage to be set.
    */    
    public void setKeyUsage(BIT_STRING keyUsage) {
        modified = true;
        this.keyUsage = keyUsage;
    }    

    /**
     * Get the proof of possesion signing key.
     * @return the proof of possesion signing key.
     */
    public ASN1Object getPopoSigningKey() {
        return this.popoSigningKey;
    }

   /**
    * Set the proof of possesion signing key.
    * @param popoSigningKey The proof of possesion signing key to be set.
    */    
    public void setPopoSigningKey(ASN1Object popoSigningKey) {
        modified = true;
        this.popoSigningKey = popoSigningKey;
    }    

    /**
     * Get the old certificate identifier.
     * @return the old certificate identifier.
     */
    public ASN1Object getCertId() {
        return this.certId;
    }

   /**
    * Set old certificate identifier.
    * @param certId The old certificate identifier to be set
    */    
    public void setCertId(ASN1Object certId) {
        modified = true;
        this.certId = certId;
    }    

   /**
    * Get keyEscrow.
    * @return Boolean true if the key escrow option is set or false if not.
    */
    public boolean getKeyEscrow() {
        return this.keyEscrow;
    }

   /**
    * Set keyEscrow, the option for escrowing the key.
    * @param keyEscrow Boolean true or false.
    */    
    public void setKeyEscrow(boolean keyEscrow) {
        modified = true;
        this.keyEscrow = keyEscrow;
    }    

   /**
    * Get publication which specifies whether the newly generated certificate
    * should be published.
    * @return Boolean true or false.
    */
    public boolean getPublication() {
        if (this.publication == 0) {
            return false;
        } else {
            return true;
        }
    }

   /**
    * Set publication which specifies whether the newly generated certificate
    * should be published.
    * @param publication Boolean true or false.
    */    
    public void setPublication(boolean publication) {
        modified = true;
        if (publication == true) {
            this.publication = 1;
        } else {
            this.publication = 0;
        }
    }

    // Build the sequence.
    private void buildSequence() throws CodingException {

        // Components are added in this order: certReqId INTEGER, certTemplate SEQUENCE, optional
        // [0] popoSigningKey, [1] escrow, [2] publication, optional [3] certId.
        this.sequence = new SEQUENCE();

        // Add the certificate request id.
        if (this.certReqId == -1) {
            throw new CodingException("The Cert Req ID must be set.");
        }
        this.sequence.addComponent(new INTEGER(this.certReqId));
        
        SEQUENCE extension;
 
        // Add the certTemplate field.
        // CertTemplate ::= SEQUENCE
        SEQUENCE certTemplate = new SEQUENCE();
        
        // Certificate Version.
        certTemplate.addComponent(
            new CON_SPEC(0, new INTEGER(2)));

        // Add the public key to certify.
        if (this.userPublicKey != null) {
            // The key's getEncoded bytes are reparsed and cast to SEQUENCE, so the key must encode
            // as a SubjectPublicKeyInfo; any other form throws ClassCastException.
            SEQUENCE pubKey = (SEQUENCE) (new ASN1(this.userPublicKey.getEncoded())).toASN1Object();
            certTemplate.addComponent(new CON_SPEC(6, pubKey));    
        }

        // Add the key usage.
        if (this.keyUsage != null) {
            // Add extension for the keyUsage
            extension = new SEQUENCE();
            ObjectID ext =
                new ObjectID("2.5.29.15", "KeyUsage");
            SEQUENCE ext1 = new SEQUENCE();
            ext1.addComponent(ext);   
            ext1.addComponent(new OCTET_STRING(new ASN1(this.keyUsage).toByteArray()));
            extension.addComponent(ext1);
            certTemplate.addComponent(
                new CON_SPEC(9, extension));
        }

        this.sequence.addComponent(certTemplate);
        
        // Add the private key.
        // PrivateKeyInfo ::= 
        if (this.popoSigningKey != null) {
            this.sequence.addComponent(new CON_SPEC(0, this.popoSigningKey));
        }

        SEQUENCE controlInfos = new SEQUENCE();

        // Escrow Input.
	this.sequence.addComponent(new CON_SPEC(1, new CON_SPEC(2, new BOOLEAN(this.keyEscrow))));

	// Publication.
        SEQUENCE publication2 = new SEQUENCE();
        // Publication is always written as [2] SEQUENCE { INTEGER 0 or 1 }.
        publication2.addComponent(new INTEGER(this.publication));
        this.sequence.addComponent(new CON_SPEC(2, publication2));

	// OldCertId
        if (this.certId != null) {
            // certId is added exactly as given, under [3].
            this.sequence.addComponent(
                new CON_SPEC(3, this.certId));
        }
        
    }

    // Parse the ASN Object.
    private void parseTemplate(ASN1Object obj) throws CodingException {
        // Only the outer type is checked. No fields are read back, so after parsing the getters
        // return null, -1 or the defaults.
        if (!(obj instanceof SEQUENCE)) {
            throw new CodingException("The template is not a SEQUENCE.");
        }

        this.sequence       = (SEQUENCE) obj;
        modified            = false;
        this.userPublicKey  = null;
        this.keyUsage       = null;
        this.popoSigningKey = null;
        this.certId         = null;
    }

    /* Notes

    FCT ::= SEQUENCE {

        certTemplate   CertTemplate,
        popoSigningKey [0] IMPLICIT PrivateKeyInfo OPTIONAL,

        regControlInput   [1] IMPLICIT RegControlInput OPTIONAL,
        
        certReqId      INTEGER


        CertTemplate ::= SEQUENCE {
            version[0]          Version OPTIONAL,
            serialNumber[1]     INTEGER OPTIONAL,
            signingAlg[2]       AlgorithmIdentifier OPTIONAL,
            issuer[3]           Name OPTIONAL,
            validity[4]         OptionalValidity OPTIONAL,
            subject[5]          Name OPTIONAL,
            publicKey[6]        SubjectPublicKeyInfo OPTIONAL,
            issuerUID[7]        UniqueIdentifier OPTIONAL,
            subjectUID[8]       UniqueIdentifier OPTIONAL,
            extensions[9]       Extensions OPTIONAL }

        PrivateKeyInfo ::= SEQUENCE {
            version     Version,
            privateKeyAlgorithm     AlgorithmIdentifier,
            privateKey  PrivateKey,
            attributes[0]   IMPLICIT Attributes OPTIONAL
            }

        regControlInput ::= SEQUENCE {
            regInfo     [0] IMPLICIT RegInfo OPTIONAL,
            escrow      [1] IMPLICIT BOOLEAN,
            publication [2] IMPLICIT INTEGER OPTIONAL,
            oldCertId   [3] IMPLICIT OldCertID
        }

        RegInfo ::= SEQUENCE {
            caName          [0] IMPLICIT OCTET STRING,
            privKeyType     [1] IMPLICIT BOOLEAN,
            privKeyLen      [2] IMPLICIT INTEGER OPTIONAL,
            hashAlg         [3] IMPLICIT AlgorithmIdentifier OPTIONAL
        }

        OldCertId ::= SEQUENCE {
             issuer        [0] IMPLICIT Name,
             serialNumber  [1] INTEGER
        }

    Validity ::= SEQUENCE {
        notBefore  CertificateValidity,
        notAfter   CertificateValidity
   }

   CertificateValidity ::= CHOICE {
        utcTime        UTCTime,
        generalTime    GeneralizedTime }

    */
}
