package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

/**
 * Definition of {@link CertTestlet} class for testing key usage extension. If
 * the key usage for a CA certificate was present and the keyCertSign bit was not
 * set then the CA certificate is not allowed to sign other certificates and
 * therefore must not be valid.
 * 
 */
public class KeyUsageCertTestlet implements CertTestlet {
  private X509Certificate caCertificate = null;

  private KeyUsage keyUsage = null;
  
  /**
   * Constructor.
   * 
   */
  public KeyUsageCertTestlet()  {  
  { 
  }  
  }

  /**
   * Initialise the testlet. 
   * 
   * @param chain
   *          The chain of {@link X509Certificate} s being tested.
   * @param dataSet
   *          The data set being used for the testing.
   */
  public void init( X509Certificate[] chain, TestletDataSet dataSet ) {
    caCertificate = chain[ chain.length - 1 ];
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
    keyUsage = ( KeyUsage ) extension;
  }

  /**
   * Validate the given certificate in the context of the given data set.
   * 
   * @param cert
   *          The {@link X509Certificate} to be tested.
   * @param testDataSet
   *          The data set being used for the testing.
   * @throws ExtensionException
   *           If a failure of the test occurs.
   */
  public void validate( X509Certificate cert, TestletDataSet testDataSet )
      throws ExtensionException {
    if( !cert.equals( caCertificate ) ) {
      if( !keyUsage.getBooleanArray()[ 5 ] ) {
        throw new ExtensionException(
          "The specified CA does not have certificate signing privileges." );
      }
    }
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
