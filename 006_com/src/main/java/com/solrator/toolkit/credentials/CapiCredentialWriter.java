package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * The <b>CapiCredentialWriter</b> class writes credentials to CAPI compliant
 * cryptography modules and erases existing CAPI identities.
 *
 * @see CapiCredentialReader
 *
 */
public class CapiCredentialWriter extends CredentialWriter {

  /**
   * Creates a new <b>CapiCredentialWriter</b> object.
   */
  public CapiCredentialWriter() {
    super();
    credentialStore = new CapiCredentialStore(false);
  }

  /**
   * Returns the type for the <b>CapiCredentialWriter</b> class.
   */
  public String getType() {
    return "CapiCredentialWriter";
  }

  /**
   * Erases the given identity from CAPI.
   *
   * @param identity The identity to erase from CAPI.
   */
  public static void eraseIdentity(CapiIdentity identity) throws CapiException {
    // Opens its own store with the same flag as the writer constructor, so no writer instance is
    // needed.
    new CapiCredentialStore(false).eraseIdentity(identity);
  }
}
