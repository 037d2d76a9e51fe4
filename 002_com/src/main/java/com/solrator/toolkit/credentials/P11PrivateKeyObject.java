/*
 * Describes a private key entry as a typed attribute holder that also carries its certificate
 * definition id, an optional encrypted private key and a CAPI key container name. The fixed
 * leading values passed to P11StorageObject mark every instance the same way, and only the label
 * varies. The matching certificate object is linked after construction through
 * setMatchingP11CertObj.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

public final class P11PrivateKeyObject extends P11StorageObject {

  private byte [] ckaId;
  private Boolean ckaSensitive;
  private Boolean ckaDecrypt;
  private Boolean ckaSign;
  private Boolean ckaExtractable;
  private EntrustCertInfoId certDefnId;
  private EncryptedValue encryptedPrivateKey;
  private String capiKeyContainerName;
  /**
   * Null until setMatchingP11CertObj is called; nothing in the constructor sets it.
   */
  private P11X509CertificateObject matchingP11CertObj;

  P11PrivateKeyObject(String ckaLabel,
      byte [] ckaId,
      Boolean ckaSensitive,
      Boolean ckaDecrypt,
      Boolean ckaSign,
      Boolean ckaExtractable,
      EntrustCertInfoId certDefnId,
      EncryptedValue encryptedPrivateKey,
      String capiKeyContainerName)
  {
    // Only the label varies per instance; the other three values are fixed for every private key
    // object.
    super(3L, Boolean.TRUE, Boolean.TRUE, ckaLabel);

    // The definition id and container name are required; the remaining arguments, including the
    // Boolean flags, may be null.
    if (certDefnId == null) {
      throw new IllegalArgumentException("The certificate definition identifier is required");
    }

    if (capiKeyContainerName == null) {
      throw new IllegalArgumentException("The CAPI ckey container name is required");
    }

    // The array is stored and later returned by reference, so callers share it.
    this.ckaId = ckaId;
    this.ckaSensitive = ckaSensitive;
    this.ckaDecrypt = ckaDecrypt;
    this.ckaSign = ckaSign;
    this.ckaExtractable = ckaExtractable;
    this.certDefnId = certDefnId;
    this.encryptedPrivateKey = encryptedPrivateKey;
    this.capiKeyContainerName = capiKeyContainerName;
  }

  void setMatchingP11CertObj(P11X509CertificateObject obj) {
    matchingP11CertObj = obj;
  }

  public byte [] getCkaId() {
    return ckaId;
  }

  public Boolean getCkaSensitive() {
    return ckaSensitive;
  }

  public Boolean getCkaDecrypt() {
    return ckaDecrypt;
  }

  public Boolean getCkaSign() {
    return ckaSign;
  }

  public Boolean getCkaExtractable() {
    return ckaExtractable;
  }

  public EntrustCertInfoId getCertDefnId() {
    return certDefnId;
  }

  public EncryptedValue getEncryptedPrivateKey() {
    return encryptedPrivateKey;
  }

  public String getCAPIKeyContainerName() {
    return capiKeyContainerName;
  }

  public P11X509CertificateObject getMatchingP11CertObj() {
    return matchingP11CertObj;
  }
}
