/*
 * Carries the fields of one certificate request and, in generateKeys, fills in the key pair, the
 * key usage extension and the archive options from policy settings. The constructors fix the
 * certificate definition id, and some also set the type id, the certificate being updated and an
 * event reason. The KeyManagementInfo form takes both ids from the newest certificate entry.
 * generateKeys picks an algorithm and key size from the definition settings or, without them, from
 * client settings chosen by the definition name, then builds the keys, the extensions and the
 * archive options. A private key that needs backup is encrypted by encryptPrivateKey under a fresh
 * AES-256 key, which is in turn encrypted with the newest certificate's public key. The key,
 * extension and archive getters return null until generateKeys runs, unless a setter was called
 * first.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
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
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class EntrustPKIXCMPInjectedCertReqInfo {

  /**
   * Only set by the type-aware constructors; stays null for the definition-only forms.
   */
  private EntrustCertInfoId certTypeId;
  /**
   * setCertDefnId rejects null, but the KeyManagementInfo constructor copies the entry's id
   * without that check.
   */
  private EntrustCertInfoId certDefnId;
  /**
   * Filled by generateKeys only when a key algorithm was resolved; otherwise left as it was.
   */
  private PublicKey publicKey;
  private PrivateKey privateKey;
  private POPOSigningKey popoSigningKey;
  /**
   * Replaced by every generateKeys call that completes, on both the backup and non-backup paths.
   */
  private PKIArchiveOptions archiveOptions;
  /**
   * generateKeys discards any extensions set earlier and starts from an empty set.
   */
  private X509Extensions x509Extensions;
  private EntrustEventReason eventReason;

  /**
   * Used by generateKeys to reuse EC curve parameters when no explicit spec is given.
   */
  private X509Certificate certificate;

  EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId) {
    setCertDefnId(certDefnId);
  }

  EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certDefnId,
      EntrustEventReason eventReason) {
    setCertDefnId(certDefnId);
    setEventReason(eventReason);
  }

  EntrustPKIXCMPInjectedCertReqInfo(EntrustCertInfoId certTypeId,
      EntrustCertInfoId certDefnId,
      X509Certificate certificate,
      EntrustEventReason eventReason) {
    setCertTypeId(certTypeId);
    setCertDefnId(certDefnId);
    setCertificate(certificate);
    setEventReason(eventReason);
  }

  /**
   * Rejects a superseded newest entry, because an update must start from the latest certificate;
   * the ids come from that entry, while the certificate comes from keyMgmtInfo itself.
   */
  EntrustPKIXCMPInjectedCertReqInfo(KeyManagementInfo keyMgmtInfo,
      EntrustEventReason eventReason) {
    CertificateEntry newestCert = keyMgmtInfo.getNewestCertificateEntry();
    if (newestCert.isSuperseded()) {
      throw new IllegalArgumentException("Key management request information for a key update operation must contain the latest certificate in the stream, however key/certificate '" + keyMgmtInfo.getName() + "' indicates that it has been superseeded");
    }
    this.certTypeId = newestCert.getCertTypeId();
    this.certDefnId = newestCert.getCertDefnId();
    this.certificate = keyMgmtInfo.getCertificate();
    setEventReason(eventReason);
  }

  EntrustCertInfoId getCertTypeId() {
    return certTypeId;
  }

  void setCertTypeId(EntrustCertInfoId certTypeId) {
    if (certTypeId == null) {
      throw new IllegalArgumentException("A certificate type identifier is required, but null was found");
    }
    this.certTypeId = certTypeId;
  }

  public EntrustCertInfoId getCertDefnId() {
    return certDefnId;
  }

  void setCertDefnId(EntrustCertInfoId certDefnId) {
    if (certDefnId == null) {
      throw new IllegalArgumentException("The certificate definition identifier is required, but null was found");
    }
    this.certDefnId = certDefnId;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  PrivateKey getPrivateKey() {
    return privateKey;
  }

  POPOSigningKey getPOPOSigningKey() {
    return popoSigningKey;
  }

  void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
    this.popoSigningKey = popoSigningKey;
  }

  public X509Extensions getX509Extensions() {
    return x509Extensions;
  }

  public void setX509Extensions(X509Extensions extensions) {
    x509Extensions = extensions;
  }

  X509Certificate getCertificate() {
    return certificate;
  }

  void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  EntrustEventReason getEventReason() {
    return eventReason;
  }

  void setEventReason(EntrustEventReason eventReason) {
    this.eventReason = eventReason;
  }

  PKIArchiveOptions getArchiveOptions() {
    return archiveOptions;
  }

  /**
   * Needs clientSettings whenever the definition settings are missing or give no key type, and
   * needs newestCertificate when a backed-up private key is encrypted; certDefnId must be set,
   * because it selects the definition and, without settings, the fallback branch.
   */
  void generateKeys(KeyGenerationUtil keyGenerator,
      ClientSettings clientSettings,
      EntrustCertTypeSettings certTypeSettings,
      X509Certificate newestCertificate, Map specMap)
          throws EntrustPKIXCMPException
  {
    String keyUsage = null;
    String algorithmId = null;
    int keySizeInBits = 0;

    String policyKeyType = null;
    boolean keyBackup = false;
    boolean keyClientGeneration = false;
    EntrustCertDefnSettings certdefnSettings = null;

    // A null settings object or no definition for certDefnId both send control to the name-based
    // fallbacks below.
    if (certTypeSettings != null) {
      certdefnSettings = certTypeSettings.getCertdefn(certDefnId);
    }

    if (certdefnSettings != null) {
      keyUsage = certdefnSettings.getKeyUsage();
      keyBackup = certdefnSettings.isKeyBackup();
      keyClientGeneration = certdefnSettings.isKeyClientGen();
      // When the definition does not ask for client-side keys, algorithmId stays null, so no key
      // pair is made, but extensions and archive options are still built.
      if (!keyClientGeneration) {
        // skip
      } else {
        // determine key type
        policyKeyType = certdefnSettings.getKeyType();

        // With no key type in the definition, usage decides the fallback: "verification" takes the
        // signing key type and any other usage the encryption key type.
        if (policyKeyType == null) {
          if (keyUsage.equalsIgnoreCase("verification")) {
            policyKeyType = clientSettings.getSigningKeyType();
          } else {
            policyKeyType = clientSettings.getEncryptionKeyType();
          }
        }

        try {
          algorithmId = KeyPairFactory.getAlgorithm(policyKeyType);
          keySizeInBits = KeyPairFactory.getKeySize(policyKeyType);
        } catch (Exception e) {
          // The message names the policy field that supplied the bad key type, following the same
          // choice made above.
          if (certdefnSettings.getKeyType() != null) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate-definition policy certificate", e);
          } else if (keyUsage.equalsIgnoreCase("verification")) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", e);
          } else {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the main policy certificate", e);
          }
        }
      }
    } else if ("Encryption".equalsIgnoreCase(certDefnId.getName())) {
      keyUsage = "encryption";
      keyBackup = clientSettings.getKeyBackupAllowed();
      if (!keyBackup) {
        policyKeyType = clientSettings.getEncryptionKeyType();
        try {
          algorithmId = KeyPairFactory.getAlgorithm(policyKeyType);
          keySizeInBits = KeyPairFactory.getKeySize(policyKeyType);
        } catch (Exception e) {
          throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the role policy certificate", e);
        }
      }
    } else {
      // Every other definition name is treated as a signing certificate.
      keyUsage = "verification";
      policyKeyType = clientSettings.getSigningKeyType();
      try {
        algorithmId = KeyPairFactory.getAlgorithm(policyKeyType);
        keySizeInBits = KeyPairFactory.getKeySize(policyKeyType);
      } catch (Exception e) {
        throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", e);
      }
    }


    if (algorithmId != null) {
      AlgorithmParameterSpec spec = null;

      // specMap is keyed by the algorithm id string; an entry found there overrides parameters
      // taken from the certificate.
      if (specMap != null) {
        spec = (AlgorithmParameterSpec) specMap.get(algorithmId);
      }

      // For ECDSA with no spec, the curve comes from the updated certificate's key, whether it is
      // a JCA ECPublicKey or the toolkit's ECDSAPublicKey; other key classes leave spec null.
      if ((spec == null) && (certificate != null) && ("ECDSA".equalsIgnoreCase(algorithmId))) {
        // attempt to use the EC parameters from the certificate being updated and use for new key pair
        try {
          PublicKey certPublicKey = certificate.getPublicKey();
          if (certPublicKey instanceof ECPublicKey) {
            spec = ((ECPublicKey) certPublicKey).getParams();
          } else if (certPublicKey instanceof ECDSAPublicKey) {
            spec = ((ECDSAPublicKey) certPublicKey).getECParameters();
          }
        } catch (Exception e) {
          throw new EntrustPKIXCMPException("Invalid EC parameters found in the public key of the certificate being updated", e);
        }
      }

      KeyPair keyPair;
      try {
        // A supplied KeyGenerationUtil also receives the key usage; without one, KeyPairFactory
        // generates the pair directly.
        if (keyGenerator != null) {
          keyPair = keyGenerator.generateKeyPair(algorithmId, keySizeInBits, spec, keyUsage);
        } else {
          keyPair = KeyPairFactory.generateKeyPair(algorithmId, keySizeInBits, spec);
        }
      } catch (GeneralSecurityException e) {
        throw new EntrustPKIXCMPException("Unable to generate user's key-pair (key-usage = '" + keyUsage + "')", e);
      }

      publicKey = keyPair.getPublic();
      privateKey = keyPair.getPrivate();
    }

    x509Extensions = new X509Extensions();

    // A key usage extension is added only from definition settings that lack a keyUsagePolicy
    // attribute; "encryption" maps to 4, "verification" to 1, and any other usage to 5, whose bits
    // are the union of the other two.
    if ((certdefnSettings != null) &&
        (certdefnSettings.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy) == null)) {
      keyUsage = certdefnSettings.getKeyUsage();
      try {
        if (keyUsage.equalsIgnoreCase("encryption")) {
          x509Extensions.addExtension(new KeyUsage(4));
        } else if (keyUsage.equalsIgnoreCase("verification")) {
          x509Extensions.addExtension(new KeyUsage(1));
        } else {
          x509Extensions.addExtension(new KeyUsage(5));
        }
      } catch (X509ExtensionException e) {
        // Extension errors surface as an unchecked exception rather than EntrustPKIXCMPException.
        throw new RuntimeException("Logic error:" + e.toString());
      }
    }

    // Backup with no generated key falls to the else branch; for example, an "Encryption" name
    // with backup allowed yields no key and archive options of 2 with TRUE.
    if (keyBackup && (privateKey != null)) {
      // private keys generated on a token cannot be extracted for backup
      try {
        // Keys that are not the toolkit's PrivateKey class throw ClassCastException and skip the
        // token check.
        com.solrator.toolkit.security.provider.PrivateKey epk = (com.solrator.toolkit.security.provider.PrivateKey) privateKey;
        if (epk.getType().equals("TokenPrivateKey"))
          throw new EntrustPKIXCMPException("A client generated private key that requires backup was found; this case is " +
                                            "not supported for keys that were generated on tokens since private key material " +
                                            "can never be extracted from a token");
      } catch (ClassCastException e) {
        // ignore
      }

      // use a randomly generated AES-256 key
      AlgorithmID aesAlgId = (AlgorithmID) AlgorithmID.CipherAlgs.id_aes256_CBC.clone();
      // A new 16-byte IV per call, matching the AES block size, is stored in the algorithm
      // parameters that go into the EncryptedValue.
      byte [] ivBytes = new byte [16];
      Entrust.getDefaultSecureRandomInstance().nextBytes(ivBytes);
      IvParameterSpec aesSpec = new IvParameterSpec(ivBytes);
      aesAlgId.setParameters(aesSpec.toASN1Object());

      EncryptedValue encryptedValue;
      try {
        // newestCertificate must be non-null on this path; its public key wraps the AES key.
        encryptedValue = encryptPrivateKey(privateKey.getEncoded(), aesAlgId, newestCertificate.getPublicKey());
      } catch (EntrustPKIXCMPException e) {
        throw new EntrustPKIXCMPException("Unable to encrypt the client generated private key that requires backup", e);
      }

      archiveOptions =
        new PKIArchiveOptions(0,
            encryptedValue);
    } else {
      archiveOptions =
        new PKIArchiveOptions(2,
            Boolean.valueOf(keyBackup));
    }
  }

  /**
   * Generates a fresh key from aesAlgId, encrypts the encoded private key with the cipher and IV
   * that aesAlgId carries, then encrypts the AES key with the given public key; the result holds
   * the ciphertext, the symmetric algorithm and the wrapped key.
   */
  private EncryptedValue encryptPrivateKey(byte [] encodedPrivateKey, AlgorithmID aesAlgId, Key publicKey)
      throws EntrustPKIXCMPException
  {
    EncryptedValue aesEncValue = null;
    try {
      // encValue
      // generate the AES key
      KeyGenerator keyGenerator;
      try {
        keyGenerator = aesAlgId.getKeyGeneratorInstance();
      } catch (NoSuchAlgorithmException e) {
        throw new EntrustPKIXCMPException("Unable to generate symmetric encryption key", e);
      }
      Key aesKey = keyGenerator.generateKey();

      // encrypt the private key with the AES key
      byte [] encValue;
      try {
        Cipher cipher = aesAlgId.getCipherInstance();
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, aesAlgId.getAlgorithmParameterSpec());
        encValue = cipher.doFinal(encodedPrivateKey);
      } catch (GeneralSecurityException e) {
        throw new EntrustPKIXCMPException("Unable to create 'encValue'", e);
      }

      // encSymmKey
      // encrypt the AES key with the given public key
      byte [] encSymmKey;
      try {
        Cipher rsaCipher = null;
        try {
          // The cipher is named by the public key's algorithm; the "Entrust" provider is tried
          // first, and if it cannot supply one, any installed provider is used.
          rsaCipher = Cipher.getInstance(publicKey.getAlgorithm(), "Entrust");
        } catch (GeneralSecurityException e) {
          rsaCipher = Cipher.getInstance(publicKey.getAlgorithm());
        }
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        encSymmKey = rsaCipher.doFinal(aesKey.getEncoded());
      } catch (GeneralSecurityException e) {
        throw new EntrustPKIXCMPException("Unable to create 'encSymmKey'", e);
      }

      // create the encryptedPrivateKey object
      aesEncValue = new EncryptedValue(encValue);
      aesEncValue.setSymmAlg(aesAlgId);
      aesEncValue.setEncSymmKey(encSymmKey);
    } catch (EntrustPKIXCMPException e) {
      // Failures from any stage are wrapped once more, so callers see a two-level cause chain.
      throw new EntrustPKIXCMPException("Unable to create EncryptedValue", e);
    }
    return aesEncValue;
  }
}
