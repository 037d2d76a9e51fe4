package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**
 * The <b>CapiCredentialReader</b> class reads credentials from CAPI
 * compliant cryptography modules.
 */
public final class CapiCredentialReader extends CredentialReader {
  /**
   * Designated constructor for the <b>CapiCredentialReader</b> class.
   *
   * @param identity The CAPI identity from which the credential will be
   *          read.
   */
  public CapiCredentialReader(CapiIdentity identity) {
    super();
    // The identity is wrapped as the source, and credentials are read from it later.
    credentialSource = new CapiCredentialSource(identity);
  }

  /**
   * This takes the certificate contexts directly instead of a CapiIdentity.
   */
  public CapiCredentialReader(CertContext[] keyAndEncryptionCert) {
    credentialSource = new CapiCredentialSource(keyAndEncryptionCert);
  }

  /**
   * Returns the type for the <b>CapiCredentialReader</b> class.
   */
  public String getType() {
    return "CapiCredentialReader";
  }
}
