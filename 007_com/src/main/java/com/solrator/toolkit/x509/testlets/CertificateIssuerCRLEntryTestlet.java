package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;

/**
 * The CertificateIssuerCRLEntryTestlet handles the CertificateIssuer CRL entry extension.
 * 
 * Indirect CRLs are not supported, so any CRL entry carrying this extension is rejected.
 * 
 */
public class CertificateIssuerCRLEntryTestlet implements CRLEntryTestlet 
{
  public void reset(TestletDataSet tds)
  {
    //No state
  }

  /**
   * Rejects the CRL entry, since indirect CRLs are not supported.
   */
  public void validate(RevokedCertificate cert, TestletDataSet tds) throws ExtensionException
  {
    // Always throws, so any CRL holding an entry with the CertificateIssuer extension fails
    // ExtensionTester.validate.
    throw new ExtensionException("Indirect CRLs are not supported by the Toolkit");
  }

  /**
   * notify that the following extension exist. This is called before validate
   * to ensure that all extensions have been parsed.
   */
  public void notify(V3Extension obj, TestletDataSet tds)
  {
    //Nothing to record
  }

  /**
   * ExtensionTester calls this once per CRL, even when no entry carries the extension.
   */
  public void init(X509CRL crl, TestletDataSet tds)
  {
    //Nothing to set up, as indirect CRLs are not supported.
  }
}
