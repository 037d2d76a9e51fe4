package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.x509.X509Certificate;

/**
 * Chain verifier built from an Entrust user or a CertVerifier; removing and clearing trusted
 * certificates have no effect in this class.
 */
public class EntrustChainVerifier extends ChainVerifier {

  /**
   * Construct a chain verifier for the given user.
   * @param user the user whose credentials assist with verification.
   * @exception UserNotLoggedInException if the user is not logged in.
   */
  public EntrustChainVerifier(User user) throws UserNotLoggedInException {
    super(user);
  }

  /**
   * Construct a chain verifier.
   * @param verifier a CertVerifier object
   * @param caCert a CA certificate (not used)
   */
  public EntrustChainVerifier(CertVerifier verifier,
    iaik.x509.X509Certificate caCert) {
    // The CA certificate argument is ignored; only the verifier is passed to the superclass.
    super(verifier);
  }

  /**
   * Remove a trusted certificate. Does nothing.
   * @param cert the certificate to remove from the trust store.
   */
  @Override
  public void removeTrustedCertificate(java.security.cert.X509Certificate cert) {

  }

  /**
   * Clear all trusted certificates. Does nothing.
   */
  @Override
  public void clearTrustedCertificates() {

  }

}
