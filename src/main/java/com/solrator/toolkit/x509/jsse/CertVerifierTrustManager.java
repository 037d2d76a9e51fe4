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

/**
 *
 * This class implements the <code>CertVerifier</code> based trust manager strategy.
 *
 */
class CertVerifierTrustManager implements TrustChainChecker {

   /**
    * Certificate store to be used for peer authentication.
    */
   private CollectionCS certificateStore = null;


   /**
    * Builds a certificate store from the supplied trust, without a directory or client settings.
    *
    * @param certChain
    * A certification path for establishing trust
    * @exception java.security.cert.CertificateException
    * Certificate contained in the chain can not be handled by this <code>CollectionCS</code>
    * @exception com.solrator.toolkit.exceptions.CertificationRootException
    * If the roots of trust cannot be established
    */
   CertVerifierTrustManager(X509Certificate[] certChain) throws CertificateException, CertificationRootException {
      this(certChain, null, null);
   }


   /**
    * Uses the supplied <code>CollectionCS</code> for peer authentication.
    *
    * @param certificateStore
    * A certificate store containing trusted CAs
    */
   CertVerifierTrustManager(CollectionCS certificateStore) {
      this.certificateStore = certificateStore;
   }


   /**
    * Builds a certificate store from the supplied trust, directory and client settings.
    *
    * @param certChain
    * A certification path for establishing trust
    * @param directory
    * Directory to retrieve missing certificates from
    * @param clientSettings
    * A <code>ClientSettings</code> instance, detailing the set of client defined policies
    * @exception java.security.cert.CertificateException
    * Certificate contained in the chain can not be handled by this <code>CollectionCS</code>
    * @exception com.solrator.toolkit.exceptions.CertificationRootException
    * If the roots of trust cannot be established
    */
   CertVerifierTrustManager(X509Certificate[] certChain, LdapDirectory directory, ClientSettings clientSettings) throws CertificateException, CertificationRootException {
      // Convert between a Java chain and an IAIK chain
      iaik.x509.X509Certificate[] iaikCertChain = Util.convertCertificateChain(certChain);
      Util.arrangeCertificateChain(iaikCertChain, true);
      this.certificateStore = new CertVerifier(iaikCertChain, directory, clientSettings).getCertificateStore();
   }


   /**
    * Returns trusted certificates.
    *
    * @return An array of trusted certificates
    */
   public X509Certificate[] getAcceptedIssuers() {
      return this.certificateStore.getRootsOfTrust();
   }


   /**
    * Verifies that client certificates are signed by a trusted CA.
    *
    * @param chain
    * A certification path for establishing trust
    *
    * @exception java.security.cert.CertificateException
    * Certificate contained in the chain are not signed by a trusted CA
    *
    */
   public void checkClientTrusted(X509Certificate[] chain, String algorithm) throws CertificateException {
      try {
         validateChain(chain);
      } catch (Exception e) {
         throw new CertificateException("Certificate chain from client is not trusted: " + e);
      }
   }


   /**
    * Verifies that server certificates are signed by a trusted CA.
    *
    * @param chain
    * A certification path for establishing trust
    *
    * @exception java.security.cert.CertificateException
    * Certificate contained in the chain are not signed by a trusted CA
    *
    */
   public void checkServerTrusted(X509Certificate[] chain, String algorithm) throws CertificateException {
      try {
         validateChain(chain);
      } catch (Exception e) {
         throw new CertificateException("Certificate chain from server is not trusted: " + e);
      }
   }


   public boolean isClientTrusted(X509Certificate[] chain) {
      try {
         validateChain(chain);
         return true;
      } catch(Exception e) {
         return false;
      }
   }


   public boolean isServerTrusted(X509Certificate[] chain) {
      try {
         validateChain(chain);
         return true;
      } catch(Exception e) {
         return false;
      }
   }


   private void validateChain(X509Certificate[] chain) throws CertificateException, CertificationException {
      iaik.x509.X509Certificate[] iaikCertChain = Util.convertCertificateChain(chain);
      // Make the certificates of the chain available in the certificate graph.
      for (int i = 0; i < iaikCertChain.length; i++) {
         CertificateGraph.Graph().addCertificate(iaikCertChain[i]);
      }
      // Check each certificate in the chain against the trusted store.
      for (int i = 0; i < iaikCertChain.length; i++) {
         this.certificateStore.validate(iaikCertChain[i]);
      }
   }
}
