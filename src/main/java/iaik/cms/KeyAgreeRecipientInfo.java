package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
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
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class implements the KeyAgreeRecipientInfo object of the CMS API.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /**
   * This flag is used for internal debug print outs. Set it to <code>true</code>
   * for logging additional information.
   */
  private static boolean debugMode = false;
  
  
  
  // combine with the global debug mode setting
  static {
    // The local flag can only narrow the global setting. Debug output appears only when both
    // DebugCMS and the initializer above report true.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The originator identifier.
   */
  KeyIdentifier originator;

  /**
   * User keying material.
   */
  byte[] ukm;

  /**
   * SEQUENCE of RecipientEncryptedKey.
   */
  Vector recipientEncryptedKeys;
  
  /**
   * The originator key pair used for the key agreement
   */
  KeyPair ephemeralKeyPair;
  
  /**
   * Key-wrap algorithm.
   */
  AlgorithmID keyWrapAlgorithm;
  
  /**
   * The key length required by the content encryption algorithm.
   */
  int keyLength = -1;

  /**
   * Create an empty <code>KeyAgreeRecipientInfo</code>.
   */
  public KeyAgreeRecipientInfo() {
    // Version 3 is fixed for KeyAgreeRecipientInfo. Every constructor chains here, so the
    // recipient list is never null and later loops need no null check.
    this.version_ = 3;
    this.recipientEncryptedKeys = new Vector();
  }

  /**
   * Creates an empty KeyAgreeRecipientInfo with given key-encryption algorithm and key-wrap algorithm.
   * @param keyEncryptionAlgorithm   Specifies the algorithm used for the Diffie-Hellman key agreement
   * @param keyWrapAlgorithm         Specifies the algorithm to be used for wrapping the content encryption key
   * @param keyLength                Key length required by the content encryption algorithm. 
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keyLength) {
    this();
    // Clones are stored so this instance does not hold the caller's AlgorithmID objects.
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID)keyWrapAlgorithm.clone();
    this.keyLength = keyLength;
  }
  
  /**
   * Creates a KeyAgreeRecipientInfo with the certificate and private key of the originator (the sender of the envelope).
   * @param originatorCertificate   The originator certificate
   * @param originatorKey           The private key (used for the key agreement) of the originator
   * @param originatorIDType        Specified originator id type. Supported values: IssuerAndSerialNumber (0), SubjectKeyIdentifier (1)
   * @param keyEncryptionAlgorithm   Specifies the algorithm used for the Diffie-Hellman key agreement
   * @param keyWrapAlgorithm         Specifies the algorithm to be used for wrapping the content encryption key
   * @param keyLength                Key length required by the content encryption algorithm. 
   * @param ukm                      user keying material
   * @throws X509ExtensionException if the SubjectKeyIdentifier cannot be obtained from the certificate
   */
  public KeyAgreeRecipientInfo(X509Certificate originatorCertificate, PrivateKey originatorKey, int originatorIDType, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm,
      int keyLength, byte[] ukm) throws X509ExtensionException {
    this();
    initialize(originatorCertificate, originatorKey, originatorIDType, keyEncryptionAlgorithm, keyWrapAlgorithm, keyLength, ukm);
  }

  /**
   * Create a KeyAgreeRecipientInfo object with (ephemeral) originator and userkeying material.
   *
   * @param originator the originator identifier 
   * @param keyEncryptionAlgorithm the used key agreement algorithm
   * @param ukm user keying material
   */
  public KeyAgreeRecipientInfo(KeyIdentifier originator, AlgorithmID keyEncryptionAlgorithm, byte[] ukm) {
    this();
    // Only originator types 0 (IssuerAndSerialNumber), 1 (SubjectKeyID) and 4
    // (OriginatorPublicKey) are accepted. keyWrapAlgorithm and keyLength keep their defaults, null
    // and -1.
    if ((originator.getKeyIdType() != 0) &&
        (originator.getKeyIdType() != 1) &&
        (originator.getKeyIdType() != 4)) {
      throw new IllegalArgumentException(
          "Invalid originator identifier. Expected IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey!");
    }
    this.originator = originator;
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    checkOriginatorType(keyEncryptionAlgorithm_, this.originator);
    this.ukm = ukm;
  }
  
  /**
   * Create a KeyAgreeRecipientInfo object from the given ASN.1 structure.
   *
   * @param asn1Object an ASN.1 object with a valid KeyAgreeRecipientInfo structure
   * @exception CodingException if the ASN.1 structure could not be decoded
   */
  public KeyAgreeRecipientInfo(ASN1Object asn1Object) throws CodingException {
    this();
    decode(asn1Object);
  }
  
  /**
   * Set the user keying material.
   *
   * @param ukm user keying material.
   */
  public void setUKM(byte[] ukm) {
    this.ukm = ukm;
  }
  
  /**
   * Returns the originator identifier.
   *
   * @return originator the originator identifier 
   */
  public KeyIdentifier getOriginator() {
    return originator;
  }
  
  
  
  /**
   * Returns the user keying material.
   *
   * @return user keying material if available; otherwise <code>null</code>
   */
  public byte[] getUKM() {
    return ukm;
  }
  
  /**
   * Add a recipient to this recipient info object. 
   * On the first call an ephemeral originator key pair is generated; on subsequent calls
   * the domain parameters of the given key are checked against that key pair.
   * 
   * @param recipient      The recipient of this envelope (for multiple recipient you should call this method more than once)
   * @param recipientPKey  The static public key of the recipient
   *                       
   * @return The ephemeral key pair of this originator which was generated during adding the first receipient. In subsequent calls this key pair will not be changed
   * @exception InvalidKeyException if the ephemeral key pair cannot be created or the given key does not match the domain parameters of the ephemeral key
   */
  public KeyPair addRecipient(CertificateIdentifier recipient, PublicKey recipientPKey) throws InvalidKeyException {
    // Recipients must be type 0 (IssuerAndSerialNumber) or 2 (RecipientKeyIdentifier). A bare
    // SubjectKeyID (1) is rejected.
    if ((recipient.getKeyIdType() != 0)
        && (recipient.getKeyIdType() != 2)) {
      throw new IllegalArgumentException(
          "Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    
    // on the first call of this method we have generate an ephemeral key pair
    if (ephemeralKeyPair == null) {
      // When the instance was built from an originator certificate, ephemeralKeyPair already holds
      // the originator's static pair, so this branch is skipped. The certificate-based originator
      // is then kept, and only the domain parameters are checked.
      try {
        // The first recipient key decides the parameters of the ephemeral pair. The originator is
        // then replaced by that pair's public key, overriding any originator set before. A failure
        // is rethrown as InvalidKeyException that keeps only the message.
        ephemeralKeyPair = securityProvider_.generateKeyAgreementKeyPair(keyEncryptionAlgorithm_, recipientPKey);
      } catch(Exception ex) {
        throw new InvalidKeyException("Cannot create ephemeral originator key: " + ex.getMessage());
      }
      this.originator = new OriginatorPublicKey(ephemeralKeyPair.getPublic());
    } else {
      // all recipient keys must use the same domain parameters as the ephemeral key
      try {
        // Only one originator public key is encoded for all recipients, so every later recipient
        // key must share the ephemeral key's domain parameters. A mismatch throws before the
        // recipient is recorded, which leaves the list unchanged.
        securityProvider_.checkDomainParameters(ephemeralKeyPair.getPrivate(), recipientPKey);
      } catch(Exception ex) {
        throw new InvalidKeyException("Cannot add recipient key: " + ex.getMessage());
      }
    }
    
    // and record this as recipient 
    recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(recipient, recipientPKey));
    
    return ephemeralKeyPair;
  }
  
  /**
   * Add a recipient, given by its certificate, to this recipient info object. 
   * 
   * @param recipient                   The recipient of this envelope (for multiple recipient you should call this method more than once)
   * @param recipientIdentifierType     The recipient identifier type. Supported values: IssuerAndSerialNumber (0), RecipientKeyIdentifier (2)
   *                           
   * @return The ephemeral key pair of this originator which was generated during adding the first receipient. In subsequent calls this key pair will not be changed
   * @exception InvalidKeyException if the ephemeral key pair cannot be created or the recipient key does not match the domain parameters of the ephemeral key
   * @exception X509ExtensionException On RecipientKeyIdentifier indentifier type: If the providen certificate does not support/contain a SubjectKeyIdentifier extension
   */
  public KeyPair addRecipient(X509Certificate recipient, int recipientIdentifierType) throws InvalidKeyException, X509ExtensionException {
    CertificateIdentifier recipientIdentifier = createRecipientIdentifier(recipient, recipientIdentifierType);
    // The identifier is built first, so an unsupported type or a missing SubjectKeyIdentifier
    // extension fails before any key pair is generated.
    return addRecipient(recipientIdentifier, recipient.getPublicKey());
  }
  
  /**
   * Add an already encrypted key. 
   * 
   * @param recipient    The recipient
   * @param encryptedKey The encrypted content key for this recipient
   * @exception IllegalArgumentException If recipient is neither an IssuerAndSerialNumber nor a RecipientKeyIdentifier
   * @exception CMSException if originator is not set
   */
  public void addRecipient(CertificateIdentifier recipient, byte[] encryptedKey) throws CMSException {
    if ((recipient.getKeyIdType() != 0)
        && (recipient.getKeyIdType() != 2)) {
      throw new IllegalArgumentException(
          "Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    // This path skips ephemeral key generation, so an originator must already exist for the
    // pre-encrypted key to match.
    if (originator == null) {
      throw new CMSException("Cannot add already encrypted key; the originator field of this KeyAgreeRecipientInfo is not set!");
    }
    // Duplicates are not detected. Each call appends one entry.
    recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(recipient, encryptedKey));
  }
  
  
  /**
   * Creates the recipient identifier. 
   * @param recipient                   The recipient certificate
   * @param recipientIdentifierType     The recipient identifier type. Supported values: IssuerAndSerialNumber (0), RecipientKeyIdentifier (2)
   *
   * @exception X509ExtensionException   If the providen certificate does not support/contain a SubjectKeyIdentifier extension
   */
  private static CertificateIdentifier createRecipientIdentifier(X509Certificate recipient, int recipientIdentifierType) throws X509ExtensionException {
    CertificateIdentifier recipientIdentifier;
    // Type 0 maps to IssuerAndSerialNumber and type 2 to a RecipientKeyIdentifier wrapping the
    // SubjectKeyID. Type 1 is not valid for key agreement.
    if (recipientIdentifierType == 0) {
      recipientIdentifier = new IssuerAndSerialNumber(recipient);
    } else if (recipientIdentifierType == 2) {
      recipientIdentifier = new RecipientKeyIdentifier(new SubjectKeyID(recipient));  
    } else {
      throw new IllegalArgumentException("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    return recipientIdentifier;
  }
  
  /**
   * Initialize the KeyAgreeRecipientInfo with the given values.
   *
   * @param originatorCertificate   The originators certificate
   * @param originatorKey           The originators private key for the Diffie-Hellman agreement
   * @param originatorIDType        Specified originator id type. Supported values: IssuerAndSerialNumber (0), SubjectKeyIdentifier (1)
   * @param keyEncryptionAlgorithm   Specifies the algorithm used for the Diffie-Hellman key agreement
   * @param keyWrapAlgorithm         Specifies the algorithm to be used for wrapping the content encryption key
   * @param keyLength                Key length required by the content encryption algorithm. 
   * @param ukm                      user keying material
   *
   * @throws X509ExtensionException On SubjectKeyIdentifier identifier 
   */
  private void initialize(X509Certificate originatorCertificate, PrivateKey originatorKey, int originatorIDType, AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keyLength, byte[] ukm)
    throws X509ExtensionException 
  {
    // The originator's static pair goes into the same field as a generated ephemeral pair, so
    // encryptKey needs no separate path for static originators.
    this.ephemeralKeyPair = new KeyPair(originatorCertificate.getPublicKey(), originatorKey);
    // Only types 0 and 1 are possible here, never OriginatorPublicKey. With the two single-pass DH
    // schemes, checkOriginatorType therefore always throws IllegalArgumentException for this
    // constructor path.
    if (originatorIDType==0) {
      this.originator = new IssuerAndSerialNumber(originatorCertificate);
    } else if (originatorIDType==1) {
      this.originator = new SubjectKeyID(originatorCertificate);
    } else {
      throw new IllegalArgumentException("Cannot create KeyAgreeRecipientInfo: illegal originator identifier type: " + originatorIDType);
    }
    this.keyEncryptionAlgorithm_ =  (AlgorithmID)keyEncryptionAlgorithm.clone();
    checkOriginatorType(keyEncryptionAlgorithm_, originator);
    this.keyWrapAlgorithm = (AlgorithmID)keyWrapAlgorithm.clone();
    this.keyLength = keyLength;
    this.ukm = ukm;
  }

  /**
   * Decode an ASN.1 sequence into a KeyAgreeRecipientInfo object.
  */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // The expected order is version, [0] originator, optional [1] ukm, key-encryption algorithm,
    // then the SEQUENCE of recipient encrypted keys.
    int pos = 0;
    // The version is taken as encoded and is not checked against 3.
    version_ = ((BigInteger)asn1Object.getComponentAt(pos++).getValue()).intValue();
    originator = (new OriginatorIdentifierCoder((ASN1Object)asn1Object.getComponentAt(pos).getValue())).getOriginatorIdentifier();
    pos++;
    // The optional ukm is recognised only by a context-specific tag at this position. Any CON_SPEC
    // found here is read as the ukm OCTET STRING.
    if (asn1Object.getComponentAt(pos).isA(ASN.CON_SPEC)) {
      ukm = (byte[])((ASN1Object)asn1Object.getComponentAt(pos++).getValue()).getValue();
    }
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1Object.getComponentAt(pos++));
    try {
      // The originator-type rule is reported as CodingException, so callers of decode see one
      // exception type.
      checkOriginatorType(keyEncryptionAlgorithm_, originator);
    } catch (IllegalArgumentException lex) {
      throw new CodingException(lex.getMessage());
    }
    // try to get key-wrap algorithm id from algorithm id parameters if specified
    try {
       ASN1Object aidParams = keyEncryptionAlgorithm_.getParameter();
       if (aidParams != null) {
         keyWrapAlgorithm =  new AlgorithmID(aidParams);
       }
    } catch (Exception ex) {
      if (debugMode) {
        System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
      }
    }
    ASN1Object recipientEncryptedKeyASN1 = asn1Object.getComponentAt(pos);
    // Entries are appended to the current list, which is empty when decode is reached through the
    // ASN.1 constructor.
    for (int i = 0; i < recipientEncryptedKeyASN1.countComponents(); i++) {
      recipientEncryptedKeys.addElement(new KeyAgreeRecipientInfo2(recipientEncryptedKeyASN1.getComponentAt(i)));
    }
  }

  /**
   * Encode this KeyAgreeRecipientInfo object into an ASN.1 sequence.
   *
   * @return an ASN.1 sequence related to this object
   * @exception CodingException if this object is not ready to be encoded yet
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (originator == null) {
      throw new NullPointerException("originator field of this KeyAgreeRecipientInfo not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");
    }
    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("No recipientEncryptedKey included!");
    }
    SEQUENCE keyAgreeRecipientInfoASN1 = new SEQUENCE();

    keyAgreeRecipientInfoASN1.addComponent(new INTEGER(version_));
    // [0] originator
    keyAgreeRecipientInfoASN1.addComponent(
                              new CON_SPEC(0,
                                           (new OriginatorIdentifierCoder(originator)).toASN1Object()));
    // An empty ukm array is treated like null, and the optional [1] field is left out.
    if (ukm != null && ukm.length>0) {
      // [1] ukm
      keyAgreeRecipientInfoASN1.addComponent(
                              new CON_SPEC(1,
                                           new OCTET_STRING(ukm)));
    }
    // keyWrapAlgorithm is not encoded on its own. decode recovers it only from this algorithm ID's
    // parameters.
    keyAgreeRecipientInfoASN1.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    keyAgreeRecipientInfoASN1.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));

    return keyAgreeRecipientInfoASN1;
  }

  /**
   * Decrypt the encrypted symmetric content encryption key contained in this object.
   *
   * @param key the decryption key (a <code>PrivateKey</code>)
   *
   * @return the decrypted symmetric content encryption key
   *
   * @exception CMSException if some data is missing to decode
   * @exception InvalidKeyException if the decryption key is not of
   *              type <code>java.security.PrivateKey</code>
   */
  @Override
  public SecretKey decryptKey(Key key)
    throws CMSException, InvalidKeyException
  {
    // The cast selects the KeyIdentifier overload. A null identifier means every included key is
    // tried.
    return decryptKey(key, (KeyIdentifier)null);
  }
  
  /**
   * Decrypt the encrypted symmetric content encryption key of a particular recipient contained in this object.
   *
   * @param key the decryption key (a <code>PrivateKey</code>)
   * @param recipientIdentifier the recipient identifier; if <code>null</code> all included keys are tried
   *
   * @return the decrypted symmetric content encryption key
   *
   * @exception CMSException if some data is missing to decode
   * @exception InvalidKeyException if the decryption key is not of
   *              type <code>java.security.PrivateKey</code>
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier)
    throws CMSException, InvalidKeyException
  {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException(
          "Need a private key for decrypting the content encryption key!");
    }

    // Only an OriginatorPublicKey carries the key needed for the agreement. With a
    // certificate-based originator, the overload taking originatorPublicKey must be used.
    if (originator.getKeyIdType() != 4) {
      throw new CMSException(
          "Cannot decrypt content encryption key. Need originator public key!");
    }
    
    
    return decryptKey((PrivateKey) key, recipientIdentifier, ((OriginatorPublicKey) originator).getPublicKey());
  }
  
  /**
   * Decrypt the encrypted symmetric content encryption key of a particular recipient contained in this object.
   *
   * @param key the decryption key (a <code>PrivateKey</code>)
   * @param recipientIdentifier the recipient identifier; if <code>null</code> all included keys are tried
   * @param originatorPublicKey the public key of the originator for the Diffie-Hellman agreement
   *
   * @return the decrypted symmetric content encryption key
   *
   * @exception CMSException if some data is missing to decode
   * @exception InvalidKeyException if none of the included keys can be decrypted
   */
  public SecretKey decryptKey(PrivateKey key, KeyIdentifier recipientIdentifier, PublicKey  originatorPublicKey)
    throws CMSException, InvalidKeyException
  {
    if (recipientEncryptedKeys.isEmpty()) {
      throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");
    }
  
    if (originatorPublicKey == null) {
      throw new CMSException(
          "Cannot decrypt content encryption key. Need originator public key!");
    }
    
    Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();

    // With an identifier, only the first matching entry is tried. Its failure propagates directly,
    // and no other entry is attempted.
    if (recipientIdentifier != null) {
      while (encryptedKeysEnum.hasMoreElements()) {
        KeyAgreeRecipientInfo2 recipientEncryptedKey =
           (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
        if (recipientEncryptedKey.isRecipientEncryptedKeyFor((CertificateIdentifier)recipientIdentifier)) {
          return recipientEncryptedKey.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                                  key,
                                                  originatorPublicKey,
                                                  ukm,
                                                  securityProvider_);
        }
      }
      throw new CMSException("No encrypted key found for this recipientIdentifier");
    } 
    
    
    // Without an identifier, entries are tried in insertion order and the first one that returns a
    // key wins. Each failure is swallowed, and only the last one is attached as the cause.
    Exception lastException = null;
    while (encryptedKeysEnum.hasMoreElements()) {
      try {
        KeyAgreeRecipientInfo2 recipientEncryptedKey =
           (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
        return recipientEncryptedKey.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                                key,
                                                originatorPublicKey,
                                                ukm,
                                                securityProvider_);
      } catch (Exception ex) {
        lastException = ex;
        if (debugMode) {
          System.out.println("Error decrypting key: " + ex.getMessage());
          System.out.println("Try the next recipient encrypted key...");
        }
      }
    }

    throw new InvalidKeyException(
        "Cannot decrypt any of the included encrypted content encryption keys with the given private key",
        lastException);
  }
  
  /**
   * Decrypt the encrypted symmetric content encryption key contained in this instance. 
   * The decryption is performed using the given private key 
   * and the originator public key included in this object.
   *
   * @param key the decryption key of the recipient
   * @param cert an X.509 certificate containing the public key of the recipient. Its public key must match the given private key in "key" and the recipient identifier included in this KeyAgreeInfo object.
   *
   * @return the decrypted symmetric content encryption key
   *
   * @exception CMSException if some data is missing to decode
   * @exception InvalidKeyException if no apropriate decryption key not be found
   */
  public SecretKey decryptKey(PrivateKey key, X509Certificate  cert)
    throws CMSException, InvalidKeyException
  {
    if (originator.getKeyIdType() != 4) {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }
    return decryptKey(key, cert, ((OriginatorPublicKey) originator).getPublicKey());
  }
  
  /**
   * Decrypt the encrypted symmetric content encryption key contained in this instance. 
   * The decryption is performed using the given private key (from the receiver side) 
   * and the given originator public key. 
   *
   * @param key the decryption key of receiver side
   * @param cert an X.509 certificate containing the public key of the recipient. Its public key must match the given private key in "key" and the recipient identifier included in this KeyAgreeInfo object.
   * @param originatorPublicKey the public key of the originator 
   *
   *
   * @return the decrypted symmetric content encryption key
   *
   * @exception CMSException if some data is missing to decode
   * @exception InvalidKeyException if no apropriate decryption key not be found
   */
  public SecretKey decryptKey(PrivateKey key, X509Certificate  cert, PublicKey originatorPublicKey)
    throws CMSException, InvalidKeyException
  {
    // find the given recipient identifier
    Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();
    // check the recipient identifier for all recipient information
    KeyIdentifier recipientIdentifier = null;
    // An identifier is built from cert with the same type as each entry. It is rebuilt only when
    // the type differs from the one built before. Entries of a type that the certificate cannot
    // produce are skipped through the caught X509ExtensionException.
    while (encryptedKeysEnum.hasMoreElements()) {
      try {
        KeyAgreeRecipientInfo2 recipientEncryptedKey =
           (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
        CertificateIdentifier recipientIdentifierX = recipientEncryptedKey.getKeyAgreeRecipientIdentifier();
        
        if ((recipientIdentifier == null) || (recipientIdentifier.getKeyIdType() != recipientIdentifierX.getKeyIdType())) {
          recipientIdentifier = createRecipientIdentifier(cert, recipientIdentifierX.getKeyIdType());
        }

        // ok; this is the right recipient
        if (recipientIdentifier.equals(recipientIdentifierX)) {
           return recipientEncryptedKey.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
                                                   key,
                                                   originatorPublicKey,
                                                   ukm,
                                                   securityProvider_);
        }
      } catch (X509ExtensionException ex) {
        // just ignore
      }
    }
    // This is also reached when the list is empty.
    throw new CMSException("No recipient encrypted key included for this recipient!");
    
  }
  
  /**
   * Encrypt the given symmetric content-encryption key using the included key-encryption algorithm
   * identifier and the included public keys.
   *
   * @param key the symmetric content-encryption key to encrypt
   *
   * @exception CMSException if some data is missing for encryption
   */
   @Override
   public void encryptKey(SecretKey key) throws CMSException {
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. " +
                                     "Key-encryption algorithm is not set!");
    }
    if (this.originator == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. " +
                                     "Originator not set!");
    }
    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("Unable to encrypt symmetric key. " +
                                     "No recipient information added!");
    }
    
    if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();
    while (encryptedKeysEnum.hasMoreElements()) {
      KeyAgreeRecipientInfo2 recipientEncryptedKey =
         (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
      // Every entry uses the same originator private key, ukm and keyLength. keyLength is -1
      // unless a constructor set it.
      recipientEncryptedKey.encryptKey(key, keyEncryptionAlgorithm_,
                                       ephemeralKeyPair.getPrivate(),
                                       keyWrapAlgorithm, 
                                       keyLength, 
                                       ukm, 
                                       securityProvider_);
    }
  }


  /**
   * Get all recipient identifiers.
   *
   * @return all added recipient identifiers
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {

    // Identifiers come back in insertion order, one per entry.
    int count = countRecipientEncryptedKeys();
    CertificateIdentifier[] recipientIdentifiers = new CertificateIdentifier[count];

    for (int i=0; i<count; i++) {
   
      KeyAgreeRecipientInfo2 recipientEncryptedKey =
         (KeyAgreeRecipientInfo2)recipientEncryptedKeys.elementAt(i);
      recipientIdentifiers[i] = recipientEncryptedKey.getKeyAgreeRecipientIdentifier();
    }
    return recipientIdentifiers;
  }

  /**
   * Count the number of added recipients i.e. the number of
   * added encrypted content encryption keys.
   *
   * @return the current number of recipients
   */
  public int countRecipientEncryptedKeys() {
    return recipientEncryptedKeys.size();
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
     // check the recipient identifier for all recipient information
     Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();
     while (encryptedKeysEnum.hasMoreElements()) {
       KeyAgreeRecipientInfo2 recipientEncryptedKey =
          (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
       if (recipientIdentifier.equals(recipientEncryptedKey.getKeyAgreeRecipientIdentifier())) {
         return true;
       }
     }
     return false;
  }

  /**
   * Answer whether this RecipientInfo belongs to the recipient of the
   * given certificate. This method is used by CMS engines to associate
   * RecipientInfo object to their recipients. 
   *
   * @param recipientCertificate an X.509 certificate of a recipient
   *
   * @return the recipient identifer of the given certificate which is related to this <code>RecipientInfo</code>;
   *         otherwise <code>null</code>
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    // check the recipient identifier for all recipient information
    Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();
    // check the recipient identifier for all recipient information
    KeyIdentifier recipientIdentifier = null;
    while (encryptedKeysEnum.hasMoreElements()) {
      try {
        KeyAgreeRecipientInfo2 recipientEncryptedKey =
           (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
        CertificateIdentifier recipientIdentifierX = recipientEncryptedKey.getKeyAgreeRecipientIdentifier();
        
        if ((recipientIdentifier == null) || (recipientIdentifier.getKeyIdType() != recipientIdentifierX.getKeyIdType())) {
          recipientIdentifier = createRecipientIdentifier(recipientCertificate, recipientIdentifierX.getKeyIdType());
        }

         // ok; this is the right recipient
        if (recipientIdentifier.equals(recipientIdentifierX)) {
            return (CertificateIdentifier)recipientIdentifier;
        }
      } catch (X509ExtensionException ex) {
        // just ignore
      }
    }
    return null;
  }

  /**
   * Get the encrypted symmetric content-encryption key
   * of the given recipient.
   *
   * @param recipientIdentifier the recipient identifier
   *
   * @return the encrypted key of the given recipient
   *          or <code>null</code> if there is no
   *          that recipient belonging to this RecipientInfo
   *
   * @exception CMSException if this RecipientInfo object
   *              is not ready for getting the encrypted key,
   *              yet.
   */
  @Override
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier)
    throws CMSException
  {

    // The first match in insertion order is returned. When nothing matches the result is null
    // rather than an exception.
    Enumeration encryptedKeysEnum = recipientEncryptedKeys.elements();
    while (encryptedKeysEnum.hasMoreElements()) {
      KeyAgreeRecipientInfo2 recipientEncryptedKey =
         (KeyAgreeRecipientInfo2)encryptedKeysEnum.nextElement();
      if (recipientIdentifier.equals(recipientEncryptedKey.getKeyAgreeRecipientIdentifier())) {
        return recipientEncryptedKey.getEncryptedKey();
      }
    }
    return null;
  }
  
  /**
   * Get the used key wrap algorithm.
   * @return The key wrap algorithm if specified in the algorithm id parameter of the key-agree algorithm id
   */
  public AlgorithmID  getKeyWrapAlgorithm() {
    // This is null after decoding without algorithm parameters, or after the originator-identifier
    // constructor.
    return keyWrapAlgorithm;
  }
  
  

  /**
   * Get a string representation of this KeyAgreeRecipientInfo object.
   */  
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("version: " + version_ + "\n");
    s.append("originator: " + originator + "\n");
    if (ukm != null) {
      s.append("ukm: " + Util.toString(ukm, 0, 5) + "...\n");
    }
    s.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    s.append("recipientEncryptedKeys: {\n");
    Enumeration recipients = recipientEncryptedKeys.elements();
    while (recipients.hasMoreElements()) {
      Object recipient = recipients.nextElement();
      s.append(recipient + "\n");
    }
    s.append("}\n");
    return s.toString();
  }

  /**
   * Create a clone of this RecipientInfo object.
   *
   * @return A clone of this RecipientInfo object
   */
  @Override
  public RecipientInfo makeClone() {
    // Only the entry list is duplicated, each entry via copy(). The algorithm IDs, originator, key
    // pair and ukm array are the same objects as in this instance.
    KeyAgreeRecipientInfo retVal = new KeyAgreeRecipientInfo();
    retVal.keyLength = keyLength;
    retVal.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    retVal.keyWrapAlgorithm = keyWrapAlgorithm;
    retVal.originator = originator;
    retVal.ephemeralKeyPair = ephemeralKeyPair;
    if(recipientEncryptedKeys!=null){
      retVal.recipientEncryptedKeys = new Vector();
      for(Enumeration i=recipientEncryptedKeys.elements();i.hasMoreElements();){
        KeyAgreeRecipientInfo2 rek = (KeyAgreeRecipientInfo2)i.nextElement();
        // A null entry stays null, so the clone keeps the same positions.
        if(rek == null){
          retVal.recipientEncryptedKeys.add(rek);
        }else{
          retVal.recipientEncryptedKeys.add(rek.copy());
        }
      }
    }
    
    retVal.securityProvider_ = securityProvider_;
    retVal.ukm = ukm;
    retVal.version_ = version_;
    return retVal;
  }
  
  /**
  * Checks whether the given key-agreement algorithm is compatible with the given originator  
  * @param keyEncryptionAlgorithm   the given key-agreement algorithm
  * @param originator               the given originator
  */
  private void checkOriginatorType(AlgorithmID keyEncryptionAlgorithm, KeyIdentifier originator) {
      // For the two single-pass DH schemes with the SHA-1 KDF the originator must be an
      // OriginatorPublicKey (type 4); any other key-encryption algorithm accepts every originator
      // type. The constructors and decode all run this check, so the rule holds for instances that
      // are built and for instances that are parsed.
      if (AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme.equals(keyEncryptionAlgorithm) ||
          AlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme.equals(keyEncryptionAlgorithm)) {
        // originator must be an OriginatorPublicKey
        if (originator.getKeyIdType() != 4) {
            throw new IllegalArgumentException("When using ephemeral-static ECDH with EnvelopedData, the originator field of KeyAgreementRecipientInfo MUST be of type OriginatorPublicKey: " +
            		"Found '" + originator.getKeyIdTypeName() + "'");
        }          
      }
  }
}
