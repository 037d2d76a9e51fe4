/*
 * Enforces BasicConstraints along a certificate chain. init adds a BasicConstraintsData entry to
 * the shared TestletDataSet, and notify stores each certificate's extension there. validate reads
 * and updates the remaining path length in that entry for each chain position.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

/**
 * Checks the BasicConstraints extension and the remaining path length
 * along a certificate chain.
 */
public class BasicConstraintsCertTestlet implements CertTestlet
{
  private X509Certificate[] chain = null;

  public void init(X509Certificate[] certChain, TestletDataSet testletData)
  {
    chain = certChain;
    testletData.addElement(new BasicConstraintsData(certChain));
  }

  public void notify(V3Extension ext, TestletDataSet testletData)
  {
      BasicConstraintsData basicData = (BasicConstraintsData)testletData.getTestletData(BasicConstraints.oid);
      basicData.setExtension(ext);
  }


  public void validate(X509Certificate cert, TestletDataSet testletData)
    throws ExtensionException
  {
    int remainingDepth;
    BasicConstraints bc;
    BasicConstraintsData basicData;
    basicData = (BasicConstraintsData) testletData.getTestletData(BasicConstraints.oid);

    // The remaining path length is read from the shared entry, so it carries over from earlier
    // positions.
    remainingDepth = basicData.getMaxPathLength();
    

    // The certificate at the last position is not checked.
    if (testletData.getChainPosition() + 1 != chain.length)
    {
      // Self-issued certificates don't use up path length.
      if (!cert.isSelfIssued())
      {
         if (remainingDepth == 0) 
         {
             throw new ExtensionException("Path is too long - violates BasicConstraints.");
         } else {

           // Example: a remaining length of 2 is stored back as 1, and a later certificate that
           // finds 0 fails.
           remainingDepth--;
           basicData.restrictMaxPathLength(remainingDepth);
         }
      }
      

      bc = (BasicConstraints) basicData.getExtension();
      if (bc != null)
      {
        if (!bc.ca())
        {
          // a non-CA may not have any subordinate certificates ever; only allowed as end entity in last position
          if (!cert.equals(chain[chain.length -1]))
          throw new ExtensionException("BasicConstraints is invalid.");
        }

        // The certificate's own pathLenConstraint is applied after this position has been counted.
        basicData.restrictMaxPathLength(bc.getPathLenConstraint());
      }
    }
  }
  
  public void reset(TestletDataSet data) {}
}
