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
 * 
 * Class which acts as a container for a private key and the certificate which
 * corresponds to the private key's bound public key.
 *
 */

public final class KeyAndCertificate {  
  PrivateKey key = null;
  Certificate certificate = null;
  
  /**
   * Create an instance
   * 
   * @param key
   *          The private key
   * @param cert
   *          The corresponding certificate
   */
  public KeyAndCertificate (PrivateKey key, Certificate cert) {
    this.certificate = cert;
    this.key = key;
  }

  /**
   * Returns the certificate object.
   * 
   * @return The certificate
   */
  public Certificate getCert() {
    return certificate;
  }

  /**
   * Returns the key object.
   * 
   * @return The private key
   */
  public PrivateKey getKey() {
    return key;
  }
  
  /**
   * Effectively, calls matchKeysToCertificates but only supports a key and cert.
   * @param key
   * @param cert
   * @return True if the key bound public key matches the certificate public key
   */
  public static boolean matchKeyToCert(PrivateKey key, Certificate cert)
  {
    // Local single-element lists keep the caller's objects untouched by the removal inside
    // matchKeysToCertificates.
    ArrayList keys = new ArrayList();
    ArrayList certs = new ArrayList();
    keys.add(key);
    certs.add(cert);
    if (matchKeysToCertificates(keys, certs) != null)
      return true;
    else
      return false;
  }
  
  
  
  /**
   * WARNING THIS METHOD MODIFIES THE LIST PASSED IN AS CERTIFICATES ARE MATCHED.
   * 
   * This method matches keys and certificates
   * 
   * @param keys
   *            List of keys to match
   * @param certs
   *            List of certs to match
   * @return Pairs of keys and certs that matched or null if There is a matching
   *         failure. The returned array of KeyAndCertificates is
   *         order-preserved. For any given index you can assume that the
   *         private key matches the certificate public key
   */
  public static KeyAndCertificate[] matchKeysToCertificates (List keys, List certs) { 
    // result[k] always pairs keys.get(k). An empty key list gives an empty array, not null.
    KeyAndCertificate[] result = new KeyAndCertificate[keys.size()]; 
    for (int k = 0; k < keys.size(); k++) {
      boolean match = false;
      // Each key takes the first remaining certificate that matches, so certificate order decides
      // ties. Duplicate keys each need their own certificate.
      for (int i = 0; i < certs.size(); i++) {
        Certificate cert=(Certificate)(certs.get(i));
        PublicKey certPublicKey = cert.getPublicKey();
        if (matchKeyToPublicKey((PrivateKey) keys.get(k), certPublicKey)) {
          result[k] = new KeyAndCertificate((PrivateKey) keys.get(k), (Certificate)(certs.get(i)));
          match = true;
          certs.remove(i); // a matched certificate is not matched again
          break;
        }
      }
      // A single unmatched key fails the whole call. Certificates matched before that point have
      // already been removed from the caller's list.
      if( ! match)
        return null;
    }
    return result;
  }

  // try to identify a key pair that shares a common public key
  // there are two methods. 
  // 1) sign a test string with the private key then verify it with the public key.
  // 2) encrypt test string with public key then use private key to decrypt it.
  public static boolean matchKeyToPublicKey(PrivateKey key, PublicKey publicKey) {
    // Either key being null counts as no match rather than an error.
    if (key == null || publicKey == null) {
      return false;
    }
    
    Signature sig = null;

    // 1)
    byte[] testData = "fixed string for signing".getBytes();
    try {
      String alg = key.getAlgorithm();
      
      if ("RSA".equalsIgnoreCase(alg)) {
        sig = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
      } else if ("DSA".equalsIgnoreCase(alg)) {
        sig = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
      } else if ("EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg)) {
        sig = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
      }

      // Only RSA, DSA and EC/ECDSA keys get the signature test. Other algorithms fail here without
      // trying encryption.
      if (sig == null) {
        return false;
      }

      sig.initSign(key);
      sig.update(testData);
      byte[] signedData = sig.sign();

      sig.initVerify(publicKey);
      sig.update(testData);
      if (sig.verify(signedData)) {
        return true;
      }
    } catch (Exception ex) {
    }

    // 2)
    try {
      String alg = key.getAlgorithm();
      
      Cipher cipher = null;
      // The encryption test handles RSA only.
      if ("RSA".equalsIgnoreCase(alg)) {
        cipher = AlgorithmID.CipherAlgs.rsaEncryption.getCipherInstance();
      } 
      
      if (cipher == null) {
        return false;
      }
      
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] encryptedData = cipher.doFinal(testData);

      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decryptedData = cipher.doFinal(encryptedData);

      if (Arrays.equals(decryptedData, testData)) {
          return true;
      }    
    } catch (Exception ex) {
    }
    
    return false;
  }
  
  
  /**
   * WARNING THIS METHOD MODIFIES THE LIST PASSED IN AS PUBLIC KEYS ARE MATCHED.
   * 
   * This method matches private keys and public keys
   * 
   * @param privateKeys
   *            List of private keys to match
   * @param publicKeys
   *            List of public keys to match
   * @return Pairs of keys that matched (an entry is null where its private key
   *         was not matched), or null if no key was matched.
   */
  public static KeyPair[] matchKeysToPublicKeys (List privateKeys, List publicKeys) { 
    KeyPair[] result = new KeyPair[privateKeys.size()];
    
    // Unlike the certificate matcher, an unmatched private key leaves a null slot and matching
    // continues. Null comes back only when nothing matched, including when the list is empty.
    boolean match = false;
    
    for (int prvkeyindex = 0; prvkeyindex < privateKeys.size(); prvkeyindex++) {
      for (int pubkeyindex = 0; pubkeyindex < publicKeys.size(); pubkeyindex++) {
        PublicKey publicKey = (PublicKey) publicKeys.get(pubkeyindex);

        if (matchKeyToPublicKey((PrivateKey) privateKeys.get(prvkeyindex), publicKey)) {
          result[prvkeyindex] = new KeyPair((PublicKey) publicKeys.get(pubkeyindex), (PrivateKey) privateKeys.get(prvkeyindex));
          match = true;
          publicKeys.remove(pubkeyindex); // a matched public key is not matched again
          break;
        }
      }
    }
    if (match)
      return result;
    else
      return null;
  }

}
