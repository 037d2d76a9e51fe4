package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Holds a private key and a certificate. The pair is not checked to match when it is built.
 */
public final class KeyAndCertificate {

  PrivateKey privateKey;
  Certificate certificate;

  /**
   * Creates a pair of a private key and its certificate.
   */
  public KeyAndCertificate(PrivateKey key, Certificate cert) {
    certificate = cert;
    privateKey = key;
  }

  public Certificate getCert() {
    return certificate;
  }

  public PrivateKey getKey() {
    return privateKey;
  }

  /**
   * Determines whether or not the specified private key corresponds to the specified certificate
   * Signs a fixed string with the key and verifies it with the public key from the
   * certificate
   *
   * @return true if private key corresponds to the certificate, false if otherwise
   */
  public static boolean matchKeyToCert(PrivateKey key, Certificate cert) {
    List<PrivateKey> keyList = new ArrayList<PrivateKey>();
    List<Certificate> certList = new ArrayList<Certificate>();
    keyList.add(key);
    certList.add(cert);

    // A single key and a single certificate give either a one-element array or null.
    KeyAndCertificate[] kacPairs = matchKeysToCertificates(keyList, certList);
    if (kacPairs != null) {
      return true;
    }

    return false;
  }

  /**
   * performs a 1 : 1 match between key and certificate. Use
   * matchCertificatesToKeys if there is no 1:1 relationship
   *
   * Matches key and certificate by comparing signing and encrypting data with cert and key
   */
  public static KeyAndCertificate[] matchKeysToCertificates(
      List<PrivateKey> keyList, List<Certificate> certList) {
    boolean match = false;
    // Slot i holds the certificate matched to key i. With an empty key list the result is an empty
    // array, not null.
    KeyAndCertificate[] kacArray = new KeyAndCertificate[keyList.size()];
    boolean foundMatch;
    for (int i = 0; i < keyList.size(); i++) {
      PrivateKey key = keyList.get(i);
      foundMatch = false;
      for (int j = 0; j < certList.size(); j++) {
        Certificate cert = certList.get(j);
        PublicKey pubKey = cert.getPublicKey();

        match = matchKeyToPublicKey(key, pubKey);
        if (match) {
          foundMatch = true;
          kacArray[i] = new KeyAndCertificate(keyList.get(i), certList.get(j));
          // Each certificate pairs with at most one key. It is removed from the caller's list, so
          // that list must be mutable and is changed on return.
          certList.remove(j);
          break;
        }
      }

      if (!foundMatch) {
        // The whole match fails if any single key has no certificate.
        return null;
      }
    }
    return kacArray;
  }

  /**
   * Match keys to certificates, possibly not a 1:1 relationship Matches key and certificate by
   * comparing signing and encrypting data with cert and key
   */
  public static KeyAndCertificate[] matchCertificatesToKeys(List<PrivateKey> keyList,
                                                            List<Certificate> certList) {
    boolean match = false;
    List<KeyAndCertificate> kacList = new ArrayList<KeyAndCertificate>();
    for (Certificate cert : certList) {
      PublicKey pubKey = cert.getPublicKey();

      // No removal here, so one key may pair with several certificates and vice versa.
      for (PrivateKey key : keyList) {
        match = matchKeyToPublicKey(key, pubKey);
        if (match) {
          kacList.add(new KeyAndCertificate(key, cert));
        }
      }
    }
    return kacList.isEmpty() ? null : kacList.toArray(new KeyAndCertificate[0]);
  }

  /**
   * Determines whether or not the specified private key corresponds to the specified public key
   * Signs a fixed string with the key and verifies it with the public key; for RSA keys an
   * encryption round trip is tried if that fails
   *
   * @return True if private key corresponds to the pubKey, false if otherwise
   */
  public static boolean matchKeyToPublicKey(PrivateKey key, PublicKey pubKey) {
    // Sanity check:
    if (key == null || pubKey == null) {
      return false;
    }

    // Signature choice follows the private key's algorithm name, compared case-insensitively. EC
    // keys may be named either "EC" or "ECDSA".
    Signature signature = null;

    // Fixed data that is signed, and for RSA keys also encrypted, to test the key pair.
    byte[] randomBytes = "fixed string for signing".getBytes();

    try {
      String algorithm = key.getAlgorithm();
      if ("RSA".equalsIgnoreCase(algorithm)) {
        signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
      } else if ("DSA".equalsIgnoreCase(algorithm)) {
        signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
      } else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
        signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
      }

      if (signature == null) {
        return false;
      }

      // sign RanBytes with key
      signature.initSign(key);
      // The same bytes are used for signing and verifying, so the platform charset used by
      // getBytes does not affect the result.
      signature.update(randomBytes);
      byte[] signedBytes = signature.sign();
      // verify key corresponds to pubKey
      signature.initVerify(pubKey);
      signature.update(randomBytes);
      if (signature.verify(signedBytes)) {
        return true;
      }
    } catch (Exception ex) {
      // fall back to the encryption check below
    }

    // Reached when signing threw or did not verify. Only RSA keys get this second,
    // encrypt-and-decrypt test.
    try {
      String algorithm = key.getAlgorithm();
      Cipher encryptionCipher = null;
      if ("RSA".equalsIgnoreCase(algorithm)) {
        encryptionCipher = AlgorithmID.CipherAlgs.rsaEncryption.getCipherInstance();
      }

      if (encryptionCipher == null) {
        return false;
      }

      // encrypt the RandomBytes with pubKey
      encryptionCipher.init(Cipher.ENCRYPT_MODE, pubKey);
      byte[] encryptedBytes = encryptionCipher.doFinal(randomBytes);
      // decrypt with private key and see if it matches.
      encryptionCipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decryptedBytes = encryptionCipher.doFinal(encryptedBytes);

      if (!Arrays.equals(decryptedBytes, randomBytes)) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Pairs each private key with its matching public key.
   *
   * <p>Returns null if no key could be matched at all.
   */
  public static KeyPair[] matchKeysToPublicKeys(List<PrivateKey> keyList, List<PublicKey> pubKeyList) {
    boolean isMatched = false;

    // Keys without a match leave a null entry in the array.
    KeyPair[] matchedKeys = new KeyPair[keyList.size()];

    // For each private key, determine its corresponding public key.
    // Each public key is used for at most one KeyPair.
    for (int i = 0; i < keyList.size(); i++) {
      // findcorresponding public key
      for (int j = 0; j < pubKeyList.size(); j++) {
        PublicKey pubKey = pubKeyList.get(j);

        if (matchKeyToPublicKey(keyList.get(i), pubKey)) {
          isMatched = true;
          matchedKeys[i] = new KeyPair(pubKeyList.get(j), keyList.get(i));

          // Remove the public key from the list once it is placed in a KeyPair
          pubKeyList.remove(j);
          break;
        }
      }
    }

    // Null only when no key matched at all. A partial match still returns the array, with nulls in
    // it.
    if (!isMatched) {
      return null;
    }

    return matchedKeys;
  }
}
