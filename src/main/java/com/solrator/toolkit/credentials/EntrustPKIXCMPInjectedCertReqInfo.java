package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.OptionalValidity;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.KeyUsage;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Represents the information required to process one certificate in a key management
 * request.
 * 
 */
public class EntrustPKIXCMPInjectedCertReqInfo
{
    private EntrustCertInfoId certTypeId;
    private EntrustCertInfoId certDefnId;
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private POPOSigningKey popoSigningKey;
    private PKIArchiveOptions archiveOptions;
    private X509Extensions x509Extensions;
    private EntrustEventReason eventReason;
    private X509Certificate certificate;
    private OptionalValidity optionalValidity;

    /**
     * Creates a new request information object corresponding to the
     * given entrust certificate defn.
     * 
     * @param certDefnId A Certificate Defn.
     * 
     * @throws IllegalArgumentException if the supplied certDefnId is null.
     */
    EntrustPKIXCMPInjectedCertReqInfo( EntrustCertInfoId certDefnId )
    {
        // The setter rejects null before any field is assigned.
        this.setCertDefnId( certDefnId );
    }

    /**
     * Creates a new request information object corresponding to the
     * given entrust certificate defn and reason.
     * 
     * @param certDefnId A Certificate Defn.
     * @param eventReason A valid Event Reason.
     * 
     * @throws IllegalArgumentException if the supplied certDefnId is null.
     */
    EntrustPKIXCMPInjectedCertReqInfo( EntrustCertInfoId certDefnId,
            EntrustEventReason eventReason )
    {
        this.setCertDefnId( certDefnId );
        this.setEventReason( eventReason );
    }

    /**
     * Creates a new request information object corresponding to the
     * given entrust certificate type, defn, certificate and reason.
     * 
     * @param certTypeId A Certificate Type.
     * @param certDefnId A Certificate Defn.
     * @param certificate The certificate.
     * @param eventReason A valid Event Reason.
     * 
     * @throws IllegalArgumentException if the supplied certTypeId is null.
     * @throws IllegalArgumentException if the supplied certDefnId is null.
     */
    EntrustPKIXCMPInjectedCertReqInfo( EntrustCertInfoId certTypeId,
            EntrustCertInfoId certDefnId,
            X509Certificate certificate,
            EntrustEventReason eventReason )
    {
        // The type id is checked first, so a null type fails before the definition id is examined.
        this.setCertTypeId( certTypeId );
        this.setCertDefnId( certDefnId );
        this.setCertificate( certificate );
        this.setEventReason( eventReason );
    }

    /**
     * Returns a certificate type identifier.
     * <p>
     * This method may return {@code null} if a certificate type identifier was not
     * set.
     * 
     * @return a certificate type identifier.
     */
    EntrustCertInfoId getCertTypeId()
    {   
    	return this.certTypeId;
    }

    /**
     * Sets a certificate type identifier.
     * 
     * @param certTypeId A certificate type identifier.
     *
     * @throws IllegalArgumentException if the supplied certTypeId is null.
     */
    void setCertTypeId( EntrustCertInfoId certTypeId )
    {   
    	if ( certTypeId == null ) {
			throw new IllegalArgumentException("A certificate type identifier is required, but null was found");
		}
        this.certTypeId = certTypeId;
    }

    /**
     * Gets the entrust certificate definition id.
     * <p>
     * This method may return {@code null} if a certificate defition identifier was not
     * set.
     * @return a certificate defition identifier.
     */
    public EntrustCertInfoId getCertDefnId()
    {   return this.certDefnId;
    }

    /**
     * Sets an Entrust CertDefn Id
     * @param certDefnId
     * @throws IllegalArgumentException if the supplied certDefnId is null.
     */
    void setCertDefnId( EntrustCertInfoId certDefnId )
    {   if( certDefnId == null )
        {   throw new IllegalArgumentException( "The certificate definition identifier is required, but null was found" );
        }
        this.certDefnId = certDefnId;
    }


    /**
     * Returns the public key.
     * <p>
     * This method may return {@code null} if a public key was not
     * set or generated.
     * 
     * @return the public key.
     */
    public PublicKey getPublicKey()
    {   return this.publicKey;
    }

    /**
     * Sets the public key value for key management.
     */

    void setPublicKey( PublicKey publicKey )
    {   this.publicKey = publicKey;
    }

    PrivateKey getPrivateKey()
    {   return this.privateKey;
    }

    POPOSigningKey getPOPOSigningKey()
    {   return this.popoSigningKey;
    }
    
    void setPOPOSigningKey(POPOSigningKey popoSigningKey)
    {   this.popoSigningKey = popoSigningKey;
    }

    /**
     * Gets any extensions provided for key management.
     * 
     * @return any extensions for key management, or {@code null}
     * 
     */
    public X509Extensions getX509Extensions()
    {   return this.x509Extensions;
    }


    /**
     * Sets the optional X.509 V3 extensions for key management.
     * @param x509Extensions The X.509 extensions, or null.
     */
    public void setX509Extensions(X509Extensions x509Extensions)
    {   this.x509Extensions = x509Extensions;
    }
    
    /**
     * Gets the old certificate to use for 'Update' requests.
     * 
     * @return the old certificate associated with this request.
     */
    X509Certificate getCertificate()
    {   return this.certificate;
    }

    /**
     * Sets the old certificate to use for 'Update' requests.
     * 
     * @param certificate An X.509 Certificate.
     */
    void setCertificate( X509Certificate certificate )
    {   this.certificate = certificate;
    }

    EntrustEventReason getEventReason()
    {   return this.eventReason;
    }

    void setEventReason( EntrustEventReason reason )
    {   this.eventReason = reason;
    }

    /** 
     * Retrieves the archive options.
     * 
     * @return the archive options associated with this request.
     */
    PKIArchiveOptions getPKIArchiveOptions() 
    {
        return this.archiveOptions;
    }

    /**
     * Retrieves the validity requested for the certificate, or null.
     */
    OptionalValidity getOptionalValidity()
    {
        return this.optionalValidity;
    }
    
    /**
     * Creates the keys suitable for the certificate definition, along with the
     * key usage extension and the archive options.
     * The settings for the keys to be generated (such as key length) are obtained
     * from the policy settings.
     * 
     * @param keyGenerationUtil key generation utility; if none is supplied, key generation will be performed using the default key pair generation
     * @param clientSettings the client settings
     * @param certTypeSettings the certificate type settings for the requested certtype; may be null
     * @param recipientCertificate certificate whose public key protects a client generated private key that requires backup
     * @param cryptoParams the crypto parameter object that may or may not contain an algorithm parameter spec for the algorithm of this key pair; may be null
     * 
     * @throws EntrustPKIXCMPException if any argument specifies an invalid value or a key could not be generated
     */
    void generateKeys( KeyGenerationUtil keyGenerationUtil,
                       ClientSettings clientSettings,
    		           EntrustCertTypeSettings certTypeSettings,
    		           X509Certificate recipientCertificate,
    		           Map cryptoParams ) throws EntrustPKIXCMPException {
        EntrustCertDefnSettings certDefnSettings = null;
        // Get the cert defn (role) capability settings
        if (certTypeSettings != null) {
            certDefnSettings = certTypeSettings.getCertdefn(this.certDefnId);
        }
        
        String algorithm = null;
        int keyLength = 0;
        String keyUsage = null;
        boolean canEscrowKeys = false;

        // There are three cases. With definition settings and client-side generation, the key type
        // comes from the definition or from the client settings. With definition settings and no
        // client-side generation, no algorithm is chosen, so no keys are generated, but the backup
        // flag still comes from the definition. Without definition settings, the definition name
        // decides.
        if (certDefnSettings != null) {
            canEscrowKeys = certDefnSettings.isKeyBackup();
            if (certDefnSettings.isKeyClientGen()) {

                keyUsage = certDefnSettings.getKeyUsage();
                String entrustCertDefnKeyType = certDefnSettings.getKeyType();

                // The fallback depends only on whether the key usage is "verification"; every
                // other usage takes the encryption key type.
                if (entrustCertDefnKeyType == null) {
                    // no key type in the certificate definition
                    if (keyUsage.equalsIgnoreCase("verification")) {
                        // if the key is for signature, use the signing key type
                        entrustCertDefnKeyType = clientSettings.getSigningKeyType();
                    } else {
                        // otherwise, use the encryption key type
                        entrustCertDefnKeyType = clientSettings.getEncryptionKeyType();
                    }
                }

                try {
                    algorithm = KeyPairUtil.getAlgorithm(entrustCertDefnKeyType);
                    keyLength = KeyPairUtil.getKeyLength(entrustCertDefnKeyType);

                } catch (Exception ex) {
                    if (certDefnSettings.getKeyType() != null) {
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate-definition policy certificate", ex);
                    } else if (keyUsage.equalsIgnoreCase("verification")) {
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", ex);
                    } else {
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the main policy certificate", ex);
                    }
                }
            }
        } else {
            // When no cert defn is supplied the key type is determined as follows: for encryption,
            // the key type is taken from the entrustEncKeyType field of the role policy
            
            if ("Encryption".equalsIgnoreCase(this.certDefnId.getName())) {
            
                canEscrowKeys = clientSettings.getKeyBackupAllowed();
                
                // When key backup is allowed for an "Encryption" definition, no algorithm is set,
                // so no key is generated here and the archive options only record the flag.
                if (canEscrowKeys == false) {
                    
                    // provider algorithm specification, from 'entrustEncKeyType' in the role policy certificate
    
                    String entrustEncKeyType = clientSettings.getEncryptionKeyType();   
                
                    try {
                        algorithm = KeyPairUtil.getAlgorithm(entrustEncKeyType);
                        keyLength = KeyPairUtil.getKeyLength(entrustEncKeyType);
                    
                    } catch (Exception ex) {
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the role policy certificate", ex);
                    }
                }
            } else {
                // For all other definitions, look at the signing key type field in the 
                // role policy certificate.
                
                String entrustSignKeyType = clientSettings.getSigningKeyType();
                
                try {
                    algorithm = KeyPairUtil.getAlgorithm(entrustSignKeyType);
                    keyLength = KeyPairUtil.getKeyLength(entrustSignKeyType);
                    
                } catch (Exception ex) {
                    throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", ex);
                }
            }
        }

        // When no algorithm was resolved, publicKey and privateKey keep whatever they held before
        // this call.
        if (null != algorithm) {
            
            /*
             * Retrieve the algorithm parameter specs, if any were supplied.
             */
            
            AlgorithmParameterSpec params = null;  
            // The lookup key is the algorithm name returned by KeyPairUtil.getAlgorithm, matched
            // exactly by Map.get.
            if (null != cryptoParams) {
                params = (AlgorithmParameterSpec)cryptoParams.get(algorithm);
            }
            
            /*
             * If an algorithm parameter spec was not supplied and the algorithm
             * used is ECDSA and an old certificate is set, use the parameters
             * the old certificate specifies, so that the new key employs the same
             * curve as the old one.
             */
            
            if ( null == params && algorithm.equalsIgnoreCase( "ECDSA" ) && 
                  null != this.certificate ) {
                
                PublicKey publicKey = this.certificate.getPublicKey();
                // An old key of any other type leaves params null, and generation goes ahead
                // without explicit parameters.
                if (publicKey instanceof ECDSAPublicKey) {
                    try {
                        params = ((ECDSAPublicKey)publicKey).getECParameters();
                    } catch (Exception ignoreMe) {
                        //nothing to do here, params is already null, so just leave it that way
                    }
                }
            }

            KeyPair keyPair = null;
            try {
                // keyUsage is passed only to the supplied utility; it is null whenever there are
                // no definition settings.
                if (keyGenerationUtil != null) {
                    keyPair = keyGenerationUtil.generateKeyPair(new KeyGenerationParams(KeyPairUtil.getKeyType(algorithm, keyLength, params), keyUsage));
                } else {
                    keyPair = KeyPairUtil.generateKeyPair(algorithm, keyLength, params);
                }
            } catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to generate user's key-pair (key-usage = '" + keyUsage + "')", ex);
            }
            // keyPair is non-null here, because every generation failure has already been thrown.
            this.publicKey = keyPair.getPublic();
            this.privateKey = keyPair.getPrivate();
        }

        /*
         * Add a key usage extension when the certificate definition has no
         * key usage policy.
         */
        this.x509Extensions = new X509Extensions();
        // The fresh extensions object assigned above discards anything set through
        // setX509Extensions. A key usage extension is added only when definition settings exist
        // and have no key usage policy attribute.
        if (certDefnSettings != null && certDefnSettings.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy) == null) {
            // Note: 'keyUsage' must always be non-null for this to be sensible
            String ku = certDefnSettings.getKeyUsage();

            try {
                // Exactly one of three fixed values is used. Any key usage other than "encryption"
                // or "verification" takes the third.
                if (ku.equalsIgnoreCase("encryption")) {
                    this.x509Extensions.addExtension(new KeyUsage(KeyUsage.keyEncipherment));
                } else if (ku.equalsIgnoreCase("verification")) {
                    this.x509Extensions.addExtension(new KeyUsage(KeyUsage.digitalSignature));
                } else {
                    this.x509Extensions.addExtension(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                }
            } catch (X509ExtensionException ex) {
                // Building a KeyUsage from a fixed value is not expected to fail, so a failure is
                // reported as unchecked.
                throw new RuntimeException("Logic error:" + ex.toString());
            }
        }

        /*
         * If key backup is requested, create the archive options with the 
         * EncryptedValue of the private key.  Otherwise, just set the 
         * boolean value according to the 'canEscrowKeys' predicate.
         */
        if (canEscrowKeys && (null != this.privateKey)) {

            /*
             * Private keys generated on tokens cannot be extracted for backup.
             */
            
            try
            {   com.solrator.toolkit.security.provider.EntrustPrivateKey p7pk = (com.solrator.toolkit.security.provider.EntrustPrivateKey)this.privateKey;
                // Only Entrust provider keys can be checked for the token type; any other key
                // falls through the ClassCastException handler.
                if (p7pk.getType().equals("TokenPrivateKey"))
                {   
                    String msg = "A client generated private key that requires backup was found; " +
                                 "this case is not supported for keys that were generated on tokens " +
                                 "since private key material can never be extracted from a token";
                    throw new EntrustPKIXCMPException(msg);
                }
            }
            catch( ClassCastException cce )
            {   
                // Not an Entrust private key; nothing to check
            }

            // Algorithm to use for key backup encryption: aes256-CBC
            AlgorithmID algorithmID = (AlgorithmID)AlgorithmID.CipherAlgs.id_aes256_CBC.clone();
            // 16 bytes is the AES block size needed for CBC. The algorithm id above is a clone, so
            // setting its parameters leaves the shared constant unchanged.
            byte[] IV = new byte[16];

            // Fill the IV with random bytes
            Entrust.getDefaultSecureRandomInstance().nextBytes(IV);
            // The IV goes into the algorithm parameters; encryptPrivateKey reads it back through
            // getAlgorithmParameterSpec, and the EncryptedValue carries it to the recipient.
            algorithmID.setParameters(new IvParameterSpec(IV).toASN1Object());

            EncryptedValue encValue ;
            try {
                // recipientCertificate must be non-null whenever a generated private key is backed
                // up.
                encValue = encryptPrivateKey(this.privateKey.getEncoded(), algorithmID, recipientCertificate.getPublicKey());
            } catch (EntrustPKIXCMPException ex) {
                throw new EntrustPKIXCMPException("Unable to encrypt the client generated private key that requires backup", ex);
            }
            // The backup case stores the encrypted key. Every other case, including backup allowed
            // but no key generated here, records only the escrow flag.
            this.archiveOptions = new PKIArchiveOptions(PKIArchiveOptions.encryptedPrivKey, encValue);
        } else {
            // The remaining case is no encrypted private key
            this.archiveOptions = new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.valueOf(canEscrowKeys));
        }
    }
    

    /**
     * Encrypts the given data with a newly generated symmetric key and wraps
     * that key with the given public key.
     *
     * @param derEncodedKey DER created by Key.getEncoded()
     * @param algorithmID the symmetric algorithm used to encrypt the data.
     * @param key the public key that will perform the key wrap.
     *
     * @return an ASN.1 EncryptedValue holding the encrypted data, the algorithm and the wrapped key.
     *
     * @throws EntrustPKIXCMPException if the EncryptedValue cannot be created
     */
    private EncryptedValue encryptPrivateKey(final byte[] derEncodedKey, final AlgorithmID algorithmID, final Key key) throws EntrustPKIXCMPException 
    {
        try {
            
            /*
             * Generate a session key to use for symmetric encryption, as defined
             * by the 'algorithmID'.
             */

            KeyGenerator symKeyGenerator = null;  
            try {
                symKeyGenerator = algorithmID.getKeyGeneratorInstance();
            } catch (NoSuchAlgorithmException ex) {
                throw new EntrustPKIXCMPException("Unable to generate symmetric encryption key", ex);
            }

            // A fresh session key is generated on every call and used for this one value only.
            Key symKey = symKeyGenerator.generateKey();

            /* 
             * Symmetrically encrypt the data
             */
            byte[] encValue = null;
            try {
                Cipher cipher = algorithmID.getCipherInstance();
                // The parameter spec carries the IV set by generateKeys, so the data is encrypted
                // under that IV.
                cipher.init(Cipher.ENCRYPT_MODE, symKey, algorithmID.getAlgorithmParameterSpec());
                encValue = cipher.doFinal(derEncodedKey);
                cipher = null;
            } catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to create 'encValue'", ex);
            }
               
            /*
             * Wrap the session key with the public key, preferring the Entrust provider
             */
            
            byte[] encSymmKey = null;
            try {
                Cipher cipher = null;
                try {
                    // Prefers the "Entrust" provider and falls back to any provider for the public
                    // key's algorithm when that lookup fails.
                    cipher = Cipher.getInstance(key.getAlgorithm(), "Entrust");
                } catch (GeneralSecurityException ignore) {
                    cipher = Cipher.getInstance(key.getAlgorithm());
                }
                cipher.init( javax.crypto.Cipher.ENCRYPT_MODE , key );
                // The raw encoded session key bytes are what gets wrapped.
                encSymmKey = cipher.doFinal( symKey.getEncoded() );
            } catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to create 'encSymmKey'", ex);
            }

            /*
             * Create an EncryptedValue
             */
            
            EncryptedValue encryptedValue;
            encryptedValue = new EncryptedValue(encValue);
            encryptedValue.setSymmAlg(algorithmID);
            encryptedValue.setEncSymmKey(encSymmKey);

            return encryptedValue;
        
        } catch (EntrustPKIXCMPException ex) {
            // Every inner failure is wrapped once more here, and generateKeys wraps it again, so
            // callers see nested causes.
            throw new EntrustPKIXCMPException("Unable to create EncryptedValue", ex);
        }
    }
}
