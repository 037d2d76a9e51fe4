/*
 * Describes a certificate entry by subject, id, DER value, certificate definition id and CAPI key
 * container name. The constructor requires the subject and DER value, and it passes a fixed class
 * value together with the caller's privacy flag and label to P11StorageObject.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

public final class P11X509CertificateObject extends P11StorageObject{

  private static final long defaultCertificateType = 0L;

  private byte [] ckaSubject;
  private byte [] ckaId;
  /**
   * Always equals defaultCertificateType, because only the constructor assigns it and no setter
   * exists.
   */
  private long certificateType;
  private byte [] value;
  private EntrustCertInfoId certDefnId;
  private String capiKeyContainerName;

  P11X509CertificateObject(Boolean isPrivate,
      String ckaLabel,
      byte [] ckaSubject,
      byte [] ckaId,
      byte [] certDerValue,
      EntrustCertInfoId certDefnId,
      String capiKeyContainerName) {
    super(1L, Boolean.TRUE, isPrivate, ckaLabel);

    // ckaId, certDefnId and capiKeyContainerName may be null; only the subject and DER value are
    // checked.
    if(ckaSubject == null){
      throw new IllegalArgumentException("'CKA_SUBJECT' is required");
    }
    if(certDerValue == null){
      throw new IllegalArgumentException("'CKA_VALUE' is required");
    }

    this.certificateType = defaultCertificateType;
    this.ckaSubject = ckaSubject;
    this.ckaId = ckaId;
    // The DER bytes are kept by reference, not copied.
    this.value = certDerValue;
    this.certDefnId = certDefnId;
    this.capiKeyContainerName = capiKeyContainerName;
  }

  public long getCkaCertificateType() {
    return this.certificateType;
  }

  public byte [] getCkaSubject() {
    return this.ckaSubject;
  }

  public byte [] getCkaId() {
    return this.ckaId;
  }

  public byte [] getValue() {
    return this.value;
  }

  public EntrustCertInfoId getCertDefnId() {
    return certDefnId;
  }

  public String getCAPIKeyContainerName() {
    return capiKeyContainerName;
  }
}
