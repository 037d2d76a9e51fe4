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
 * KeyTransRecipientInfo::= SEQUENCE { version -- always set to 0 or 2 CMSVersion, rid RecipientIdentifier,
 * -- only the values of issuerAndSerialNumber or -- subjectKeyIdentifier from RecipientIdentifier -- will be
 * encoded! keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier, encryptedKey EncryptedKey }
 * 
 * @see iaik.asn1.structures.AlgorithmID
 * @see iaik.asn1.SEQUENCE
 * @invariants (version_ == 0 || version_ == 2) (recipientIdentifier != null)
 * (keyEncryptionAlgorithm_ != null)
 */

public class KeyTransRecipientInfo extends RecipientInfo {

  /**
   * The recipient's key identifier
   */
  KeyIdentifier recipientIdentifier;

  /**
   * The recipients public key (used for encryption).
   */
  PublicKey publicKey;

  /**
   * The encrypted content-encryption key.
   */
  byte[] encryptedKey;

  /**
   * Default constructor. This constructor sets version_ to 0.
   */
  public KeyTransRecipientInfo() {
    super();
    // Version 0 goes with an issuer-and-serial-number identifier; constructors raise it to 2 for a
    // subject key identifier.
    version_ = 0;
  }

  /**
   * Constructor that sets all fields.
   * 
   * @param recipientIdentifier the recipients identifier.
   * @param keyEncryptionAlgorithm the key encryption algorithm_.
   * @param encryptedKey the encrypted key.
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier, AlgorithmID keyEncryptionAlgorithm,
      byte[] encryptedKey) {
    this();
    // A null identifier fails on the next line with a NullPointerException.
    this.recipientIdentifier = recipientIdentifier;
    // key id type 1: subject key identifier
    if (recipientIdentifier.getKeyIdType() == 1) {
      // Type 1 (subject key identifier) requires version 2; any other type is accepted here and
      // keeps version 0, unlike the public-key constructor, which rejects it.
      this.version_ = 2;
    }
    // The algorithm ID is stored without cloning, so it is shared with the caller.
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    // The array is kept by reference, not copied.
    this.encryptedKey = encryptedKey;
  }

  /**
   * Constructor that initializes the KeyTransRecipientInfo from RecipientIdentifier and recipients public key.
   * 
   * @param recipientIdentifier the recipients identifier.
   * @param keyEncryptionAlgorithm the key encryption algorithm_.
   * @param pubKey The recipients public key (used to encrypt a secret session key).
   */
  public KeyTransRecipientInfo(CertificateIdentifier recipientIdentifier, AlgorithmID keyEncryptionAlgorithm,
      PublicKey pubKey) {
    this();
    this.recipientIdentifier = recipientIdentifier;
    // Type 0 keeps version 0, type 1 sets version 2, and anything else is rejected before the
    // algorithm and key are stored.
    int keyIdType = recipientIdentifier.getKeyIdType();
    // key id type 1: subject key identifier, 0: issuer and serial number
    if (keyIdType == 1) {
      this.version_ = 2;
    }
    else if (keyIdType != 0) {
      throw new IllegalArgumentException(
          "Invalid recipientIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    this.publicKey = pubKey;
  }

  /**
   * Constructor that initializes the KeyTransRecipientInfo from a certificate. Sets version to 0.
   * 
   * @param cert a X.509 certificate from the recipient (we only need the recipients public key and issuer and serial
   *          number).
   * @param keyEncryptionAlgorithm the key encryption algorithm_.
   */
  public KeyTransRecipientInfo(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm) {
    // The version stays 0 from this(), matching the issuer-and-serial-number identifier chosen
    // below.
    this();
    try {
      // recipient identifier type 0: issuer and serial number
      initFromCertificate(cert, 0, keyEncryptionAlgorithm);
    }
    catch (X509ExtensionException ex) {
      // should never happen since this constructor always
      // identifies by IssuerAndSerialNumber
    }
  }

  /**
   * Constructor that initializes the KeyTransRecipientInfo from a certificate.
   * 
   * @param cert a X.509 certificate from the recipient (we only need the recipients public key, issuer and serial
   *          number or subject key identifier).
   * @param recipIdType the recipient identifier type (0: issuer and serial number, 1: subject key identifier).
   * @param keyEncryptionAlgorithm the key encryption algorithm_.
   * @exception X509ExtensionException if the subject key identifier cannot be obtained from the given certificate.
   */
  public KeyTransRecipientInfo(X509Certificate cert, int recipIdType, AlgorithmID keyEncryptionAlgorithm)
      throws X509ExtensionException {
    // The type must be 0 or 1; any other value throws IllegalArgumentException from
    // createIdentifier, and type 1 throws X509ExtensionException when the subject key identifier
    // cannot be obtained.
    initFromCertificate(cert, recipIdType, keyEncryptionAlgorithm);
    if (recipIdType == 1) {
      this.version_ = 2;
    }
  }

  /**
   * The public key is taken first; if building the identifier fails, the key is set but the
   * identifier and algorithm are not.
   */
  private void initFromCertificate(X509Certificate cert, int recipIdType, AlgorithmID keyEncryptionAlgorithm)
      throws X509ExtensionException {
    this.publicKey = cert.getPublicKey();
    this.recipientIdentifier = createIdentifier(cert, recipIdType);
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }

  /**
   * Shared by construction and by certificate matching, so a certificate is turned into the same
   * kind of identifier as the one stored.
   */
  private static CertificateIdentifier createIdentifier(X509Certificate cert, int recipIdType)
      throws X509ExtensionException {
    if (recipIdType == 0) {
      return new IssuerAndSerialNumber(cert);
    }
    else if (recipIdType == 1) {
      return new SubjectKeyID(cert);
    }
    else {
      throw new IllegalArgumentException("Cannot create KeyTransRecipientInfo: "
          + "illegal recipient identifier type: " + recipIdType);
    }
  }

  /**
   * Constructor that tries to parse the given ASN1 object.
   * 
   * @param obj the ASN1 object holding a KeyTransRecipientInfo.
   * @exception CodingException if this object does not represent a valid KeyTransRecipientInfo.
   */
  public KeyTransRecipientInfo(iaik.asn1.ASN1Object obj) throws CodingException {
    // Decoding bypasses the default constructor; version_ comes from the encoding.
    decode(obj);
  }

  /**
   * Parse this object from the given ASN1 object.
   * 
   * @param obj the ASN1 object holding a KeyTransRecipientInfo.
   * @exception CodingException if this object does not represent a valid KeyTransRecipientInfo.
   */
  public void decode(iaik.asn1.ASN1Object obj) throws CodingException {
    // the object is expected to be a SEQUENCE consisting of 4 parts
    version_ = ((BigInteger)obj.getComponentAt(0).getValue()).intValue();
    // The RecipientIdentifier CHOICE is parsed by SignerRecipientIdentifier and unwrapped, so the
    // field holds a CertificateIdentifier.
    recipientIdentifier = (new SignerRecipientIdentifier(obj.getComponentAt(1))).getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    // The value of the fourth component must be a byte array, as an OCTET STRING yields.
    encryptedKey = (byte[])(obj.getComponentAt(3).getValue());
  }

  /**
   * Returns this object in its ASN1 object representation. recipientIdentifier, keyEncryptionAlgorithm_ and
   * encryptedKey must be set.
   * 
   * @return the ASN1 object holding this KeyTransRecipientInfo.
   * @exception NullPointerException - if recipientIdentifier, keyEncryptionAlgorithm_ or encryptedKey is not set.
   */
  public ASN1Object toASN1Object() {
    if (this.recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this KeyTransRecipientInfo not set!");
    }
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyTransRecipientInfo not set!");
    }
    if (this.encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }
    SEQUENCE obj = new SEQUENCE();
    obj.addComponent(new INTEGER(version_));
    // The cast holds because every constructor and decode store a CertificateIdentifier in this
    // field.
    obj.addComponent((new SignerRecipientIdentifier((CertificateIdentifier)this.recipientIdentifier)).toASN1Object());
    obj.addComponent(this.keyEncryptionAlgorithm_.toASN1Object());
    obj.addComponent(new OCTET_STRING(encryptedKey));
    return obj;
  }

  /**
   * This method decrypts the content encryption key with the given private key. If you already have the symmetric
   * content encryption key, it is not necessary to call this method. The decryption is done automatically within the
   * EnvelopedData-Object decryption.
   * 
   * @param privateKey the private key to decrypt the content encryption key.
   * @exception CMSException if there was an error decryting the key.
   * @exception InvalidKeyException if the key is invalid.
   */
  public SecretKey decryptKey(Key privateKey) throws CMSException, InvalidKeyException {
    return this.decryptKey(privateKey, null);
  }

  /**
   * This method decrypts the content encryption key with the given private key. If you already have the symmetric
   * content encryption key, it is not necessary to call this method. The decryption is done automatically within the
   * EnvelopedData-Object decryption.
   * 
   * @param privateKey the private key to decrypt the content encryption key.
   * @param recipientId the recipient's key identifier.
   * @exception CMSException if there was an error decryting the key.
   * @exception InvalidKeyException if the key is invalid.
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier recipientId) throws CMSException, InvalidKeyException {
    if (recipientId != null) {
      if (!this.isRecipientInfoFor(recipientId)) {
        throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
      }
    }
    // Key transport unwraps with the recipient's private key; a secret key is refused.
    if (!(privateKey instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    }
    try {
      // Any provider failure is reported as a CMSException with only its message.
      return this.securityProvider_.decryptKey(encryptedKey, keyEncryptionAlgorithm_, (PrivateKey)privateKey);
    }
    catch (Exception ex) {
      throw new CMSException("Ubable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }

  /**
   * This method encrypts the given content encryption key with the public key of the recipient. The encryption is
   * done automatically within the EnvelopedData-Object encryption.<br>
   * This method does not make any update after first invocation.
   * 
   * @param secretKey the symmetric content encryption key to be encrypted.
   * @exception CMSException if there was an error encrypting the key.
   */
  public void encryptKey(SecretKey secretKey) throws CMSException {
    // Once an encrypted key exists, whether from a constructor, decode or an earlier call, further
    // calls do nothing, even with another key.
    if (this.encryptedKey != null) {
      return;
    }
    // These checks run before encrypting, so a failed call leaves encryptedKey null and can be
    // retried.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm not set!");
    }
    if (publicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Public key of the recipient not set!");
    }
    if (secretKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    try {
      // The field is set only on success.
      this.encryptedKey = this.securityProvider_.encryptKey(secretKey, keyEncryptionAlgorithm_, publicKey);
    }
    catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * This method returns the recipient identifier.
   * 
   * @return the array containing the recipient identifiers.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A one-element array; the element is null if no identifier has been set.
    return new KeyIdentifier[] { this.recipientIdentifier };
  }

  /**
   * This method checks if this RecipientInfo is intended for the recipient specified by the given
   * <tt>KeyIdentifier</tt>.
   * 
   * @param id the <tt>KeyIdentifier</tt> of the recipient to check the <tt>RecipientInfo</tt> for.
   * @return <tt>true</tt> if this <tt>RecipientInfo</tt> is intended for the recipient specified by the given
   *         <tt>KeyIdentifier</tt>, <tt>false</tt> otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier id) {
    // Throws NullPointerException when recipientIdentifier is not set.
    return recipientIdentifier.equals(id);
  }

  /**
   * This method checks if this RecipientInfo is intended for the recipient specified by the given
   * <tt>X509Certificates</tt>.
   * 
   * @param cert the <tt>X509Certificate</tt> of the recipient to check the <tt>RecipientInfo</tt> for.
   * @return the <tt>CertificateIdentifier</tt> of the given recipient if this <tt>RecipientInfo</tt> is intended for
   *         the recipient specified by the given <tt>X509Certificate</tt>, <tt>null</tt> otherwise.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    try {
      // The certificate is turned into the same identifier type as the stored one: issuer and
      // serial number for type 0, subject key identifier for type 1. Any other stored type throws
      // IllegalArgumentException, which is not caught here.
      CertificateIdentifier certId = createIdentifier(cert, this.recipientIdentifier.getKeyIdType());
      if (!this.isRecipientInfoFor(certId)) {
        return null;
      }
      // The matching identifier is returned so the caller can pass it on as recipientId.
      return certId;
    }
    catch (X509ExtensionException ex) {
      // A certificate whose subject key identifier cannot be read counts as no match.
      return null;
    }
  }

  /**
   * Returns the encrypted key of this RecipientInfo.
   * 
   * @return the encrypted key of this RecipientInfo.
   */
  public byte[] getEncryptedKey() {
    // Returns the internal array, not a copy.
    return this.encryptedKey;
  }

  /**
   * Returns the encrypted key of this RecipientInfo.
   * 
   * @param recipientId the ID of the recipient to get the encrypted key for.
   * @return the encrypted key of this RecipientInfo.
   * @throws CMSException if this <tt>RecipientInfo</tt> does not belong to the given recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientId) throws CMSException {
    // A null recipientId returns the key without an identity check.
    if (recipientId != null) {
      if (!this.isRecipientInfoFor(recipientId)) {
        throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
      }
    }
    return this.encryptedKey;
  }

  /**
   * Returns a string representation of this KeyTransRecipientInfo.
   * 
   * @return a string representation of this KeyTransRecipientInfo.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("version: " + version_ + "\n");
    s.append("recipientIdentifier: " + recipientIdentifier + "\n");
    s.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_ + "\n");
    s.append("encryptedKey: " + (this.encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return s.toString();
  }

  /**
   * Creates a copy of this object; the encrypted key is copied, the other fields are shared.
   * 
   * @return a clone of this object.
   */
  public RecipientInfo makeClone() {
    KeyTransRecipientInfo clone = new KeyTransRecipientInfo();
    // Only the encrypted key is deep-copied; algorithm, public key, identifier and provider are
    // shared with the original.
    if (this.encryptedKey != null) {
      clone.encryptedKey = new byte[this.encryptedKey.length];
      System.arraycopy(this.encryptedKey, 0, clone.encryptedKey, 0, encryptedKey.length);
    }
    clone.keyEncryptionAlgorithm_ = this.keyEncryptionAlgorithm_;
    clone.publicKey = publicKey;
    clone.recipientIdentifier = this.recipientIdentifier;
    clone.securityProvider_ = this.securityProvider_;
    // Copies the version over the 0 set by the constructor, so a version-2 object stays 2.
    clone.version_ = this.version_;
    return clone;
  }

}
