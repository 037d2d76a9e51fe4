package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * A <code>CapiCredentialWriter</code> is used to create and delete
 * <code>CapiPrivateKeys</code> and <code>X509Certificates</code> in the
 * Microsoft CAPI store.
 *
 **/
public class CapiCredentialWriter extends CredentialWriter {

  /**
   * Removes the identity through a store opened for this call alone, so no CapiCredentialWriter
   * instance is needed.
   */
  public static void eraseIdentity(CapiIdentity identity)
  throws CapiException {
    new CapiCredentialStore(false).removeIdentity(identity);
  }

    /**
     * Get the type of object.  This always returns the <b>String</b>
     * 'CapiCredentialWriter'.
     */
    public String getType() {
        return "CapiCredentialWriter";
    }

    /**
     * Create a new <code>CapiCredentialWriter</code>.
     *
     */
    public CapiCredentialWriter() {

        // The store created here is the one writePossible() consults.
        store = new CapiCredentialStore(false);

    }

}
