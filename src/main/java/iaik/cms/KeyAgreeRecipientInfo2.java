package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.RC2WrapParameterSpec;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * <code>KeyAgreeRecipientInfo2</code> holds the recipient identifier and the
 * encrypted content encryption key of a recipient when key agreement is used.
 */
class KeyAgreeRecipientInfo2 implements ASN1Type {

  /**
   * The recipient identifier and encrypted key are what gets encoded. The originator public key is
   * set only by the constructor taking a PublicKey and is read only by encryptKey. decode never
   * sets it.
   */
  CertificateIdentifier recipientIdentifier;
  byte[] encryptedKey;
  PublicKey originatorPublicKey;

  /**
   * Constructor
   */
  public KeyAgreeRecipientInfo2() {
  }

  /**
   * Constructor
   * @param rid CertificateIdentifier identifying the recipient
   * @param encryptedKey byte[] the encrypted key
   */
  public KeyAgreeRecipientInfo2(CertificateIdentifier rid, byte[] encryptedKey) {
    this.recipientIdentifier = rid;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Constructor
   * @param rid CertificateIdentifier identifying the recipient
   * @param originatorPublicKey PublicKey the public key of the other party
   * used for the key agreement when encrypting.
   */
  public KeyAgreeRecipientInfo2(CertificateIdentifier rid,
                                PublicKey originatorPublicKey) {
    this.recipientIdentifier = rid;
    this.originatorPublicKey = originatorPublicKey;
  }

  /**
   * Constructs a <code>KeyAgreeRecipientInfo2</code> from its ASN.1
   * representation.
   * @param kari ASN1Object the ASN.1 representation
   * @exception CodingException If the given object is not
   * encoded properly.
   */
  public KeyAgreeRecipientInfo2(ASN1Object kari) throws CodingException {
    decode(kari);
  }

  /**
   * Decodes a <code>KeyAgreeRecipientInfo2</code> from its ASN.1
   * representation.
   * @param kari ASN1Object the ASN.1 representation
   * @exception CodingException If the given object is not
   * encoded properly.
   */
  public void decode(ASN1Object kari) throws CodingException {
    // extract the recipient identifier
    ASN1Object obj = kari.getComponentAt(0);
    // Only the CertificateIdentifier of component 0 is kept. toASN1Object wraps it back into a
    // RecipientIdentifier.
    this.recipientIdentifier =
        new RecipientIdentifier(obj).getCertificateIdentifier();
    // extract the encrypted key
    obj = kari.getComponentAt(1);
    // Component 1 is taken as the raw octets of the encrypted key, without a copy.
    this.encryptedKey = ( byte[] ) obj.getValue();
  }

  /**
   * Returns this object as ASN.1 SEQUENCE of the recipient identifier
   * and the encrypted key (OCTET STRING).
   * @return the ASN.1 representation
   */
  public ASN1Object toASN1Object() {
    SEQUENCE kari = new SEQUENCE();
    // The order must match decode: identifier first, then encrypted key.
    kari.addComponent(new RecipientIdentifier
                      (this.recipientIdentifier).toASN1Object());
    kari.addComponent(new OCTET_STRING(this.encryptedKey));
    return kari;
  }

  /**
   * Encrypts the given <code>key</code> with a key encryption key derived by
   * key agreement from the given private key and the public key of the
   * other party.
   *
   * Nothing is done if the key has already been encrypted.
   *
   * @param key the key to be encrypted
   * @param keyEncryptionAlgorithm the key encryption (key agreement) algorithm;
   * its parameters are set to the key wrap algorithm
   * @param senderKey the private key of the sender
   * @param keyAlgorithm the key wrap algorithm; if <code>null</code> it is taken
   * from the parameters of <code>keyEncryptionAlgorithm</code>
   * @param keySize the key size to use for RC2 key wrap
   * @param ukm the user keying material
   * @param securityProvider the SecurityProvider to use
   * @return SecretKey The derived key encryption key, or <code>null</code> if
   * the key has already been encrypted
   * @exception CMSException if an error occured.
   */
  public SecretKey encryptKey(SecretKey key,
                              AlgorithmID keyEncryptionAlgorithm,
                              PrivateKey senderKey,
                              AlgorithmID keyAlgorithm,
                              int keySize,
                              byte[] ukm, SecurityProvider securityProvider) throws CMSException {
    SecretKey keyEncryptionKey = null;
    // A second call returns null and leaves the stored key untouched, so callers must be prepared
    // for a null key encryption key.
    if (this.encryptedKey != null) { // key has already been encrypted
      return null;
    }


    AlgorithmParameters keyAlgParams = null;
    try {
      ASN1Object params;
      // Without an explicit wrap algorithm, the key agreement parameters must hold an AlgorithmID.
      // A missing or malformed one surfaces as a CMSException naming the key agreement algorithm.
      if (keyAlgorithm == null) { // can get key algorithm information from parameters
        try {
          params = keyEncryptionAlgorithm.getParameter();
          try {
            if (params == null) {
              throw new CodingException("Parameters are missing (null)");
            }
            keyAlgorithm = new AlgorithmID(params);
          }
          catch (CodingException ex) {
            throw new CMSException("Parameters must contain an algorithm identifier for a key wrap algorithm",ex);
          }
        }
        catch (CMSException ex1) {
          throw new CMSException("Invalid key encryption algorithm (key agreement algorithm) parameter for '" + keyEncryptionAlgorithm.getName() + "'", ex1);
        }
      }

      String keyAlg = null;
      // Every branch that does not throw overwrites this value, so keySize matters only as the RC2
      // wrap parameter.
      int keyAlgKeyLen = keySize;
      if ( keyAlgorithm.equals( AlgorithmID.aes_128_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 128;
      } else if ( keyAlgorithm.equals( AlgorithmID.aes_192_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 192;
      } else if ( keyAlgorithm.equals( AlgorithmID.aes_256_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 256;
      } else if (keyAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keyAlg = "DESede";
        keyAlgKeyLen = 192;
      }
      else if (keyAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        // The RC2 key encryption key is 128 bits whatever keySize is, as decryptKey derives it.
        // The RC2WrapParameterSpec still receives keySize unchanged. These parameters
        // are attached to keyAlgorithm, so they end up in the encoded identifier stored below.
        keyAlgKeyLen = 128;
        keyAlg = "RC2";
        RC2WrapParameterSpec paramSpec = new RC2WrapParameterSpec(keySize);
        keyAlgParams = AlgorithmParameters.getInstance("RC2WrapRC2", "IAIK");
        keyAlgParams.init(paramSpec);
        keyAlgorithm.setAlgorithmParameters(keyAlgParams);
      }
      else if (keyAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keyAlg = "IDEA";
        keyAlgKeyLen = 128;
      } else if (keyAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        keyAlg = "CAST128";
        keyAlgKeyLen = 128;
      }
      else {
        // Unknown wrap algorithms are rejected before any key agreement is attempted. The
        // exception is wrapped into a CMSException below.
        throw new NoSuchAlgorithmException("Unsupported key wrap algorithm '" + keyAlgorithm.getName() + "'");
      }
      // This uses the field, not a parameter, so only an object built with the PublicKey
      // constructor has a peer key for the agreement.
      keyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(keyEncryptionAlgorithm,
          senderKey, this.originatorPublicKey, keyAlgorithm, keyAlgKeyLen, ukm, keyAlg);

    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key", ex);
    }

    // store the key wrap algorithm in the key encryption algorithm parameters
    keyEncryptionAlgorithm.setParameter(keyAlgorithm.toASN1Object());

    // This runs after the parameters are stored. keyAlgParams is non-null only for RC2 wrap.
    try {
      this.encryptedKey = securityProvider.wrapKey(key,
          keyAlgorithm, keyEncryptionKey, keyAlgParams);
    }
    catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key", ex);
    }
    // encryptedKey is now set, so any later call returns null instead of wrapping again.
    return keyEncryptionKey;
  }


  /**
   * Computes a key decryption key by key agreement from the given private key
   * of the recipient and the originator public key, and uses it to unwrap
   * the encrypted content encryption key.
   *
   * @param keyEncryptionAlgorithm the key encryption (key agreement) algorithm
   * @param keyAlgorithm the key wrap algorithm; if <code>null</code> it is taken
   * from the parameters of <code>keyEncryptionAlgorithm</code>
   * @param keyDecryptionKey the private key of the recipient
   * @param originatorPublicKey the originator public key
   * @param ukm byte[] the user keying material
   * @param securityProvider the SecurityProvider to use
   * @return the decrypted content encryption key
   * @exception CMSException If the algorithm is not supported, if
   * the input is not of the required type, if coding errors are found, or if the
   * operation is unsuccessful for some other reason.
   */
  public SecretKey decryptKey(
                           AlgorithmID keyEncryptionAlgorithm,
                           AlgorithmID keyAlgorithm,
                           PrivateKey keyDecryptionKey,
                           PublicKey originatorPublicKey,
                           byte[] ukm,
                           SecurityProvider securityProvider) throws CMSException {

    SecretKey keyEncryptionKey = null;


    AlgorithmParameters keyAlgParams = null;
    try {
      ASN1Object params;
      if (keyAlgorithm == null) { // can get key algorithm information from parameters
        try {
          params = keyEncryptionAlgorithm.getParameter();
          try {
            if (params == null) {
              throw new CodingException("Parameters are missing (null)");
            }
            keyAlgorithm = new AlgorithmID(params);
          }
          catch (CodingException ex) {
            throw new CMSException("Parameters must contain an algorithm identifier for a key wrap algorithm",ex);
          }
        }
        catch (CMSException ex1) {
          throw new CMSException("Invalid key encryption algorithm (key agreement algorithm) parameter for '" + keyEncryptionAlgorithm.getName() + "'", ex1);
        }
      }

      // Parameters are parsed from the possibly derived keyAlgorithm before the switch so that
      // unwrapKey receives them. Parse failures get their own message and are then wrapped once
      // more below.
      try {
          keyAlgParams = securityProvider.getAlgorithmParameters(keyAlgorithm);
      }
      catch (Exception ex2) {
          throw new CMSException("Invalid key wrap algorithm parameter for '" + keyAlgorithm.getName() + "': Error occurred when attempting to parse parameters from encoded format", ex2);
      }

      String keyAlg = null;
      int keyAlgKeyLen = 0;
      if ( keyAlgorithm.equals( AlgorithmID.aes_128_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 128;
      } else if ( keyAlgorithm.equals( AlgorithmID.aes_192_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 192;
      } else if ( keyAlgorithm.equals( AlgorithmID.aes_256_wrap ) ) {
          keyAlg = "AES";
          keyAlgKeyLen = 256;
      } else if (keyAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
        keyAlg = "DESede";
        keyAlgKeyLen = 192;
      }
      else if (keyAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
        keyAlg = "RC2";
        keyAlgKeyLen = 128;
      }
      else if (keyAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
        keyAlg = "IDEA";
        keyAlgKeyLen = 128;
      } else if (keyAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
        keyAlg = "CAST128";
        keyAlgKeyLen = 128;
        // the key size may be given as INTEGER in the algorithm parameters
        params = keyAlgorithm.getParameter();
        // For CAST5 an INTEGER parameter overrides the default 128, so INTEGER 40 gives a 40-bit
        // key. intValue truncates values outside the int range. Any other parameter type keeps
        // 128.
        if (params != null && params.isA(ASN.INTEGER)) {
          BigInteger keySize = (BigInteger) params.getValue();
          keyAlgKeyLen = keySize.intValue();
        }
      }
      else {
        throw new NoSuchAlgorithmException("Unsupported key wrap algorithm '" + keyAlgorithm.getName() + "'");
      }
      // An EcOriginatorPublicKey has to be turned into an ECPublicKey with the recipient's private
      // key before the agreement. Only the local parameter is replaced, and other key types pass
      // through unchanged.
      if (originatorPublicKey instanceof EcOriginatorPublicKey) {
          originatorPublicKey = ((EcOriginatorPublicKey)originatorPublicKey).convertToECPublicKey(keyDecryptionKey);
      }
      keyEncryptionKey = securityProvider.createSharedKeyEncryptionKey(keyEncryptionAlgorithm,
          keyDecryptionKey, originatorPublicKey, keyAlgorithm, keyAlgKeyLen, ukm, keyAlg);

    }
    catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key", ex);
    }

    try {
      // This unwraps the stored encryptedKey, so the object must have been decoded or built with
      // an encrypted key.
      return securityProvider.unwrapKey(this.encryptedKey,
          keyAlgorithm, keyEncryptionKey, keyAlgParams, "RAW");
    }
    catch (Exception ex) {
      throw new CMSException("Error unwrapping content encryption key", ex);
    }
  }



  /**
   * Checks whether the given <code>CertificateIdentifier</code> is the one related
   * to this <code>KeyAgreeRecipientInfo2</code> object.
   * @param certificateIdentifier CertificateIdentifier the CertificateIdentifier
   * to check against
   * @return boolean True if it is, false otherwise
   */
  public boolean isRecipientEncryptedKeyFor(CertificateIdentifier certificateIdentifier) {
    // Throws NullPointerException if no identifier was set, as with the no-argument constructor
    // before decode.
    return this.recipientIdentifier.equals(certificateIdentifier);
  }

  /**
   * Retrieves the encrypted key bytes.
   * @return byte[] The encrypted key
   */
  public byte[] getEncryptedKey() {
    // Returns the internal array, not a copy, so changes to it affect this object.
    return this.encryptedKey;
  }

  public CertificateIdentifier getKeyAgreeRecipientIdentifier(){
    return this.recipientIdentifier;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("rid: "+this.recipientIdentifier+"\n");
    // Only a short prefix of the key is printed. The trailing dots are appended even when the key
    // is not set.
    sb.append("encryptedKey: "+(this.encryptedKey == null ? "not set" :
        Util.toString(this.encryptedKey, 0, 5))+"...");
    return sb.toString();
  }

  /**
   * Creates a copy of this object.
   *
   * @return a copy of this object.
   */
  KeyAgreeRecipientInfo2 copy() {
    // The encrypted key is copied deeply. The identifier and public key are shared references. A
    // copy that holds an encrypted key will also skip encryptKey.
    KeyAgreeRecipientInfo2 emptyOne = new KeyAgreeRecipientInfo2();

    if (this.encryptedKey != null) {
      emptyOne.encryptedKey = new byte[this.encryptedKey.length];
      System.arraycopy(this.encryptedKey, 0, emptyOne.encryptedKey, 0, this.encryptedKey.length);
    }

    emptyOne.recipientIdentifier = this.recipientIdentifier;
    emptyOne.originatorPublicKey = this.originatorPublicKey;

    return emptyOne;
  }


}
