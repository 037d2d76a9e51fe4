package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

/**
 * Definition of {@link CRLTestlet} class for testing IssuingDistributionPoint
 * CRL extension. Indirect CRLs and CRLs that do not cover all revocation
 * reasons are rejected.
 * 
 */

public class IssuingDistributionPointCRLTestlet implements CRLTestlet {
  private X509Certificate issuerCertificate = null;
  
  private IssuingDistributionPoint issuingDistributionPoint = null;

  /**
   * Constructor.
   * 
   */
  public IssuingDistributionPointCRLTestlet()
  {  
  { 
  }  
  }

  /**
   * Initialise the testlet.
   * 
   * @param issuerCertificate
   *          The {@link X509Certificate} related to the CRL.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void init( X509Certificate issuerCertificate, TestletDataSet testDataSet )
  {
    this.issuerCertificate = issuerCertificate;
  }

  /**
   * Notify the testlet that an extension of this type is to be tested.
   * 
   * @param extension
   *          The {@link V3Extension} being tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void notify( V3Extension extension, TestletDataSet testDataSet ) {
    issuingDistributionPoint = ( IssuingDistributionPoint ) extension;
  }

  /**
   * Validate the given CRL in the context of the given data set.
   * 
   * @param crl
   *          The {@link X509CRL} to be tested.
   * @param testDataSet
   *          The data set being used for the testing.
   * @throws ExtensionException
   *           If a failure of the test occurs.
   */
  public void validate( X509CRL crl, TestletDataSet testDataSet )
      throws ExtensionException {
    if (issuingDistributionPoint.getIndirectCRL()) {
     throw new ExtensionException("Indirect CRLs are not supported by Toolkit");
    }
    
    if (issuingDistributionPoint.getReasonFlags() != -1) {
      throw new ExtensionException("The Toolkit only supports the CRL that " //$NON-NLS-1$
          + "covers all reasons.");
    }
  }

  /**
   * Reset the testlet.
   * 
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void reset( TestletDataSet testDataSet ) {
    this.issuingDistributionPoint = null;
  }
}
