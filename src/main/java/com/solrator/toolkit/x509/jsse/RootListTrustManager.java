package com.solrator.toolkit.x509.jsse;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 *
 * This class implements a basic and partial TrustStrategy, used as a fallback when a more complete trust strategy is not available. It just compares the supplied trust to a list of
 * trusted certificates.
 *
 */
class RootListTrustManager implements TrustChainChecker {

   /**
    * Certificate store to be used for peer authentication.
    */
   private X509Certificate[] roots = null;

   /**
    * Debug switch, to turn on verbose outputs.
    */
   private boolean debug = false;

   /**
    * Stores the supplied trust locally. No dynamic retrieval of CRLs or certificates is performed.
    *
    * @param rootCerts
    * The trusted root certificates
    */
   RootListTrustManager(X509Certificate[] rootCerts) {
      this.roots = rootCerts;
   }

   /**
    * Returns trusted certificates.
    *
    * @return An array of trusted certificates
    */
   public X509Certificate[] getAcceptedIssuers() {
      return this.roots;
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
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!isClientTrusted(chain)) {
         throw new CertificateException("Certificate chain from client is not trusted");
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
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!isServerTrusted(chain)) {
         throw new CertificateException("Certificate chain from server is not trusted");
      }
   }

   public boolean isClientTrusted(X509Certificate[] chain) {
      return isServerTrusted(chain);
   }

   public boolean isServerTrusted(X509Certificate[] chain) {
      if (roots == null) {
         return false;
      }
      if (chain == null) {
         return false;
      }
      for (int i = 0; i < roots.length; i++) {
         X509Certificate root = roots[i];
         if (root == null) {
            continue;
         }
         boolean signatureVerified = true;
         for (int j = 0; j < chain.length; j++) {
            try {
               chain[j].checkValidity();
               if (j < (chain.length - 1)) {
                  chain[j].verify(chain[j + 1].getPublicKey());
                  if (chain[j + 1].getBasicConstraints() < 0) {
                     signatureVerified = false;
                  }
               }
            } catch (Exception error) {
               signatureVerified = false;
            }
         }
         boolean foundRoot = false;
         if (signatureVerified) {
            for (int k = 0; k < chain.length; k++) {
               if (debug) {
                  System.out.println("Subject of ROT certificate: " + root.getSubjectDN());
                  System.out.println("Issuer of chain certificate: " + chain[k].getIssuerDN());
               }
               if (isIssuerOf(root, chain[k])) {
                  try {
                     chain[k].verify(root.getPublicKey());
                     if (debug) {
                        System.out.println("Verified link from: " + root.getSubjectDN() + " to " + chain[k].getSubjectDN());
                     }
                     foundRoot = true;
                  } catch (Exception error) {
                  }
               }
            }
            if (foundRoot) {
               return true;
            }
         }
      }
      return false;
   }

   private boolean isIssuerOf(java.security.cert.X509Certificate caCertificate, java.security.cert.X509Certificate subjectCertificate) {
      boolean isIssuer = false;
      if (caCertificate == null || subjectCertificate == null) {
         return false;
      }
      try {
         isIssuer = iaik.x509.X509Certificate.isIssuer(new iaik.x509.X509Certificate(caCertificate.getEncoded()), new iaik.x509.X509Certificate(subjectCertificate.getEncoded()));
      } catch (CertificateEncodingException e) {
         // Do nothing as this method lacks the ability to report exceptions
      } catch (CertificateException e) {
         // Do nothing as this method lacks the ability to report exceptions
      }
      return isIssuer;
   }

}
