package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * KEKRecipientInfo	::=	SEQUENCE {
 *   version CMSVersion,  -- always set to 4
 *   kekid KEKIdentifier,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey }
 *
 * @invariants (version_ == 4) -- always 4 
 *             (kekIdentifier != null)
 *             (keyEncryptionAlgorithm_ != null)
 */

public class KEKRecipientInfo extends RecipientInfo
{

  /**
   * Set to true to enable debug output.
   */
  private static boolean debugMode = false;

  /**
   * The key encryption key identifier.
   */
  KEKIdentifier kekIdentifier;

  /**
   * The symmetric key used to encrypt the content-encryption key (used for encryption).
   */
  SecretKey keyEncryptionKey;

  /**
   * The encrypted content-encryption key.
   */
  byte[] encryptedKey;

  /**
   * The algorithm parameters needed for creating the key-encryption key or 
   * <tt>null</tt> if the had been created with default parameters.
   */
  AlgorithmParameters algorithmParameters;
  
  /**
   * Static init block: initialized debugMode.
   */
  static {
    // Debug output is on only when the global CMS debug switch and this class's own flag are both
    // true; with the flag initialised to false it stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * Default constructor. This constructor sets version_ to 4.
   */
  public KEKRecipientInfo()
  {
    super();
    // A KEKRecipientInfo always carries version 4; every constructor except the decoding one
    // passes through here.
    version_ = 4;
  }


  /**
   * Constructor that sets all fields (except version, that is always 4). 
   * 
   * @param kekIdentifier the key encryption key identifier.
   * @param keyEncryptionAlgorithm the key-encryption algorithm.
   * @param encryptedKey the encrypted key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          byte[] encryptedKey)
  {
    this();
    this.kekIdentifier = kekIdentifier;
    // The algorithm ID is cloned so later changes to the caller's object do not reach this one; a
    // null algorithm fails here with a NullPointerException.
    this.keyEncryptionAlgorithm_ = (AlgorithmID)(keyEncryptionAlgorithm.clone());
    // The array is kept as given, not copied, so changes the caller makes to it show in the
    // encoding.
    this.encryptedKey = encryptedKey;
  }


  /**
   * Constructor that sets KEKIdentifier, the keyEncryptionAlgorithm_ and the keyEncryptionKey.
   *
   * @param kekIdentifier the key-encryption key identifier.
   * @param keyEncryptionAlgorithm the key-encryption algorithm.
   * @param keyEncryptionKey The key used to encrypt the content-encryption key 
   * 		(shared secret of sender and recipient).
   * @param algorithmParameters the algorithm parameters needed for the key encryption key
   *    or <tt>null</tt> if the key had been created with default parameters.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          SecretKey keyEncryptionKey,
                          AlgorithmParameters algorithmParameters)
  {
    this();
    this.kekIdentifier = kekIdentifier;
    this.keyEncryptionAlgorithm_ = (AlgorithmID)(keyEncryptionAlgorithm.clone());
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
  }


  /**
   * Constructor that sets KEKIdentifier, the keyEncryptionAlgorithm_ and the keyEncryptionKey with default algorithm parameter.
   *
   * @param kekIdentifier the key-encryption key identifier.
   * @param keyEncryptionAlgorithm the key-encryption algorithm.
   * @param keyEncryptionKey The key used to encrypt the content-encryption key 
   * 		(shared secret of sender and recipient).
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
                          AlgorithmID keyEncryptionAlgorithm,
                          SecretKey keyEncryptionKey)
  {
    // Null parameters mean the key-encryption key was built with default parameters.
    this(kekIdentifier, keyEncryptionAlgorithm, keyEncryptionKey, null);
  }


  /**
   * Constructor that tries to parse the given ASN1 object.
   *
   * @param obj the ASN1 object holding a KEKRecipientInfo.
   * @exception CodingException if this object does not represent a valid 
   *		KEKRecipientInfo.
   */
  public KEKRecipientInfo(iaik.asn1.ASN1Object obj)
    throws CodingException
  {
    // This path skips the default constructor, so version_ is whatever the encoding holds.
    decode(obj);
  }


  /**
   * Parse this object from the given ASN1 object.
   *
   * @param obj the ASN1 object holding a KEKRecipientInfo.
   * @exception CodingException if this object does not represent a valid 
   *		KEKRecipientInfo.
   */
  public void decode(iaik.asn1.ASN1Object obj)
    throws CodingException
  {
    // the object is expected to be a SEQUENCE consisting of 4 parts
    version_ = ((BigInteger)obj.getComponentAt(0).getValue()).intValue();
    // Components are read by position: version, kekid, algorithm, encrypted key.
    kekIdentifier = new KEKIdentifier(obj.getComponentAt(1));
    keyEncryptionAlgorithm_ = new AlgorithmID(obj.getComponentAt(2));
    // The value of the fourth component must be a byte array, as an OCTET STRING yields.
    encryptedKey = (byte[])(obj.getComponentAt(3).getValue());
    try {
      // Parameters are looked up for the decoded algorithm so unwrapping can use them; if this
      // fails the field keeps its previous value (null on a fresh object) and decoding still
      // succeeds.
      algorithmParameters = SecurityProvider.getSecurityProvider().getAlgorithmParameters(keyEncryptionAlgorithm_);
    } catch (Exception e) {
      if (debugMode) System.out.println("Cannot create AlgorithmParameters for "+keyEncryptionAlgorithm_.getAlgorithm().getName());
      // ignore
    }
  }


  /**
   * Returns this object in its ASN1 object representation. kekIdentifier,
   * keyEncryptionAlgorithm_ and encryptedKey must be set.
   *
   * @return the ASN1 object holding this KEKRecipientInfo.
   * @exception NullPointerException - if kekIdentifier, keyEncryptionAlgorithm_ or encryptedKey is not set.
   */
  public ASN1Object toASN1Object()
  {
    // All three fields are checked before anything is built, so a missing one never yields a
    // partial SEQUENCE.
    if (this.kekIdentifier == null) {
      throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");
    }
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");
    }
    if (this.encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");
    }
    SEQUENCE obj = new SEQUENCE();
    obj.addComponent(new INTEGER(version_));
    obj.addComponent(this.kekIdentifier.toASN1Object());
    obj.addComponent(this.keyEncryptionAlgorithm_.toASN1Object());
    obj.addComponent(new OCTET_STRING(encryptedKey));
    return obj;
  }


  /**
   * This method decrypts the content encryption key with the given secret key-encryption key.
   * If you already have the symmetric content encryption key, it is not
   * necessary to call this method. The decryption is done automatically within the
   * EnvelopedData-Object decryption.
   *
   * @param privateKey the secret key-encryption key to decrypt the content encryption key.
   * @exception CMSException if there was an error decryting the key.
   * @exception InvalidKeyException if the key is invalid.
   */
  public SecretKey decryptKey(Key privateKey)
    throws CMSException, InvalidKeyException
  {
    return decryptKey(privateKey, null);
  }

  /**
   * This method decrypts the content encryption key with the given secret key-encryption key.
   * If you already have the symmetric content encryption key, it is not
   * necessary to call this method. The decryption is done automatically within the
   * EnvelopedData-Object decryption.
   *
   * @param privateKey the secret key-encryption key to decrypt the content encryption key.
   * @param recipientId the recipient's key identifier.
   * @exception CMSException if there was an error decryting the key.
   * @exception InvalidKeyException if the key is invalid.
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier recipientId)
    throws CMSException, InvalidKeyException
  {
    // A null recipientId skips the identity check and unwraps anyway.
    if ((recipientId != null) && (!this.isRecipientInfoFor(recipientId))) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    // The parameter is named privateKey but must be a SecretKey, since the same shared key wraps
    // and unwraps.
    if (!(privateKey instanceof SecretKey)){
      throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
    }
    try {
      // use the part after "Wrap" of the implementation name as the name of the unwrapped key's algorithm
      String implName = keyEncryptionAlgorithm_.getRawImplementationName();
      // A result of 3 means "Wrap" was not found (-1 + 4). For a name like "FooWrapBar", indexOf
      // gives 3, postPos 7, and the key algorithm becomes "Bar"; "FooWrap" gives postPos 7, equal
      // to its length, and stays whole.
      int postPos = implName.indexOf("Wrap") + 4;
      if ((postPos != 3) && (postPos < implName.length())) implName = implName.substring(postPos);
      return securityProvider_.unwrapKey(encryptedKey, this.keyEncryptionAlgorithm_, (SecretKey)privateKey, algorithmParameters, implName);
    } catch (Exception ex) {
      // Every failure, including an unknown algorithm, becomes a CMSException carrying only the
      // original message.
      throw new CMSException("Ubable to decrypt encrypted content-encryption key: " + ex.getMessage());
    }
  }


  /**
   * This method encrypts the given content encryption key with the key-encryption key
   * of this RecipientInfo. The encryption is done automatically
   * within the EnvelopedData-Object encryption.<br>
   * This method does not make any update after first invocation.
   *
   * @param secretKey the symmetric content encryption key to be encrypted.
   * @exception CMSException if there was an error encrypting the key.
   */
  public void encryptKey(SecretKey secretKey)
    throws CMSException
  {
    // Once an encrypted key exists, whether from a constructor, decode or an earlier call, further
    // calls do nothing, even with a different content-encryption key.
    if (this.encryptedKey != null) return;
    // These checks run before wrapping, so a failing call leaves encryptedKey null and can be
    // repeated.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "+
                                     "Content-encryption algorithm is not set!");
    }
    if (keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "+
                                     "Key encryption key is not set!");
    }
    if (secretKey == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    try {
      // The field is set only after wrapping succeeds.
      this.encryptedKey = securityProvider_.wrapKey(secretKey, keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }


  /**
   * Returns the KEKIdentifier of this RecipientInfo.
   *
   * @return the KEKIdentifier of this RecipientInfo.
   */
  public KeyIdentifier getRecipientIdentifier()
  {
    return this.kekIdentifier;
  }


  /**
   * This method returns the recipient identifier.
   *
   * @return the array containing the recipient identifiers.
   */
  public KeyIdentifier[] getRecipientIdentifiers()
  {
    // A one-element array; the element is null if no identifier has been set.
    return new KeyIdentifier[] { this.kekIdentifier };
  }


  /**
   * This method checks if this RecipientInfo is intended for the recipient specified by the given
   * <tt>KeyIdentifier</tt>.
   *
   * @param id the <tt>KeyIdentifier</tt> of the recipient to check the <tt>RecipientInfo</tt> for.
   * @return <tt>true</tt> if this <tt>RecipientInfo</tt> is intended for the recipient specified
   * by the given <tt>KeyIdentifier</tt>, <tt>false</tt> otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier id)
  {
    // Throws NullPointerException when kekIdentifier has not been set.
    return kekIdentifier.equals(id);
  }


  /**
   * A KEKRecipientInfo is not identified by a certificate, so this method
   * always returns <tt>null</tt>.
   *
   * @param rec the <tt>X509Certificate</tt> of the recipient to check the <tt>RecipientInfo</tt> for.
   * @return always <tt>null</tt>.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate rec)
  {
    // This kind of recipient is matched only by KEKIdentifier, never by certificate.
    return null;
  }


  /**
   * Returns the encrypted key of this RecipientInfo.
   *
   * @return the encrypted key of this RecipientInfo.
   */
  public byte[] getEncryptedKey()
  {
    // Returns the internal array, not a copy.
    return encryptedKey;
  }

  /**
   * Returns the encrypted key of this RecipientInfo.
   *
   * @param recipientId the ID of the recipient to get the encrypted key for.
   * @return the encrypted key of this RecipientInfo.
   * @throws CMSException if this <tt>RecipientInfo</tt> does not belong to
   * the given recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientId)
      throws CMSException
  {
    // As in decryptKey, a null recipientId returns the key without an identity check.
    if ((recipientId != null) && (!this.isRecipientInfoFor(recipientId))) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    return encryptedKey;
  }



  /**
   * Returns the debug output of this object.
   * @return a string representation of this KEKRecipientInfo.
   */
  public String toString()
  {
    StringBuffer s = new StringBuffer();

    s.append("version: "+version_+"\n");
    s.append("kekid: "+this.kekIdentifier+"\n");
    s.append("keyEncryptionAlgorithm: "+this.keyEncryptionAlgorithm_+"\n");
    s.append("encryptedKey: "+(this.encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5))+"...");

    return s.toString();
  }

  /**
   * Creates a copy of this object; the encrypted key is copied, the other fields are shared.
   *
   * @return a clone of this object.
   */
  public RecipientInfo makeClone() {
    // The default constructor sets version 4; version_ is then copied anyway so a decoded value
    // survives.
    KEKRecipientInfo clone = new KEKRecipientInfo();
    // Only the encrypted key is deep-copied; identifier, algorithm, key, parameters and provider
    // are shared, so changing one of those objects affects both copies.
    if (encryptedKey != null) {
      clone.encryptedKey = new byte[encryptedKey.length];
      System.arraycopy(encryptedKey, 0, clone.encryptedKey, 0, encryptedKey.length);
    }
    clone.keyEncryptionKey = keyEncryptionKey;
    clone.kekIdentifier = this.kekIdentifier;
    clone.keyEncryptionAlgorithm_ = this.keyEncryptionAlgorithm_;
    clone.algorithmParameters = this.algorithmParameters;
    clone.securityProvider_ = this.securityProvider_; 
    clone.version_ = this.version_;
    return clone;
  }

}
