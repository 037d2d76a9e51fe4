package com.solrator.toolkit.x509.testlets;

import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;

/**
 * Definition of a <code>NULL</code> {@link CRLEntryTestlet}.
 * 
 */
public class NullCRLEntryTestlet implements CRLEntryTestlet
{
  
  
  /**
   * Constructor for the <code>NullCRLEntryTestlet</code> class.
   * 
   */
  public NullCRLEntryTestlet()
  {
  }

  /**
   * Initialise the testlet.
   * 
   * @param crl
   *          The {@link X509CRL} being tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void init( X509CRL crl, TestletDataSet testDataSet ) {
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
  }

  /**
   * Validate the given certificate in the context of the given data set.
   * 
   * @param cert
   *          The {@link RevokedCertificate} to be tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void validate( RevokedCertificate cert, TestletDataSet testDataSet )     
  {
  }

  /**
   * Reset the testlet.
   * 
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void reset( TestletDataSet testDataSet ) { 
  }
}
