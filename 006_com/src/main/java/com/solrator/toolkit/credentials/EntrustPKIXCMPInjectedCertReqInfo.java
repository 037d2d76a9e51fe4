package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

/**
 * EntrustPKIXCMPInjectedCertReqInfo encapsulates the data of a single
 * certificate request: the certificate type and definition, the user's keys,
 * extensions, event reason and key archive options.
 */
public class EntrustPKIXCMPInjectedCertReqInfo
{
    /**
     * Certificate type of the end-user
     */
    private EntrustCertInfoId certificateTypeId;
    
    /**
     * End-user cert/key fields
     */
    private EntrustCertInfoId certDefnId;
    private PublicKey publicKey;
    private X509Extensions x509Extensions;
    private EntrustEventReason eventReason;
    private X509Certificate certificate;

    /**
     * Private key
     */ 
    private PrivateKey privateKey;

    /**
     * Proof-of-possession data
     */
    private POPOSigningKey popoSigningKey;

    /**
     * Archive control data
     */
    private PKIArchiveOptions archiveOptions;

    /**
     * Constructs a new EntrustPKIXCMPInjectedCertReqInfo object
     */
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId)
    {
        // The setter is used so the null check applies. A null definition identifier throws
        // IllegalArgumentException.
        this.setCertDefnId(certDefnId);
    }
    
    /**
     * Constructs a new EntrustPKIXCMPInjectedCertReqInfo object
     */
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId,
                                      EntrustEventReason eventReason)
    {
        this.setCertDefnId(certDefnId);
        // The event reason may be null; only the definition identifier is checked.
        this.setEventReason(eventReason);
    }    

    /**
     * Constructs a new EntrustPKIXCMPInjectedCertReqInfo object.
     *
     * @param certTypeId the certificate type identifier
     *
     * @param certDefnId the new certificate definition name
     *
     * @param x509Cert the X.509 certificate
     *
     * @param eventReason the event reason
     */
    EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certTypeId,
                                      EntrustCertInfoId certDefnId,
                                      X509Certificate x509Cert,
                                      EntrustEventReason eventReason)
    {
        // The setters require non-null type and definition identifiers. The certificate and the
        // event reason may be null.
        this.setCertificateTypeId(certTypeId);
        this.setCertDefnId(certDefnId);
        this.setCertificate(x509Cert); 
        this.setEventReason(eventReason);
    }

    /**
     * Constructs a new EntrustPKIXCMPInjectedCertReqInfo from the latest
     * certificate in the specified stream.
     *
     * @param userCertStream the user's key/certificate stream
     *
     * @param eventReason the event reason
     */
    EntrustPKIXCMPInjectedCertReqInfo(CertRequestInfoStream userCertStream,
                                      EntrustEventReason eventReason)
    {
        // adopt certificate/certificate-definition from last key/certificate in the stream
        CertStreamEntry entry = userCertStream.getLatestEntry();
        // Only a non-superseded latest entry may seed a key update request.
        if (entry.isSuperseded()) { //not the latest certificate
            throw new IllegalArgumentException( "Key management request information for a key update operation must contain the latest certificate " +
                "in the stream, however key/certificate '" + userCertStream.getIdentifier() + "' indicates that it has been superseeded" );
        }
        // The identifiers are assigned directly, so the setters' null checks do not run for values
        // taken from the stream entry.
        this.certificateTypeId = entry.getCertTypeId();
        this.certDefnId = entry.getCertDefnId();
        // The certificate comes from the stream itself, not from the entry.
        this.certificate = userCertStream.getCertificate();
        this.setEventReason(eventReason);
    }

    /**
     * Gets the certificate type identifier of the end-user/user
     *
     * @return the certificate type
     */
    EntrustCertInfoId getCertificateTypeId() {
        return this.certificateTypeId;
    }

    /**
     * Sets the certificate type identifier of the user
     * 
     * @param certificateType the user's certificate type
     */
    void setCertificateTypeId(EntrustCertInfoId certificateType)
    {
        if (certificateType == null) {
            throw new IllegalArgumentException( "A certificate type identifier is required, but null was found" );
        }
        this.certificateTypeId = certificateType;
    }    

    /**
     * Gets the certificate definition identifier associated with the user
     *
     * @return the certificate definition identifier associated with the user
     */
    public EntrustCertInfoId getCertDefnId() {
        return this.certDefnId;
    }

    /**
     * Sets the certificate definition identifier associated with the user
     * 
     * @param certDefnId the certificate definition identifier
     */
    void setCertDefnId(EntrustCertInfoId certDefnId)
    {
        if (certDefnId == null) {
            throw new IllegalArgumentException( "The certificate definition identifier is required, but null was found" );
        }
        this.certDefnId = certDefnId;
    }

    /**
     * Gets the user's public key associated with the request for which these results apply
     *
     * @return the user's public key
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Sets the user's public key
     *
     * @param newPublicKey new public key
     */
    void setPublicKey(PublicKey newPublicKey) {
        this.publicKey = newPublicKey;
    }

    /**
     * Gets the generated private key
     */
    PrivateKey getPrivateKey() {
        return this.privateKey;
    }
    
    /**
     * Get POPOSigningKey
     */
    POPOSigningKey getPOPOSigningKey() {
        return this.popoSigningKey;
    }
    
    /**
     * Sets the POPOSigningKey object
     */
    void setPOPOSigningKey(POPOSigningKey popo) {
        this.popoSigningKey = popo;
    }
    
    /**
     * Gets the X509Extensions object of the request
     *
     * @return the X509Extensions object with extension data
     */
    public X509Extensions getX509Extensions() {
        return this.x509Extensions;
    }

    /**
     * Sets the X509Extensions data of the request
     */
    public void setX509Extensions(X509Extensions ext) {
         this.x509Extensions = ext;
    }
    
    /**
     * Get the certificate of the request
     */
    X509Certificate getCertificate() {
        return this.certificate;    
    }

    /**
     * Sets the certificate of the request
     */
    void setCertificate(X509Certificate newCertificate) {
        this.certificate = newCertificate;
    }

    /**
     * Gets the event reason
     *
     * @return the event reason
     */
    EntrustEventReason getEventReason() {
        return this.eventReason;
    }

    /**
     * Sets the event reason
     * 
     * @param reason the event reason
     */
    void setEventReason(EntrustEventReason reason) {
        this.eventReason = reason;
    }

    /**
     * Get archive options
     */
    PKIArchiveOptions getArchiveOptions() {
        return this.archiveOptions;
    }
    
    /**
     * Sets public and private keys if required, and builds the extensions
     * and archive options of the request
     */
    void populateKeys(KeyGenerationUtil asynchKeyGenUtil, ClientSettings clientSettings, EntrustCertTypeSettings certTypeSettings, X509Certificate currentEncCert, Map keySpecs)
    throws EntrustPKIXCMPException
    {
        // Select the key policy
        EntrustCertDefnSettings certPolicy = null;
        // Without type settings certPolicy stays null, and the fallbacks below decide by
        // definition name.
        if (certTypeSettings != null) {
            certPolicy = certTypeSettings.getCertdefn( this.certDefnId );
        }
        // algorithm stays null unless the client must generate the key. A null algorithm skips
        // generation and leaves publicKey and privateKey as they were.
        String algorithm = null;
        int keySize = 0;
        String provider = null;
        boolean isKeyArchivable = false;

        String keyUsage;
        if (certPolicy != null)
        {
            keyUsage = certPolicy.getKeyUsage();
            isKeyArchivable = certPolicy.isKeyBackup();
            // Only client-generated keys get an algorithm here. Otherwise no key pair is made on
            // this side.
            if ( certPolicy.isKeyClientGen() )
            {
                String keyAlgType = certPolicy.getKeyType();
                if (keyAlgType == null)
                {
                    // With no key type in the definition, usage decides: "verification" takes the
                    // signing type and any other usage the encryption type. keyUsage must be
                    // non-null here.
                    if ( keyUsage.equalsIgnoreCase("verification") ) {
                        keyAlgType = clientSettings.getSigningKeyType();
                    } else { //encryption
                        keyAlgType = clientSettings.getEncryptionKeyType();
                    }
                }

                try {
                    algorithm = KeyPairFactory.parseAlgorithm(keyAlgType);
                    keySize = KeyPairFactory.parseKeySize(keyAlgType);
                } catch (Exception e) {
                    // The error names the setting that supplied the string, using the same
                    // precedence that chose it.
                    if ( certPolicy.getKeyType() != null ) {
                        throw new EntrustPKIXCMPException( "Invalid format for 'entrustCertDefnKeyType' in the certificate-definition policy certificate", e );
                    } else if ( keyUsage.equalsIgnoreCase("verification") ) {
                        throw new EntrustPKIXCMPException( "Invalid format for 'entrustSignKeyType' in the role policy certificate", e );
                    } else {
                        throw new EntrustPKIXCMPException( "Invalid format for 'entrustEncKeyType' in the main policy certificate", e );
                    }
                }
            }
        }
        else if ("Encryption".equalsIgnoreCase(certDefnId.getName()))
        { //special certificate definition handling
            // With no policy, a definition named "Encryption" in any case is an encryption key.
            // Every other name falls through to a signing key.
            keyUsage = "encryption";

            // Select encryption key based upon archival policy
            isKeyArchivable = clientSettings.getKeyBackupAllowed();
            // An archivable encryption key is not generated here, so algorithm stays null.
            if (!isKeyArchivable) { //non-archivable, therefore client generated
                String keyAlgType = clientSettings.getEncryptionKeyType();
                try {
                    algorithm = KeyPairFactory.parseAlgorithm(keyAlgType);
                    keySize = KeyPairFactory.parseKeySize(keyAlgType);
                } catch (Exception e) {
                    throw new EntrustPKIXCMPException( "Invalid format for 'entrustEncKeyType' in the role policy certificate", e );
                }
            }
        } else {
            keyUsage = "verification";
            String keyAlgType = clientSettings.getSigningKeyType();
            try {
                algorithm = KeyPairFactory.parseAlgorithm(keyAlgType);
                keySize = KeyPairFactory.parseKeySize(keyAlgType);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException( "Invalid format for 'entrustSignKeyType' in the role policy certificate", e );
            }
        }

        // Generate required key
        if (algorithm != null)
        {
            // attempt to select appropriate ECDSA parameters based upon current key
            AlgorithmParameterSpec keyParameters = null;
            // Parameters supplied by the caller, keyed by algorithm name, take precedence over
            // those from the current certificate.
            if (keySpecs != null) {
                keyParameters = (AlgorithmParameterSpec)keySpecs.get(algorithm);
            }
            // For ECDSA without supplied parameters, the curve of the current certificate's key is
            // reused. Any failure is ignored, and generation proceeds with null parameters.
            if (keyParameters == null && algorithm.equalsIgnoreCase("ECDSA"))
            {
                // find PublicKey with ECParameterSpec
                if (this.certificate != null)
                {
                    PublicKey currentEncKey = this.certificate.getPublicKey();
                    if (currentEncKey instanceof com.solrator.toolkit.security.provider.ECDSAPublicKey)
                    {
                        try {
                            keyParameters = ((com.solrator.toolkit.security.provider.ECDSAPublicKey)currentEncKey).getECParameters();
                        } catch (Exception e) { }
                    }
                }
            }

            // generate key
            java.security.KeyPair keyPair = null;
            try {
                // The asynchronous generator also receives keyUsage. Without it, KeyPairFactory
                // generates the pair directly.
                if (asynchKeyGenUtil!= null) {
                    keyPair = asynchKeyGenUtil.generateKeyPair(algorithm, keySize, keyParameters, keyUsage);
                } else {
                    keyPair = KeyPairFactory.generateKeyPair(algorithm, keySize, keyParameters);
                }
            }
            catch (java.security.GeneralSecurityException e) {
                throw new EntrustPKIXCMPException( "Unable to generate user's key-pair (key-usage = '" +
                    keyUsage + "')", e );
            }
            this.publicKey = keyPair.getPublic();
            this.privateKey = keyPair.getPrivate();
        }
        // create x509 extensions (key usage from the policy, unless the policy defines a key usage policy)
        this.x509Extensions = new X509Extensions();
        // A KeyUsage extension is added only when a policy exists and that policy has no
        // keyUsagePolicy attribute. Otherwise the fresh extension set stays empty.
        if ( (certPolicy != null) && (certPolicy.getAttribute(iaik.asn1.ObjectID.EntrustCertDefn.keyUsagePolicy) == null) )
        {
            String usage = certPolicy.getKeyUsage();
            try {
                if ( usage.equalsIgnoreCase("encryption") ) {
                    this.x509Extensions.addExtension( new iaik.x509.extensions.KeyUsage(iaik.x509.extensions.KeyUsage.keyEncipherment) );
                } else if ( usage.equalsIgnoreCase("verification") ) {
                    this.x509Extensions.addExtension( new iaik.x509.extensions.KeyUsage(iaik.x509.extensions.KeyUsage.digitalSignature) );
                } else { //assume both
                    // Any usage other than encryption or verification gets both bits set.
                    this.x509Extensions.addExtension( new iaik.x509.extensions.KeyUsage(iaik.x509.extensions.KeyUsage.keyEncipherment|iaik.x509.extensions.KeyUsage.digitalSignature) );
                }
            }
            catch (iaik.x509.X509ExtensionException e) { //logic error
                // Adding one extension to a new set is treated as unable to fail, so the checked
                // exception becomes unchecked.
                throw new RuntimeException( "Logic error:" + e.toString() );
            }
        }

        // build archive options (the private key is encrypted when it must be backed up)
        if (isKeyArchivable && this.privateKey != null)
        {
            // private key material can never be extracted from a token
            try {
                // Key material cannot be exported from a token, so backup of a token key is
                // refused. A key that is not the toolkit's PrivateKey type raises
                // ClassCastException, is treated as a software key and continues.
                if ( ((com.solrator.toolkit.security.provider.PrivateKey)this.privateKey).getType().equals("TokenPrivateKey") ) {
                    throw new EntrustPKIXCMPException(
                        "A client generated private key that requires backup was found; " +
                        "this case is not supported for keys that were generated on tokens " +
                        "since private key material can never be extracted from a token" );
                }
            }
            catch (ClassCastException e) { } //softkey

            // Define encryption algorithm
            AlgorithmID encryptionAlgorithm = (AlgorithmID)AlgorithmID.CipherAlgs.id_aes256_CBC.clone();

            // Create IV for AlgorithmID
            byte[] ivBytes = new byte[16];
            // A fresh random 16-byte IV, one AES block, is made for each key. It travels in the
            // algorithm parameters so the receiver can decrypt.
            Entrust.getDefaultSecureRandomInstance().nextBytes(ivBytes);
            encryptionAlgorithm.setParameters(new IvParameterSpec(ivBytes).toASN1Object());

            // Encrypt private key
            EncryptedValue encryptedValue = null;
            try {
                // currentEncCert must be non-null when a key is archived, because its public key
                // wraps the session key. The result becomes archive option 0; when no key is
                // archived, option 2 carries only the archivable flag.
                encryptedValue = encryptPrivateKey(this.privateKey.getEncoded(), encryptionAlgorithm, currentEncCert.getPublicKey());
            }
            catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException( "Unable to encrypt the client generated private key that requires backup", e );
            }

            // Create archive options object
            this.archiveOptions = new PKIArchiveOptions(0, encryptedValue);

        } else {
            // Create archive options object
            this.archiveOptions = new PKIArchiveOptions(2, Boolean.valueOf(isKeyArchivable));
        }
    }

    /**
     * Helper method used to create an encrypted value object for the
     * specified recipient.
     */
    private EncryptedValue encryptPrivateKey(byte[] privateKeyValue, AlgorithmID symmetricAlgorithm, Key recipientPublicKey)
    throws EntrustPKIXCMPException
    {
        // Every failure below is wrapped once more, so callers see a nested cause under "Unable to
        // create EncryptedValue".
        try {
            // generate symmetric session key
            javax.crypto.KeyGenerator generator = null;
            try {
                // The key generator comes from the algorithm identifier, so the session key
                // matches the cipher; for AES-256 that is a 256-bit key.
                generator = symmetricAlgorithm.getKeyGeneratorInstance();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException( "Unable to generate symmetric encryption key", e );
            }
            javax.crypto.SecretKey sessionKey = generator.generateKey();

            // create "encValue" (encrypted private key bytes)
            byte[] encValue;
            try {
                javax.crypto.Cipher cipher = symmetricAlgorithm.getCipherInstance();
                // The parameter spec carries the IV set by the caller. The same identifier is
                // stored as symmAlg below, so encryption and decryption use one IV.
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sessionKey, symmetricAlgorithm.getAlgorithmParameterSpec());
                encValue = cipher.doFinal(privateKeyValue); //encrypt the key
            } catch (java.security.GeneralSecurityException e) {
                throw new EntrustPKIXCMPException( "Unable to create 'encValue'", e );
            }

            // create "encSymmKey" (encrypted symmetric key value)
            byte[] encSymmKey;
            try {
                javax.crypto.Cipher symmCipher;
                try {
                    // The Entrust provider is preferred. On any failure the same transformation
                    // name is looked up in the default providers.
                    symmCipher = javax.crypto.Cipher.getInstance(recipientPublicKey.getAlgorithm(), "Entrust");
                } catch (java.security.GeneralSecurityException e) {
                    symmCipher = javax.crypto.Cipher.getInstance(recipientPublicKey.getAlgorithm());
                }
                symmCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, recipientPublicKey);
                // Only the raw session key is encrypted with the recipient's public key; the
                // private key itself stays under the symmetric cipher.
                encSymmKey = symmCipher.doFinal(sessionKey.getEncoded());
            } catch (java.security.GeneralSecurityException e) {
                throw new EntrustPKIXCMPException( "Unable to create 'encSymmKey'", e );
            }

            // create encrypted value
            EncryptedValue encVal = new EncryptedValue(encValue);
            encVal.setSymmAlg(symmetricAlgorithm);
            encVal.setEncSymmKey(encSymmKey); //encrypted symmetric key

            // return
            return encVal;
        }
        catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException( "Unable to create EncryptedValue", e );
        }
    }
}
