/*
 * Pairs native keychain algorithm names with toolkit AlgorithmID values. Each constructor call
 * checks both arguments for null, then records the pair in two static maps, one keyed by name and
 * one by AlgorithmID. The getters read these maps rather than returning the instance fields. The
 * constants in CipherAlgs and SignatureAlgs create and register their pairs when their holder
 * class is initialized.
 */
package com.solrator.toolkit.keychain;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import java.util.HashMap;
import java.util.Map;

public class KeychainAlgorithmID {

  /**
   * Both maps are static, shared by every instance and not synchronized; entries are added only in
   * the constructor. A later put with an equal key replaces the earlier value.
   */
  private static Map<String, AlgorithmID> algorithmsByName = new HashMap<String, AlgorithmID>();
  private static Map<AlgorithmID, String> namesByAlgorithm = new HashMap<AlgorithmID, String>();
  private AlgorithmID                     algorithmID;
  private String                          keychainAlgorithmName;

  /**
   * Sets the algorithm identifier of this <code>KeychainAlgorithmID</code>.
   * 
   * @param algorithm the <code>AlgorithmID</code> representing the algorithm identifier of this
   *          <code>KeychainAlgorithmID</code>.
   */
  private void setAlgorithmID(AlgorithmID algorithm) {
    // The catch rethrows the same exception, so a null argument reaches the caller as
    // IllegalArgumentException.
    try {
      if (algorithm == null) {
        throw new IllegalArgumentException("'algorithm' cannot be null");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    this.algorithmID = algorithm;
  }

  private void setKeychainAlgorithmName(String keychainAlgorithmName) {
    try {
      if (keychainAlgorithmName == null) {
        throw new IllegalArgumentException("'keychainAlgorithmName' cannot be null");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    this.keychainAlgorithmName = keychainAlgorithmName;
  }

  KeychainAlgorithmID(String keychainAlgorithmName, AlgorithmID algorithm) {
    // Checks run before the map puts, so a null argument leaves both maps unchanged. The algorithm
    // is checked first, so when both arguments are null the message names 'algorithm'.
    setAlgorithmID(algorithm);
    setKeychainAlgorithmName(keychainAlgorithmName);
    algorithmsByName.put(keychainAlgorithmName, algorithm);
    namesByAlgorithm.put(algorithm, keychainAlgorithmName);

  }

  /**
   * Returns the algorithm identifier of this
   * <code>KeychainAlgorithmID</code>.
   * 
   * @return an <code>AlgorithmID</code> representing the algorithm identifier of this
   *         <code>KeychainAlgorithmID</code>.
   */
  public AlgorithmID getAlgorithmID() {
    // Resolved through the name map, so the result is the AlgorithmID of the last instance
    // registered under this name. If a second instance reused "kSecKeyAlgorithmRSAEncryptionPKCS1"
    // with another AlgorithmID, the first instance would return the second's.
    return algorithmsByName.get(keychainAlgorithmName);
  }

  public String getKeychainAlgId() {
    // Likewise resolved through namesByAlgorithm, so it returns the name most recently registered
    // for this AlgorithmID.
    return namesByAlgorithm.get(algorithmID);
  }

  public final static class CipherAlgs {

    public final static KeychainAlgorithmID rsaEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSAEncryptionPKCS1",
        AlgorithmID.CipherAlgs.rsaEncryption);

  }

  /**
   * The first access to this class initializes all ten constants, so all ten pairs enter the maps
   * at once.
   */
  public final static class SignatureAlgs {
    public final static KeychainAlgorithmID sha1WithRSAEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA1",
        AlgorithmID.SignatureAlgs.sha1WithRSAEncryption);

    public final static KeychainAlgorithmID sha224WithRSAEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA224",
        AlgorithmID.SignatureAlgs.sha224WithRSAEncryption);

    public final static KeychainAlgorithmID sha256WithRSAEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA256",
        AlgorithmID.SignatureAlgs.sha256WithRSAEncryption);

    public final static KeychainAlgorithmID sha384WithRSAEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA384",
        AlgorithmID.SignatureAlgs.sha384WithRSAEncryption);

    public final static KeychainAlgorithmID sha512WithRSAEncryption = new KeychainAlgorithmID(
        "kSecKeyAlgorithmRSASignatureDigestPKCS1v15SHA512",
        AlgorithmID.SignatureAlgs.sha512WithRSAEncryption);

    public final static KeychainAlgorithmID ecdsaWithSHA1 = new KeychainAlgorithmID(
        "kSecKeyAlgorithmECDSASignatureDigestX962SHA1",
        AlgorithmID.SignatureAlgs.ecdsaWithSHA1);

    public final static KeychainAlgorithmID ecdsa_with_Sha224 = new KeychainAlgorithmID(
        "kSecKeyAlgorithmECDSASignatureDigestX962SHA224",
        AlgorithmID.SignatureAlgs.ecdsa_with_Sha224);

    public final static KeychainAlgorithmID ecdsa_with_Sha256 = new KeychainAlgorithmID(
        "kSecKeyAlgorithmECDSASignatureDigestX962SHA256",
        AlgorithmID.SignatureAlgs.ecdsa_with_Sha256);

    public final static KeychainAlgorithmID ecdsa_with_Sha384 = new KeychainAlgorithmID(
        "kSecKeyAlgorithmECDSASignatureDigestX962SHA384",
        AlgorithmID.SignatureAlgs.ecdsa_with_Sha384);

    public final static KeychainAlgorithmID ecdsa_with_Sha512 = new KeychainAlgorithmID(
        "kSecKeyAlgorithmECDSASignatureDigestX962SHA512",
        AlgorithmID.SignatureAlgs.ecdsa_with_Sha512);
  }

}
