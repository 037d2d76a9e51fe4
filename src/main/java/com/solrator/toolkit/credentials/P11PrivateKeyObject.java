package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

/**
 * A PKCS#11 private key object.
 */
public final class P11PrivateKeyObject extends P11StorageObject {
    private byte[] ckaId;
    private String capiKeyContainerName; 
    private Boolean ckaSensitive;
    private Boolean ckaDecrypt;
    private Boolean ckaSign;
    private Boolean ckaExtractable;
    private EntrustCertInfoId certDefnId; 
    private EncryptedValue encryptedPrivateKey;

    /**
     * Never null, because the constructor rejects a missing container name.
     */
    public String getCAPIKeyContainerName () {
        return capiKeyContainerName;
    }

    /**
     * Returns the encrypted private key, which may be null.
     */ 
    public EncryptedValue getEncryptedPrivateKey () {
        return encryptedPrivateKey;
    }

    /**
     * Returns the certificate definition identifier.
     */ 
    public EntrustCertInfoId getCertDefnId () {
        // Never null, because the constructor rejects a missing identifier.
        return certDefnId;
    }

    /**
     * Returns the CKA_EXTRACTABLE of this private key.
     */ 
    public Boolean getCkaExtractable() {
        return this.ckaExtractable;
    }

    /**
     * Returns the CKA_SIGN of this private key.
     */ 
    public Boolean getCkaSign() {
        return this.ckaSign;
    }

   /**
     * Returns the CKA_DECRYPT of this private key.
     */ 
    public Boolean getCkaDecrypt() {
        return this.ckaDecrypt;
    }

  /**
     * Returns the CKA_SENSITIVE of this private key.
     */ 
    public Boolean getCkaSensitive() {
        return this.ckaSensitive;
    }

    /**
     * Returns the CKA_ID of this private key.
     */ 
    public byte[] getCkaId() {
        return this.ckaId;
    }

    /**
     * Private keys are always token and private objects. Only the certificate definition
     * identifier and the CAPI key container name are required. The other attributes, including the
     * encrypted private key, may be null.
     */
    P11PrivateKeyObject(java.lang.String ckaLabel, byte[] ckaId, Boolean ckaSensitive, Boolean ckaDecrypt,
                        Boolean ckaSign, Boolean ckaExtractable, EntrustCertInfoId certDefnId,
                        EncryptedValue encryptedPrivateKey, String capiKeyContainerName) {
        super(P11StorageObject.PRIVATE_KEY_CLASS, Boolean.TRUE, Boolean.TRUE, ckaLabel);

        if (certDefnId == null) {
            throw new IllegalArgumentException("The certificate definition identifier is required");
        }

        if (capiKeyContainerName == null) {
            throw new IllegalArgumentException("The CAPI ckey container name is required");
        }

        // Arrays are stored by reference, so later changes made by the caller show through
        // getCkaId.
        this.ckaId = ckaId;
        this.ckaSensitive = ckaSensitive;
        this.ckaDecrypt = ckaDecrypt;
        this.ckaSign = ckaSign;
        this.ckaExtractable = ckaExtractable;
        this.certDefnId = certDefnId;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.capiKeyContainerName = capiKeyContainerName;
    }
}
