package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * Definition of {@link CertTestlet} class for testing 
 * InhibitAnyPolicy. 
 * 
 */
public class InhibitAnyPolicyCertTestlet implements CertTestlet
{
  private X509Certificate[] chain = null;
  private InhibitAnyPolicy inhibitAnyPolicy = null;
  private int inhibitValue = -1;
  
  
  /**
   * Constructor for the <code>InhibitAnyPolicyCertTestlet</code> class.
   * 
   */ 

  public InhibitAnyPolicyCertTestlet()
  {  
  { 
  }  
  }

  /**
   * Initialise the testlet.
   * 
   * @param chain
   *          The chain of {@link X509Certificate} s being tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void init( X509Certificate[] chain, TestletDataSet testDataSet )
    
  {
    this.chain = chain;
  }

  /**
   * Notify the testlet that an extension of this type is to be tested.
   * 
   * @param extension
   *          The {@link V3Extension} being tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void notify( V3Extension extension, TestletDataSet testDataSet )  
    
  {
    inhibitAnyPolicy = ( InhibitAnyPolicy ) extension;
    inhibitValue = inhibitAnyPolicy.getInhibitAnyPolicy();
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
      throws ExtensionException
  {
    if( inhibitValue < 0 ) {
      throw new ExtensionException( "The value of Inhibit Any-Policy extension is negative." );
    }   
  }

  /**
   * Reset the testlet.
   * 
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void reset( TestletDataSet testDataSet )      
  {  
     this.inhibitAnyPolicy = null;
     this.inhibitValue = -1;
  }
}
