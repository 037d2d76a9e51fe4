package com.solrator.toolkit.ssl;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * EntrustChainVerifier is the chain verifier required to be used with the EntrustSessionManager, and is
 * part of the Entrust ToolKit Internals implementation of the IAIK Java SSL API.<P>
 * An instance of this class will verify certificates in a certificate chain provided by the said chain, 
 * in an SSL session using the Entrust ToolKit Internals.
 *
 * <P>To use it - simply initialize it with the User of the Entrust ToolKit
 * Internals, as follows:
 *<PRE>
 *EntrustChainVerifier entrustChainVerifier=new EntrustChainVerifier(user);
 *SSLContext sslContext=SSLContext.getInstance("TLS");
 *sslContext.init(null,null,null,null,entrustChainVerifier);
 *SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();
 *SSLServerSocket svrSock=(SSLServerSocket)ssf.createServerSocket(portNumber,50);
 *</PRE>
 * 
 *  @see com.solrator.toolkit.x509.CertVerifier
 *  @see EntrustSessionManager
 */

public class EntrustChainVerifier extends ChainVerifier
{
  /**
   * Validation and added trusted certificates go to certStore; trustedPrincipals only records
   * subject names for size() and getTrustedPrincipals().
   */
  CollectionCS certStore=null;
  Vector trustedPrincipals=null;

  /**
   * Construct a EntrustChainVerifier object for the given User
   * of the Entrust ToolKit Internals.
   *
   * @param user a User object for which the EntrustChainVerifier should be
   * constructed.
   * @exception UserNotLoggedInException indicates the user is not logged in
   * @see com.solrator.toolkit.User
   */ 
  public EntrustChainVerifier(User user) throws UserNotLoggedInException
  {
    super();
    certStore=user.getCertificateStore();
    // The subject of the user's CA certificate is the first trusted principal, so size() starts at
    // 1.
    Principal princ=user.getCaCertificate().getSubjectDN();
    trustedPrincipals=new Vector();
    trustedPrincipals.addElement(princ);
  }

  /**
   * Construct a EntrustChainVerifier object for the given
   * CertVerifier of the Entrust ToolKit Internals.
   *
   * @param certVerify a CertVerifier object for which the EntrustChainVerifier
   * should be constructed.
   * @param cacert a trusted certificate used to establish trust.
   * @see com.solrator.toolkit.x509.CertVerifier
   */ 
  public EntrustChainVerifier(CertVerifier certVerify, X509Certificate cacert)
  {
    super();
    // The store comes from the CertVerifier. Only cacert's subject is recorded here; cacert itself
    // is not added to the store by this constructor.
    certStore=certVerify.getCertificateStore();
    Principal princ=cacert.getSubjectDN();
    trustedPrincipals=new Vector();
    trustedPrincipals.addElement(princ);
  }
  
  /**
   * Adds a trusted CA certificate.
   * A X.509 CA certificate is added to the certStore certificate store in the
   * Entrust ToolKit Internals.
   * @param cacert a CA X.509 certificate which is added to the certStore.
   */
  @Override
  public synchronized void addTrustedCertificate(java.security.cert.X509Certificate cacert)
  {
    // Null is ignored. The principal is recorded only after the store call succeeds, so any
    // exception caught below leaves the principal list unchanged.
    if(cacert!=null) {
      try {
        Principal princ=null;
        // IAIK certificates go straight to the store. Other JCA implementations are rebuilt from
        // their encoding first.
        if(cacert instanceof X509Certificate) {
          certStore.addTrustedCertificate((X509Certificate)cacert);
          princ=cacert.getSubjectDN();
          // Vector does not check for duplicates, so adding the same CA twice records its
          // principal twice.
          trustedPrincipals.add(princ);
          return;
        }
        byte[] data=cacert.getEncoded();
        X509Certificate x509cert=new X509Certificate(data);
        certStore.addTrustedCertificate(x509cert);
        princ=x509cert.getSubjectDN();
        trustedPrincipals.add(princ);
      }
      catch(CertificateEncodingException cee) {
        throw new IllegalArgumentException("CA certificate could not be encoded", cee);
      }
      catch(CertificateException ce) {
        throw new IllegalArgumentException("CA certificate could not be parsed", ce);
      }
      catch(CertificationRootException cre) {
        throw new IllegalArgumentException("CA certificate was rejected by the certificate store", cre);
      }
    }
  }
  
  /**
   * Currently, unused.
   * @param x509cert a CA X509 Certificate which is removed from the certificate
   * verifier list of trusted CA certificates.
   */
  @Override
  public void removeTrustedCertificate(java.security.cert.X509Certificate x509cert)
  {
  }
  
  /**
   * Currently, unused.
   */
  @Override
  public void clearTrustedCertificates()
  {
  }
  
  /**
   * Get the number of trusted certificate principals known to this verifier.
   * @return Number of trusted principals.
   */
  @Override
  public synchronized int size()
  {
    // Duplicate principals are counted once per addition.
    return trustedPrincipals.size();
  }

  /**
   * Get the list of trusted certificate principals for the verifier.
   */
  @Override
  public synchronized Enumeration getTrustedPrincipals()
  {
    // The lock is held only while the Enumeration is created, not while the caller walks it.
    return trustedPrincipals.elements();
  }
  
  /**
	   * verifyChain validates the chain using the Entrust ToolKit
	   * certificate store
	   * @param cert a certificate chain
	   * @return true if the chain is good. false otherwise
	   */
  @Override
  public boolean verifyChain(java.security.cert.X509Certificate[] cert,
				 SSLTransport transport)
  {
    try {
      // cert[0] is the end-entity certificate. An empty array throws here, is caught below, and
      // the method returns false.
      java.security.cert.X509Certificate toValidate=cert[0]; // the user certificate 
      CertificateGraph graph=CertificateGraph.Graph();
      for(int i=1;i<cert.length;i++) {
        // add the remaining chain certificates to the certificate graph;
        // the first certificate in the chain is the user certificate; skip it
        graph.addCertificate((X509Certificate)cert[i]);  
      }
      // Only cert[0] is validated against the store. Returning normally means the chain is good,
      // and any exception, runtime ones included, makes the result false.
      certStore.validate((X509Certificate)toValidate);
      return true;
    }
    catch(Exception e) {
      // just absorb the Exception
    }
    return false;
  }
  
}
