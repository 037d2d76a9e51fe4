package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;

/**
 * Rejects CRL entries on validation, since indirect CRLs are not supported.
 */
public class CertificateIssuerCRLEntryTestlet implements CRLEntryTestlet
{
  /** Does nothing.*/
  public void init(X509CRL crl, TestletDataSet data) {}

  /** Does nothing. */
  public void notify(V3Extension ext, TestletDataSet data)
  {
  }

  /** Throws ExtensionException since this implementation does not support 
      indirect CRLs.*/
  public void validate(RevokedCertificate cert, TestletDataSet data)
    throws ExtensionException
  {
    // Every entry that reaches validate is rejected, so any CRL entry carrying this extension
    // fails.
    throw new ExtensionException("Indirect CRLs are not supported by the Toolkit");
  }

  /** Does nothing. */
  public void reset(TestletDataSet data) {}
}
