/*
 * Decides whether a peer's certificate chain is trusted for a TLS handshake by checking it against
 * a CollectionCS certificate store. The store is either passed in or built by CertVerifier from a
 * set of trusted certificates, with an optional LDAP directory and client settings. Every trust
 * check goes through validateChain. It converts the chain to iaik certificates, adds each one to
 * the process-wide CertificateGraph, then validates each one against the store. The boolean checks
 * turn any exception into false; the check methods rethrow it as a CertificateException.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.utils.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

class CertChainTrustManager implements TrustChainChecker
{

    /**
     * Set by a constructor and only read after that; every trust check validates against this
     * store.
     */
    private CollectionCS certStore = null;

    /**
     * Delegates with no directory and no client settings.
     */
    CertChainTrustManager(final X509Certificate certs[]) throws CertificateException, CertificationRootException {
        this(certs, null, null);
    }

    CertChainTrustManager(final CollectionCS certStore) {
      this.certStore = certStore;
    }

    CertChainTrustManager(final X509Certificate certs[], final LdapDirectory directory, final ClientSettings clientSettings)
        throws CertificateException, CertificationRootException {
        final iaik.x509.X509Certificate[] iaikChain = Util.convertCertificateChain(certs);
        // The store comes from CertVerifier, so any CertificateException or
        // CertificationRootException raised while building it escapes from the constructor.
        certStore = new CertVerifier(iaikChain, directory, clientSettings).getCertificateStore();
    }


    public X509Certificate[] getAcceptedIssuers() {
      return (X509Certificate[])certStore.getRootsOfTrust();
    }

    public boolean isClientTrusted(X509Certificate[] iaikChain)
    {
      boolean result = true;
      try
      {
        validateChain(iaikChain);
      }
      catch (Exception e)
      {
        // Any exception, checked or unchecked, yields false, and the cause is discarded.
        result = false;
      }
      return result;
    }

    public boolean isServerTrusted(X509Certificate[] iaikChain)
    {
      boolean result = true;
      try
      {
        validateChain(iaikChain);
      }
      catch (Exception e)
      {
        result = false;
      }
      return result;
    }

    public void checkClientTrusted (X509Certificate[] iaikChain, String authenticationAlgorithm) throws CertificateException {
      try {
        validateChain(iaikChain);
      }
      catch (Exception e) {
        // Only the original exception's text goes into the message; it is not attached as the
        // cause.
        throw new CertificateException("Certificate chain from client is not trusted: " + e);
      }
    }

    public void checkServerTrusted (X509Certificate[] iaikChain, String authenticationAlgorithm) throws CertificateException {
      try {
        validateChain(iaikChain);
      }
      catch (Exception e) {
        throw new CertificateException("Certificate chain from server is not trusted: " + e);
      }
    }

   /**
    * Add each certificate in the chain to the graph.  Then validate each certificate
    * against the certificate store.
    * @throws CertificateException
    * @throws CertificationException
    */
    private void validateChain(X509Certificate[] chain) throws CertificateException, CertificationException
    {
      final iaik.x509.X509Certificate[] iaikChain = Util.convertCertificateChain(chain);
      try
      {
        // Every certificate is added to the shared graph before any is validated, so a chain that
        // later fails validation still stays in the graph.
        for (int index = 0; index < iaikChain.length; index++)
        {
          CertificateGraph.Graph().addCertificate(iaikChain[index]);
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      // The first certificate that fails validation throws and ends the loop. If the converted
      // chain is empty, neither loop runs and the chain is accepted.
      for (int index = 0; index < iaikChain.length; index++)
      {
        certStore.validate(iaikChain[index]);
      }

    }
}
