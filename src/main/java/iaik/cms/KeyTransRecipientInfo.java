package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class implements the KeyTransRecipientInfo object of the CMS API.
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /**
   * The recipient identifier.
   */
  KeyIdentifier recipientIdentifier;

  // needed for key-encryption process
  PublicKey recipientPublicKey;

  /**
   * The encrypted key.
   */
  byte[] encryptedKey;

 /**
   * Create an empty <code>KeyTransRecipientInfo</code>.
   */
  public KeyTransRecipientInfo() {
    // Version 0 matches an IssuerAndSerialNumber identifier. Constructors raise it to 2 when a
    // SubjectKeyID (type 1) is used.
    this.version_ = 0;
  }

  /**
   * Create a KeyTransRecipientInfo object. If the according recipient
   * public key is known before encryption (before re-encryption),
   * use the constructor with the parameter
   * <code>PublicKey recipientPublicKey</code>.
   *
   * @param recipientIdentifier a recipient identifier
   * @param keyEncryptionAlgorithm encryption algorithm used for
   *          key-encrypting the content-encryption key
   * @param encryptedKey the key-encrypted content-encryption key
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
                               AlgorithmID keyEncryptionAlgorithm,
                               byte[] encryptedKey) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    // SubjectKeyIdentifier requires version 2
    if (recipientIdentifier.getKeyIdType() == 1) {
      version_ = 2;
    }

    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Create a KeyTransRecipientInfo object with public key of recipient.
   * The public key is used for encrypting the content-encryption key.
   *
   * @param recipientIdentifier a recipient identifier
   * @param keyEncryptionAlgorithm encryption algorithm used for
   *          key-encrypting the content-encryption key
   * @param recipientPublicKey the public key of the recipient
   *          for which this RecipientInfo is ment
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier,
                               AlgorithmID keyEncryptionAlgorithm,
                               PublicKey recipientPublicKey) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    // Only types 0 and 1 are allowed when the key is to be encrypted later.
    int type = recipientIdentifier.getKeyIdType();
    if (type == 1) {
      version_ = 2;
    } else if (type != 0) {
      throw new IllegalArgumentException("Invalid recipientIdentifier! " +
                              "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.recipientPublicKey = recipientPublicKey;
  }

  /**
   * Creates a KeyTransRecipientInfo with an add-in recipient certificate.
   * An IssuerAndSerialNumber is used as recipient identifier.
   *
   * @param recipient  the recipient certificate
   * @param keyEncryptionAlgorithm the used key transport algorithm
   */
  public KeyTransRecipientInfo(X509Certificate recipient,
                               AlgorithmID keyEncryptionAlgorithm) {
    this();
    // Type 0 builds an IssuerAndSerialNumber. The X509ExtensionException declared for the
    // SubjectKeyIdentifier case is caught and dropped here.
    try{
      initialize(recipient, 0, keyEncryptionAlgorithm);
    } catch (X509ExtensionException ex) {
    }
  }
  
  /**
   * Creates a KeyTransRecipientInfo with an add-in recipient certificate.
   * The preferred recipient identifier depends on the providen recipient identification type. 
   * 
   *
   * @param recipient  the recipient certificate
   * @param recipientIdentifierType     The recipient identifier type. Supported values: IssuerAndSerialNumber (0), SubjectKeyIdentifier (1)
   * @param keyEncryptionAlgorithm   the used key transport algorithm
   * @exception X509ExtensionException On SubjectKeyIdentifier indentifier type: If the providen certificate does not support/contain a SubjectKeyIdentifier extension
   */
  public KeyTransRecipientInfo(X509Certificate recipient,
                               int recipientIdentifierType,
                               AlgorithmID keyEncryptionAlgorithm) throws X509ExtensionException{
    // Unlike the other constructors, this one does not chain to this(). version_ is set to 2 only
    // for type 1.
    initialize(recipient, recipientIdentifierType, keyEncryptionAlgorithm);
  }

  /**
   * Initialize the KeyTransRecipientInfo with the given values.
   *
   * @param recipient  the recipient certificate
   * @param recipientIdentifierType  decides which kind of recipient identifer should be used. Allowed values: IssuerAndSerialNumber (0), SubjectKeyIdentifier (1).
   * @param keyEncryptionAlgorithm   the used key transport algorithm
   * @throws X509ExtensionException On SubjectKeyIdentifier identifier 
   */
  private void initialize(X509Certificate recipient, int recipientIdentifierType, AlgorithmID keyEncryptionAlgorithm) throws X509ExtensionException{
    this.recipientPublicKey = recipient.getPublicKey();
    this.recipientIdentifier = createRecipientIdentifier(recipient, recipientIdentifierType);
    // SubjectKeyIdentifier requires version 2
    if (recipientIdentifierType == 1) {
      version_ = 2;
    }
    
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }
  
  /**
   * Creates the recipient identifier. 
   * @param recipient                   The recipient certificate
   * @param recipientIdentifierType     The recipient identifier type. Supported values: IssuerAndSerialNumber (0), SubjectKeyIdentifier (1)
   *
   * @exception X509ExtensionException   If the providen certificate does not support/contain a SubjectKeyIdentifier extension
   */
  private static CertificateIdentifier createRecipientIdentifier(X509Certificate recipient, int recipientIdentifierType) throws X509ExtensionException {
    CertificateIdentifier recipientIdentifier;
    // Type 0 gives IssuerAndSerialNumber and type 1 gives SubjectKeyID. RecipientKeyIdentifier (2)
    // is not accepted for key transport.
    if (recipientIdentifierType == 0) {
      recipientIdentifier = new IssuerAndSerialNumber(recipient);
    } else if (recipientIdentifierType == 1) {
      recipientIdentifier = new SubjectKeyID(recipient);  
    } else {
      throw new IllegalArgumentException("Cannot create KeyTransRecipientInfo: illegal recipient identifier type: " + recipientIdentifierType);
    }
    return recipientIdentifier;
  }
  
  /**
   * Create a KeyTransRecipientInfo object from the given ASN.1 structure.
   *
   * @param asn1Object an ASN.1 object with a valid KeyTransRecipientInfo structure
   * @exception CodingException if the ASN.1 structure could not be decoded
   */
  public KeyTransRecipientInfo(ASN1Object asn1Object) throws CodingException {
    // This does not chain to this(), so the version comes only from the encoding.
    decode(asn1Object);
  }

  /**
   * Decode an ASN.1 sequence into a KeyTransRecipientInfo object.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    int pos = 0;
    // The expected order is version, recipient identifier, key-encryption algorithm, then the
    // encrypted key OCTET STRING. The version is not checked against the identifier type.
    version_ = ((BigInteger)asn1Object.getComponentAt(pos++).getValue()).intValue();
    recipientIdentifier = new SignerRecipientIdentifier(asn1Object.getComponentAt(pos++)).
                                                          getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1Object.getComponentAt(pos++));
    encryptedKey = (byte[])asn1Object.getComponentAt(pos++).getValue();
  }

  /**
   * Encode this KeyTransRecipientInfo object into an ASN.1 sequence.
   *
   * @return an ASN.1 sequence related to this object
   */
  public ASN1Object toASN1Object() {
    // An encrypted key must exist, either from a constructor, from decode or from encryptKey,
    // before this can be encoded.
    if (this.recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of " +
                                     "this KeyTransRecipientInfo not set!");
    }
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of " +
                                     "this KeyTransRecipientInfo not set!");
    }
    if (this.encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of " +
                                     "this KeyTransRecipientInfo not set!");
    }
    SEQUENCE keyTransRecipientInfoASN1 = new SEQUENCE();

    keyTransRecipientInfoASN1.addComponent(new INTEGER(version_));
    keyTransRecipientInfoASN1.addComponent((new SignerRecipientIdentifier((CertificateIdentifier)recipientIdentifier)).toASN1Object());
    keyTransRecipientInfoASN1.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    keyTransRecipientInfoASN1.addComponent(new OCTET_STRING(encryptedKey));

    return keyTransRecipientInfoASN1;
  }

  /**
   * Decrypt the encrypted symmetric content encryption key contained in this object.
   *
   * @param key the decryption key (a <code>PrivateKey</code>)
   *
   * @return the decrypted symmetric content encryption key
   */
  @Override
  public SecretKey decryptKey(Key key)
    throws CMSException, InvalidKeyException
  {
    // A null identifier skips the recipient check.
    return decryptKey(key, null);
  }
  
  /**
   * Decrypt the encrypted symmetric content encryption key contained in this object.
   *
   * @param key the decryption key (a <code>PrivateKey</code>)
   * @param recipientIdentifier the recipient identifier to check against; can be <code>null</code>
   *
   * @return the decrypted symmetric content encryption key
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier)
    throws CMSException, InvalidKeyException
  {
    // The recipient check runs before the key-type check. A foreign identifier therefore gives
    // CMSException even when the key is not private.
    if (recipientIdentifier!= null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException(
          "KeyTransRecipientInfo does not belong to given recipient.");
      }
    }

    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException(
          "Need a private key for decrypting the content encryption key!");
    }
    // Every provider failure becomes a CMSException that carries only the message, not the cause.
    try {
      return securityProvider_.decryptKey(encryptedKey, keyEncryptionAlgorithm_,
                                          (PrivateKey) key);
    } catch (Exception ex) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " +
                             ex.getMessage());
    }
  }

  /**
   * Encrypt the given symmetric content-encryption key using the included key-encryption algorithm
   * identifier and the included public key.
   *
   * @param secretKey the symmetric content-encryption key to encrypt
   *
   * @exception CMSException if some data is missing for encryption
   */
   @Override
   public void encryptKey(SecretKey secretKey) throws CMSException {
    // An encrypted key that is already present is kept and secretKey is ignored. Instances built
    // with an encrypted key, decoded ones and clones of encrypted ones are never re-encrypted.
    if (encryptedKey != null) {
      return;
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. " +
                                     "Key-encryption algorithm not set!");
    }
    if (recipientPublicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. " +
                                     "Public key of the recipient not set!");
    }

    if (secretKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    try {
      encryptedKey = securityProvider_.encryptKey(secretKey,
                                                  keyEncryptionAlgorithm_,
                                                  recipientPublicKey);
    } catch (Exception ex) {
      throw new CMSException(
        "Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Get the recipient identifier.
   *
   * @return the recipient identifier
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {
    return new KeyIdentifier[] { recipientIdentifier };
  }

  /**
   * Answer whether this RecipientInfo object
   * corresponds to the given recipient.
   *
   * @return <code>true</code> if the given
   *          recipient corresponds with this RecipientInfo;
   *          otherwise <code>false</code>
   */
  @Override
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
     return this.recipientIdentifier.equals(recipientIdentifier);
  }

  /**
   * Answer whether this RecipientInfo belongs to the recipient of the
   * given certificate. This method is used by CMS engines to associate
   * the RecipientInfo objects with their recipients. 
   *
   * @param certificate an X.509 certificate
   *
   * @return the recipient identifer of the given certificate which release to this RecipientInfo;
   *         otherwise <code>null</code>
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) {
    try{
      // The certificate's identifier is built with the same type as the stored one. Only a missing
      // extension maps to null.
      CertificateIdentifier recIdentifier = createRecipientIdentifier(certificate, this.recipientIdentifier.getKeyIdType());
      if (this.isRecipientInfoFor(recIdentifier) == false) {
        return null;
      }
      return recIdentifier;
    } catch (X509ExtensionException ex) {
      return null;
    }
  }

  /**
   * Get the encrypted symmetric content encryption key.
   *
   * @return the encrypted content encryption key
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Get the encrypted symmetric content-encryption key
   * of the given recipient.
   *
   * @param recipientIdentifier the recipient identifier; can be <code>null</code>
   *
   * @return the encrypted key
   *
   * @exception CMSException if the given recipient does not belong
   *              to this RecipientInfo
   */
  @Override
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier)
    throws CMSException
  {
    // With a null identifier the key is returned without any check.
    if (recipientIdentifier != null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException(
             "KeyTransRecipientInfo does not belong to given recipient.");
      }
    }

    return encryptedKey;
  }

  /**
   * Get a string representation of this KeyTransRecipientInfo object.
   */  
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("version: " + version_ + "\n");
    s.append("recipientIdentifier: " + recipientIdentifier + "\n");
    s.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    s.append("encryptedKey: " + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return s.toString();
  }

  /**
   * Create a clone of this RecipientInfo object.
   *
   * @return A clone of this RecipientInfo object
   */
  @Override
  public RecipientInfo makeClone() {
    // encryptedKey is copied into a new array. The algorithm ID, public key, identifier and
    // provider are the same objects as in this instance.
    KeyTransRecipientInfo retVal = new KeyTransRecipientInfo();
    if (this.encryptedKey != null) {
      retVal.encryptedKey = new byte[this.encryptedKey.length];
      System.arraycopy(this.encryptedKey, 0, retVal.encryptedKey, 0,
                       this.encryptedKey.length);
    }
    retVal.keyEncryptionAlgorithm_ = this.keyEncryptionAlgorithm_;
    retVal.recipientPublicKey = this.recipientPublicKey;
    retVal.recipientIdentifier = this.recipientIdentifier;
    retVal.securityProvider_ = this.securityProvider_;
    retVal.version_ = this.version_;
    return retVal;
  }

}
