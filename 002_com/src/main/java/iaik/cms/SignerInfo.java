package iaik.cms;

import com.solrator.toolkit.asn1.tsp.MessageImprint;
import com.solrator.toolkit.asn1.tsp.TimeStampToken;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class implements the ASN.1 type "SignerInfo" needed to generate
 * and parse signedData structures.
 * The syntax of SignerInfo is as follows:
 * <pre>
 * 
 * SignerInfo ::= SEQUENCE {
 *   version Version,
 *   sid SignerIdentifier,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT Attributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT Attributes OPTIONAL
 * }
 * </pre>
 *
 * @see SignedData
 * @see CertificateIdentifier
 */

public class SignerInfo implements ASN1Type, EncodeListener {

    private static boolean debugMode=false; 

    /**
     * Provides the message digest of the content. Needed to calculate
     * the signature, the messageDigest attribute and to verify the signature.
     */
    DigestProvider digestProvider;

    /**
     * The version number of this ASN.1 type.
     */
    int version;

    /**
     * The signerIdentifier.
     * 
     */
    CertificateIdentifier signerIdentifier;

    /**
     * The digest algorithm.  
     */
    AlgorithmID digestAlgorithm;

    /**
     *	Optional signed attributes. 
     */
    Attribute[] signedAttributes;

    /**
     * The signature algorithm
     */
    AlgorithmID signatureAlgorithm; 
    
    /**
     * The signature value.
     * If not set, the signature is calculated during encoding this SignerInfo.
     */
    byte[] signatureValue;
    
    /**
     *	Optional unsigned attributes. 
     */
    Attribute[] unsignedAttributes;
    
    /**
     * The private key used for signing. 
     */
    PrivateKey privateKey; 

    /**
     *	The SecurityProvider to use. 
     */
    SecurityProvider securityProvider;
    
    /**
     * Object to create a timeStampToken if a timeStampClient was set.
     */
    private TimeStampClient timeStampClient;
    
    /**
     * The timeStampToken to include in the unsigned attributes
     * (only calculated if a timeStampClient is set)
     */
    private TimeStampToken timeStampToken; 
  
    //---------------------------------------- methods ---------------------------------------------

    /**
     * Create a default SignerInfo.
     */
    public SignerInfo() {
        // Defaults for a SignerInfo built without arguments. The parsing constructor overwrites
        // version, identifier, both algorithms and the signature. The attribute arrays stay null
        // unless the encoding contains them.
        version=1;
        digestAlgorithm=AlgorithmID.sha1;
        signatureAlgorithm=AlgorithmID.rsaEncryption;
        unsignedAttributes=null;
        // The provider is fetched once at construction and used for every later sign and verify
        // call.
        securityProvider=SecurityProvider.getSecurityProvider();
    }

    /**
     * Create a SignerInfo with given signerIdentifier, digestAlgorithm and
     * default signature algorithm corresponding to given key algorithm:
     * rsaEncryption for "RSA", dsa for "DSA" and ecdsaWithSHA1 for "EC" (or "ECDSA"). 
     * 
	 * @param signerIdentifier The algorithm's signerIdentifier.
	 * 
	 * @param digestAlgorithm digest algorithm
	 * 
	 * @param privateKey the private key used for signing.
     * 
     * @throws IllegalArgumentException if
     * signerIdentifier is not of type IssuerAndSerialNumber or SubjectKeyID
     * or the key algorithm is not supported. 
     * 
     */
    public SignerInfo(CertificateIdentifier signerIdentifier,
                      AlgorithmID digestAlgorithm,
                      PrivateKey privateKey) {
    	this(signerIdentifier, digestAlgorithm, null, privateKey);
    }

    /**
     * Create a SignerInfo with given signerIdentifier, digestAlgorithm and signatureAlgorithm.
     * 
	 * @param signerIdentifier The algorithm's signerIdentifier.
	 * 
	 * @param digestAlgorithm digest algorithm
	 * 
	 * @param signatureAlgorithm use a specific signatureAlgorithm.
	 * 
	 * @param privateKey the private key used for signing.
     * 
     * @throws IllegalArgumentException if
     * signerIdentifier is not of type IssuerAndSerialNumber or SubjectKeyID
     * or the key algorithm is not supported
     * or digestAlgorithm and signatureAlgorithm do not match.
     * 
     */
    public SignerInfo(CertificateIdentifier signerIdentifier,
    		AlgorithmID digestAlgorithm,
    		AlgorithmID signatureAlgorithm,
    		PrivateKey privateKey) {
    	
        // Key id type 0 (IssuerAndSerialNumber) gives version 1 and type 1 (SubjectKeyIdentifier)
        // gives version 3. Any other type is rejected before the key is looked at.
        int keyIdType = signerIdentifier.getKeyIdType();
        version = 1;
        
        if (keyIdType == 1) { // SubjectKeyIdentifier
            version = 3;
        } else if (keyIdType != 0) { // not IssuerAndSerialNumber
            throw new IllegalArgumentException("Invalid signerIdentifier! " +
                                               "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
        }
        
        // The key is dereferenced here unconditionally, so a null privateKey throws
        // NullPointerException.
        String keyAlgorithm = privateKey.getAlgorithm();  
        // An explicit signatureAlgorithm is taken as given; only its digest pairing is checked in
        // checkAlgorithms.
        if (signatureAlgorithm == null) {	
            if ("RSA".equals(keyAlgorithm)) {
            	signatureAlgorithm = AlgorithmID.rsaEncryption;
            } else if ("DSA".equals(keyAlgorithm)) {
            	signatureAlgorithm = AlgorithmID.dsa;
            } else if ("EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm)) {
            	// ECDSA OIDs name their digest, so for EC keys the signature OID follows
            	// digestAlgorithm. A null digest falls back to sha1 with ecdsaWithSHA1.
            	if (digestAlgorithm == null) {
            		// ecdsaWithSHA1 only allowed with sha1 digest
            		digestAlgorithm = AlgorithmID.sha1;
            		signatureAlgorithm = AlgorithmID.ecdsaWithSHA1;
            	} else if (digestAlgorithm.equals(AlgorithmID.sha1)) {
            		signatureAlgorithm = AlgorithmID.ecdsaWithSHA1;
            	} else if (digestAlgorithm.equals(AlgorithmID.sha224)) {
            		signatureAlgorithm = AlgorithmID.ecdsa_with_Sha224;
				} else if (digestAlgorithm.equals(AlgorithmID.sha256)) {
					signatureAlgorithm = AlgorithmID.ecdsa_with_Sha256;
				} else if (digestAlgorithm.equals(AlgorithmID.sha384)) {
					signatureAlgorithm = AlgorithmID.ecdsa_with_Sha384;
				} else if (digestAlgorithm.equals(AlgorithmID.sha512)) {
					signatureAlgorithm = AlgorithmID.ecdsa_with_Sha512;
				}
            } else {
                // Without an explicit signatureAlgorithm, only RSA, DSA, EC and ECDSA keys are
                // accepted.
                throw new IllegalArgumentException("Invalid key algorithm: " + privateKey.getAlgorithm());
            }
        }
        // The parameters shadow the fields, so the values adjusted above are stored, and only once
        // the pair passes the checks.
        checkAlgorithms(digestAlgorithm, signatureAlgorithm, privateKey);
        this.signerIdentifier = signerIdentifier;
        this.privateKey = privateKey;
        securityProvider=SecurityProvider.getSecurityProvider();
    }

    /**
     * Parses a SignerInfo object from its ASN.1 object representation. 
     */
    public SignerInfo(ASN1Object asn1Object) throws CodingException {
        // Defaults and the security provider are set first, because decode replaces only what the
        // encoding contains.
        this();
        decode(asn1Object);
    }

    /**
     * Decodes this SignerInfo object.
     */
    public void decode(ASN1Object asn1Object) throws CodingException {
        try {
            // r walks the components in order. It skips the optional [0] only when present, so
            // every later index shifts by one.
            int r=0;
            ASN1Object component=null;
            
            version=((BigInteger)asn1Object.getComponentAt(r++).getValue()).intValue();
          
            signerIdentifier=new SignerRecipientIdentifier(asn1Object.getComponentAt(r++)).
            	getCertificateIdentifier();
        
            digestAlgorithm=new AlgorithmID(asn1Object.getComponentAt(r++));
       
            component=asn1Object.getComponentAt(r);
            // A context-specific tag at this position can only be signedAttrs [0]. Implicit
            // tagging hides the SET tag, so the content is forced to be read as a sequence of
            // Attribute.
            if (component.isA(ASN.CON_SPEC)) {
            	((CON_SPEC)component).forceImplicitlyTagged(ASN.SEQUENCE);
                signedAttributes= (Attribute[]) ASN.parseSequenceOf
                        ((ASN1Object)component.getValue(),Attribute.class);
                r++;
            }
            
            signatureAlgorithm=new AlgorithmID(asn1Object.getComponentAt(r++));
            signatureValue=(byte[])asn1Object.getComponentAt(r++).getValue();
                
            // Any component after the signature is taken as unsignedAttrs [1]. A non-CON_SPEC
            // there fails the cast and ends up as a CodingException.
            if (r<asn1Object.countComponents()) {
                component=(CON_SPEC)asn1Object.getComponentAt(r++);
                ((CON_SPEC)component).forceImplicitlyTagged(ASN.SEQUENCE);
                
                unsignedAttributes= (Attribute[]) ASN.parseSequenceOf
                        ((ASN1Object)component.getValue(),Attribute.class);
            }
         
        } catch (Exception ex) {
            // Every failure, including casts and missing components, is reported as
            // CodingException carrying only the message text.
            throw new CodingException(ex.toString());
        }
    }

    /**
     * Returns the ASN.1 object representation of this type. 
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq=new SEQUENCE();
        try {
            seq.addComponent(new INTEGER(version));
            
            seq.addComponent((new SignerRecipientIdentifier(signerIdentifier)).toASN1Object());
            
            seq.addComponent(digestAlgorithm.toASN1Object());
            
            // An empty array is treated like null, and no [0] element is written.
            if ((signedAttributes!=null)&&(signedAttributes.length>0)) {
            	// check if message digest is included
            	OCTET_STRING messageDigest = new OCTET_STRING();
            	// pos is a found flag; it becomes 1 once a messageDigest attribute is present.
            	int i, len=signedAttributes.length, pos=0;
            	for (i=0; i<len; i++) {
            		if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
            			pos=1;
            			break;
            		}
            	} 
            	// If the caller gave no messageDigest, an empty OCTET STRING is appended and
            	// filled by encodeCalled(..., 1) when it is encoded, so the digest is read at
            	// encode time. The field itself is extended, so a second call finds the attribute
            	// and adds none.
            	if (pos == 0) { // no message digest is included yet
            		messageDigest.addEncodeListener(this, 1);
            		
            		signedAttributes=(Attribute[]) Util.resizeArray
                    (signedAttributes, len+1);
            		signedAttributes[len]= new Attribute(ObjectID.messageDigest, new ASN1Object[] {messageDigest});
            	}
                // This uses the same createSetOf flag as calculateSignature, so the encoded set
                // matches the bytes that were signed.
                ASN1Object attributeSet=ASN.createSetOf(signedAttributes,true);
                // implicitly tagged
                seq.addComponent(new CON_SPEC(0,attributeSet,true));
            }
           
            String algorithm=signatureAlgorithm.getImplementationName();
            // Algorithms whose implementation name contains DSA are written with
            // toASN1Object(false); all others use the default form.
            if ((algorithm!=null)&&(algorithm.toUpperCase().indexOf("DSA")!=-1)) {
                seq.addComponent(signatureAlgorithm.toASN1Object(false));
            } else {
                seq.addComponent(signatureAlgorithm.toASN1Object());
            }
            // Empty placeholder, filled by encodeCalled(..., 2) during encoding. The signature is
            // computed then if none is preset.
            OCTET_STRING signature=new OCTET_STRING();
            signature.addEncodeListener(this,2);
            seq.addComponent(signature);

            // With a time-stamp client, an empty SEQUENCE is added as a timeStampToken attribute.
            // It is filled by encodeCalled(..., 3), because the token is requested over the
            // finished signature value.
            if (timeStampClient != null) {
	            SEQUENCE timeStampSequence=new SEQUENCE();
	            timeStampSequence.addEncodeListener(this, 3);
	            int len=0;
				if (unsignedAttributes != null) {
	            	len = unsignedAttributes.length;
	            	// A timeStampToken attribute from an earlier encoding is replaced, not added again.
	            	for (int i=0; i<unsignedAttributes.length; i++) {
	            		if (unsignedAttributes[i].getType().equals(ObjectID.timeStampToken)) {
	            			len=i;
	            			break;
	            		}
	            	}
	            	if (len == unsignedAttributes.length) {
	            		unsignedAttributes= (Attribute[]) Util.resizeArray(unsignedAttributes, len+1);
	            	}
	            } else {
	            	unsignedAttributes = new Attribute[1];
	            }
				unsignedAttributes[len]=new Attribute(ObjectID.timeStampToken,new ASN1Object[]{timeStampSequence});
	        }
            // Unsigned attributes include any timeStampToken attribute added just above.
            if (unsignedAttributes!=null) {
                // implicitly tagged
                ASN1Object attributeSet=ASN.createSetOf(unsignedAttributes);
                seq.addComponent(new CON_SPEC(1,attributeSet,true));
            }
            return seq;
        } catch (Exception ex) {
            // The original exception is kept as cause, unlike in decode.
            CodingException codingException=new CodingException(ex.toString());
            codingException.initCause(ex);
            throw codingException;
        }
    }

    /**
     * Called before the given object is encoded. Depending on the
     * index, sets the message digest (1), the signature value (2) or
     * the time stamp token (3) as value of the given object.
     * 
     */
    public void encodeCalled(ASN1Object obj, int index) 
    throws CodingException {
       
        try {
            // The index is the one passed to addEncodeListener in toASN1Object.
            switch (index) { /* index identifies obj */
                case 1: 
                	// digestProvider has to be assigned before encoding; if it is null, the
                	// failure surfaces as a CodingException.
                	obj.setValue(digestProvider.getMessageDigest(digestAlgorithm));
                    break; 
                case 2: 
                	// A preset signatureValue (from decode or setEncryptedDigest) is written
                	// unchanged. Otherwise the signature is computed here once and kept for
                	// listener 3.
                	if (signatureValue==null) {
                		calculateSignature();
                        }
                	obj.setValue(signatureValue);
                	break;    
                case 3: 
                	// The token is requested over the signature, so the signature must exist even
                	// if listener 2 has not run yet.
                	if (signatureValue==null) {
                		calculateSignature();
                    }
                	// A cached token is reused only if its message imprint still equals the
                	// client's hash of the current signature. A changed signature forces a new
                	// request.
                	if (timeStampToken!=null) {
                		MessageImprint imprint=new MessageImprint(timeStampClient.getHashAlgorithm());
                		imprint.calculateHashedMessage(signatureValue);
                		if (!imprint.equals(timeStampToken.getTstInfo().getMessageImprint())) {
                			timeStampToken=null; // request a new timeStampToken for the current signature
                		}
               		}
                	if (timeStampToken==null) {
                		timeStampToken=timeStampClient.requestTimeStampToken(signatureValue);
                	}
                	// The token's components are copied into an array of exactly countComponents
                	// entries. This array becomes the content of the placeholder SEQUENCE.
                	ASN1Object tstQuote=timeStampToken.toASN1Object();
                	obj.setValue((ASN1Object[]) Util.resizeArray(
                			(ASN1Object[]) tstQuote.getValue(),tstQuote.countComponents()));
                	break;                   	
                default: break;
            }
        } catch (TimeStampException ex) {
            // Time-stamp failures report the whole message chain but no cause.
            throw new CodingException("Unable to calculate encrypted digest: " + ex.getMessageChain()); 
            
        } catch (Exception ex) {
            CodingException codingException=new CodingException("Unable to calculate signature: " + ex.getMessage());
            codingException.initCause(ex);
            throw codingException;
        }
    }

    /**
     * Sets the signed attributes, stored in an array of type 
     * Attribute. The messageDigest attribute need not be set
     * because it is added automatically on encoding, calculated
     * from the digestProvider and digestAlgorithm.
     */
    public void setSignedAttributes(Attribute[] signedAttributes) {
    	// Kept as given. toASN1Object may later append a messageDigest attribute to this field.
    	this.signedAttributes=signedAttributes;
    }

    /**
     * Returns the signingCertificate attribute included in the signed attributes,
     * null if not included.
     * 
     * @throws CMSException if the SigningCertificateAttribute cannot be parsed.
     */
    public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    	SigningCertificate signingCert=null;
    	
    	Attribute attr;
        if ((attr = getSignedAttribute(ObjectID.signingCertificate)) != null) {
        	try {
               	// Only the first value of the attribute is parsed.
               	signingCert=new SigningCertificate(attr.getValue()[0]);
			} catch (CodingException e) {
				throw new CMSException("Error when parsing SigningCertificate attribute: "+e.getMessage()); 
			}
        }
        return signingCert;
    }

    /**
     * Verify digital signature.
     *
     * @param signerPublicKey public key of the signer.
     *
     * @return true if digital signature is verified, otherwise false.
     *
     * @exception SignatureException Invalid message digest.
     */
    public boolean verifySignature(PublicKey signerPublicKey) 
            throws SignatureException, InvalidKeyException {

        try {
            byte[] messageDigest;
            // The digest is recomputed from the content on every call.
            messageDigest = digestProvider.getMessageDigest(digestAlgorithm);

            // With signed attributes, the signature covers the DER set of attributes, not the
            // content. The content is bound only through the messageDigest attribute, which must
            // equal the recomputed digest first.
            if (signedAttributes!=null) {    
                if (CryptoUtils.equalsBlock(messageDigest, getSignedDigest())) {
                    ASN1Object attributeSet=ASN.createSetOf(signedAttributes);
                    byte[] dataToVerify=DerCoder.encode(attributeSet);
                    return securityProvider.verifySignatureFromSignedAttributes(signatureAlgorithm,digestAlgorithm,
                            signerPublicKey, dataToVerify, signatureValue);
                } else {
                    // A missing messageDigest attribute also fails here, via the CMSException from
                    // getSignedDigest.
                    throw new SignatureException("Signature verification error: message hash!");
                }
            } else {
            	// Without signed attributes, the signature is checked directly against the content
            	// hash.
            	return securityProvider.verifySignatureFromHash(signatureAlgorithm,digestAlgorithm,
                        signerPublicKey, messageDigest, signatureValue);
            }                
        } catch (Exception ex) {
            // Every failure, including an InvalidKeyException from the provider, is rethrown as
            // SignatureException with the cause attached.
            throw new SignatureException(ex.toString(),ex);
        }
    }
    
    /**
     * Get message digest of signer info, stored in signed attributes. 
     *
     * @return message digest. 
     *
     * @exception CMSException if digest is not present in signed attributes.
     */
    public byte[] getSignedDigest() throws CMSException {
 
        if (signedAttributes == null) {
            throw new CMSException("No signed attributes included!");
        }

        Attribute attribute;
        int i, len=signedAttributes.length;
        
        // The first messageDigest attribute wins, and only its first value is read.
        for (i=0; i<len; i++) {
            attribute = signedAttributes[i]; 
            if (attribute.getType().equals(ObjectID.messageDigest)) {
                return (byte[]) attribute.getValue()[0].getValue();                       
            }                  
        }

        throw new CMSException("Message digest not included in authenticated attributes!");
    }

    /**
     * Sets the unsigned attributes. 
     */
    public void setUnsignedAttributes(Attribute [] unsignedAttributes){
        this.unsignedAttributes=unsignedAttributes;
    }

    /**
     * Returns the version of this SignerInfo.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return The signerIdentifier.
     */
    public CertificateIdentifier getSignerIdentifier() {
    	return signerIdentifier;
    }

   /**
     * Returns true, if the given certificate is the signer certificate.
     * If this SignerInfo includes SigningCertificate attribute, its 
     * fields are used to also prove that the given certificate is exactly
     * the one used to generate this SignerInfo.     
     * 
     * @param certificate the certificate.
     * 
     * @return true, if given certificate matches the one who generated
     * this SignerInfo.
     * 
     * @throws CMSException if additionally checking for SigningCertificate 
     * attribute causes an Exception. 
     */
    public boolean isSignerCertificate(X509Certificate certificate) throws CMSException {
    	// The identifier must match first; a SigningCertificate attribute can only narrow the
    	// match further.
    	if (!signerIdentifier.identifiesCert(certificate)) {
    		return false;
    	} 
    	if (signedAttributes == null) {
    		// signerIdentifier fits, no signedAttributes contained 
    		// that may require further checking 
    		return true;
    	}
    	try {
			SigningCertificate signingCert=getSigningCertificateAttribute();
			if (signingCert == null) {
				// no SigningCertificate attribute that requires further checking
				return true;
			}
			return signingCert.isSignerCertificate(certificate);
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 digest algorithm not supported
			throw new CMSException("Cannot check included SigningCertificate attribute: "
					+"Algorithm SHA-1 not supported!");
		} 
    }
    
    /**
     * Returns the digest algorithm.
     */
    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Returns the signedAttributes of this SignerInfo.
     */
    public Attribute[] getSignedAttributes() {
        return signedAttributes;
    }

    /**
     * Returns signedAttribute with given ObjectID, null if not contained.
     */
    public Attribute getSignedAttribute(ObjectID oid) {
        if (signedAttributes == null) { 
        	return null;
        }
   
        // Linear scan; with duplicate types, only the first is returned.
        int i, len=signedAttributes.length;
        for (i=0; i<len; i++) {
            if (signedAttributes[i].getType().equals(oid)) {
                return signedAttributes[i]; 
            }
        }
        
        return null;
    }

    /**
     * Returns the digest encryption algorithm.
     */
    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Returns the encrypted digest.
     */
    public byte[] getSignatureValue() {
        return signatureValue;
    }

    /**
     * Sets the encrypted digest.
     */
    public void setEncryptedDigest(byte [] encryptedDigest) {
        // A value set here stops encodeCalled from signing and is written as the signature.
        this.signatureValue=encryptedDigest;
    }

    /**
     * Returns the unsigned attributes of this SignerInfo.
     */
    public Attribute[] getUnsignedAttributes() {
        return unsignedAttributes;
    }

    /**
     * Returns unsignedAttribute with given ObjectID, null if not contained.
     */
	public Attribute getUnsignedAttribute(ObjectID oid) {
	    if (unsignedAttributes == null) { 
	    	return null;
	    }
	   
	    int i, len=unsignedAttributes.length;
	    for (i=0; i<len; i++) {
	        if (unsignedAttributes[i].getType().equals(oid)) {
	            return unsignedAttributes[i]; 
	        }
	    }
	        
	    return null;
    }

	/**
	 * Create the String representation of this object. 
	 */
    public String toString() {
    	return toString(false);
    }
	 
    /**
     * Adds use of an external TimeStampClient. 
     * If a TimeStampClient is added to the SignerInfo,
     * encoding will implicitly calculate the signature and include a timeStampToken
     * into the unsigned attributes sequence.
     * 
     * @param client the TimeStampClient to access the timeStampServer.
     */
    public void requestTimeStamp(TimeStampClient client) {
    	// Only records the client; the token is requested while encoding, in encodeCalled.
    	this.timeStampClient=client;
    }
    
	/**
	 * Create the String representation of this object. 
	 *  
	 * @param verbose not evaluated.
	 */
    public String toString(boolean verbose) {
        StringBuffer buf=new StringBuffer();
        buf.append("Version: "+version+"\n");

        buf.append(signerIdentifier);
        
        buf.append("digest_algorithm: "+digestAlgorithm+"\n");

        buf.append("signature_algorithm: "+signatureAlgorithm+"\n");
        
        if (signatureValue!=null) {
        	// Shows only the length and a short prefix of the signature.
        	buf.append("signature_value: "+signatureValue.length+" Bytes ["+Util.toString(signatureValue,0,5)+"...]\n");
        } else {
        	buf.append("signature_value: yet not set\n");
        }
        if (signedAttributes!=null) {
            buf.append("signed_attributes:\n");
            for (int i=0;i<signedAttributes.length;i++) {
                buf.append(signedAttributes[i].toString());
            }
        }
        if (unsignedAttributes!=null) {
            buf.append("unsigned_attributes:\n");
            for (int i=0;i<unsignedAttributes.length;i++) {
                buf.append(unsignedAttributes[i].toString());
            }
        }
        return buf.toString();
    }

   //------------------------------------------------------------- private methods
    
    /**
     * Calculates signature, stores it to signatureValue.
     */
    private void calculateSignature() throws Exception {
        // Only reached from encodeCalled, after toASN1Object has appended any missing
        // messageDigest. Encoding the set here fires that attribute's listener, so the digest is
        // inside the signed bytes.
        if (signedAttributes == null) {  // only digest is signed
            byte[] digest = digestProvider.getMessageDigest(digestAlgorithm);
            signatureValue = securityProvider.calculateSignatureFromHash(
            		signatureAlgorithm, digestAlgorithm, privateKey, digest);
        } else {                           // whole attribute set is signed
            // The flag must match the one used in toASN1Object, or the signature would not cover
            // the emitted bytes.
            ASN1Object attributeSet=ASN.createSetOf(signedAttributes, true);
            byte[] dataToSign=DerCoder.encode(attributeSet);
            signatureValue=securityProvider.calculateSignatureFromSignedAttributes(
            		signatureAlgorithm, digestAlgorithm, privateKey, dataToSign);
        }
    }

	/**
	 * Checks whether digestAlgorithm and signatureAlgorithm match and 
	 * sets them to given digestAlgorithm and signatureAlgorithm if ok.
	 * If checks fail, an IllegalArgumentException is thrown.
	 *
	 * @param digestAlgorithm digest algorithm to use.
	 * 
	 * @param signatureAlgorithm signature algorithm to use.
	 * 
	 * @param sigPrivKeyParam signature private key for use with signature algorithm.
	 * 
	 */
	private void checkAlgorithms(AlgorithmID digestAlgorithm,
				AlgorithmID signatureAlgorithm, PrivateKey sigPrivKeyParam) 
	{
		// For ecdsa_with_Specified the digest is taken from the parameters. Parameters that do not
		// parse as an AlgorithmID are rejected.
		AlgorithmID impliedDigestAlgorithmID = null;
	    // digestAlgorithm is in ecdsaWithSpecified parameters?
		if (AlgorithmID.ecdsa_with_Specified.equals(signatureAlgorithm)) {
		    try {
				impliedDigestAlgorithmID 
				      = new AlgorithmID(signatureAlgorithm.getParameter());
			} catch (CodingException ex) {
				throw new IllegalArgumentException("When using the '" 
						  + signatureAlgorithm.getName() 
						  + "' signatueAlgorithm, the Algorithm Identifier parameters must"
						  + " represent a supported digest algorithm: "+ex.toString());
			}
		}
		// Each fixed ECDSA OID must pair with its own digest; for example, ecdsa_with_Sha256 with
		// sha1 is rejected. Non-ECDSA signature algorithms pass unchecked.
		try { // check ecdsa combinations => if ecdsa_with_Specified, get digestAlgorithm
				// from parameters (else: be sure the oid's digest algorithm is used, e.g. ecdsa_with_Sha256 )
			if ((AlgorithmID.ecdsaWithSHA1.equals(signatureAlgorithm) && !AlgorithmID.sha1.equals(digestAlgorithm))
			|| (AlgorithmID.ecdsa_with_Sha224.equals(signatureAlgorithm) && !AlgorithmID.sha224.equals(digestAlgorithm))
			|| (AlgorithmID.ecdsa_with_Sha256.equals(signatureAlgorithm) && !AlgorithmID.sha256.equals(digestAlgorithm))
			|| (AlgorithmID.ecdsa_with_Sha384.equals(signatureAlgorithm) && !AlgorithmID.sha384.equals(digestAlgorithm))
			|| (AlgorithmID.ecdsa_with_Sha512.equals(signatureAlgorithm) && !AlgorithmID.sha512.equals(digestAlgorithm))
					// only check if specified algorithm ID is set
			|| (impliedDigestAlgorithmID != null && !impliedDigestAlgorithmID.equals(digestAlgorithm))) {
					throw new IllegalArgumentException("The digestAlgorithm and signatureAlgorithm"
										+ " indicate different digest algortihms");
			}
		} catch (IllegalArgumentException ex) {
			// The inner message is wrapped with both algorithm names, plus the parameter digest
			// for ecdsa_with_Specified.
			throw new IllegalArgumentException("The digestAlgorithm and signatureAlgorithm combination is not permitted: "
							+ "digestAlgorithm = '"+digestAlgorithm.getName()+"', "
							+ "signatureAlgorithm = '"+signatureAlgorithm.getName()+"'" 
							+ (impliedDigestAlgorithmID != null ? 
									" with parameters '"+impliedDigestAlgorithmID.getName()+"'" : "")
							+ ": "+ex.getMessage(), ex);
		}
		// The fields are assigned only after every check has passed.
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	static {
        debugMode=DebugCMS.getDebugMode() && debugMode;
    }
}
