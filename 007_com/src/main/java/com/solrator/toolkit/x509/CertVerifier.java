/*
 * Builds a certificate verifier around one root of trust, an optional directory and client
 * settings, then hands path validation to a certificate store. Each constructor sets the directory
 * and settings first and then creates the extension tester, revocation store and certificate
 * store, passing this verifier to each. CRLs are required only when a directory is supplied. The
 * array constructor picks its root from the supplied certificates and adds all of them to the
 * store. The single-root constructor instead registers the root in the shared CertificateGraph
 * singleton.
 */
package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.util.Date;

public
class CertVerifier
    implements ValidationInfo
{
  private ClientSettings clientSettings;
  private LdapDirectory directory;
  private X509Certificate rootOfTrust;
  private CollectionRS revocationStore;
  private ExtensionTester extensionTester;
  private CollectionCS certificateStore = null;

  public X509Certificate[]
  validate(X509Certificate cert, Date timeToValidate)
    throws RevocationWarningException,
    CertificationException
  {
    // Unlike the one-argument overload, this skips the directory-availability check and delegates
    // straight to the store.
    return certificateStore.validate(cert, timeToValidate);
  }

  public X509Certificate[]
  validate(X509Certificate cert)
    throws CertificationException
  {
    // A null directory is never checked, so validation proceeds without it.
    if (directory != null && !directory.isAvailable()) {
      String msg = "The Directory is not available.";
      if (directory instanceof JNDIDirectory) {
	// Only a JNDI directory can report its URL, so other directories get the generic message.
	String url = ((JNDIDirectory)directory).getURL();
	msg = "The Directory at \"" + url + "\" is not available.";
      }
      throw new CertificationException(msg);
    }
    return certificateStore.validate(cert);
  }

  public ClientSettings
  getClientSettings()
  {
    return clientSettings;
  }

  public X509Certificate[]
  getRootsOfTrust()
  {
    return certificateStore.getRootsOfTrust();
  }

  public X509Certificate
  getRootOfTrust()
  {
    return rootOfTrust;
  }
    
  public void
  setDirectory(LdapDirectory theDirectory)
  {
    directory = theDirectory;
  }
        
  public LdapDirectory
  getDirectory()
  {
    return directory;
  }
    
  public CollectionRS
  getRevocationStore()
  {
    return revocationStore;
  }
    
  public ExtensionTester
  getExtensionTester()
  {
    return extensionTester;
  }

  public CollectionCS
  getCertificateStore()
  {
    return certificateStore;
  }

  public
  CertVerifier(X509Certificate[] rootsOfTrust, LdapDirectory directory,
    ClientSettings clientSettings)
    throws CertificationRootException
  {
    // Fields are reset before the argument check, so a rejected call never leaves half-set state
    // behind.
    extensionTester = null;
    revocationStore = null;
    this.directory = null;
    this.clientSettings = null;

    // A null or empty array is rejected before anything else is built.
    if (rootsOfTrust == null || rootsOfTrust.length == 0) {
      throw new CertificationRootException("No root-of-trust certificates were provided.");
    }
    this.directory = directory;
    // A null argument is replaced by default settings, so getClientSettings never returns null
    // after construction.
    if (clientSettings == null) {
      this.clientSettings = new ClientSettings();
    } else {
      this.clientSettings = clientSettings;
    }
        
    extensionTester = new ExtensionTester(this);
    revocationStore = new CollectionRS(this);
    // CRLs are mandatory only when there is a directory to fetch them from.
    if (directory == null) {
      revocationStore.requireCRL(false);
    } else {
      revocationStore.requireCRL(true);
    }
    // Find the root.
    for (int i = 0; i < rootsOfTrust.length; i++) {
      X509Certificate cert = rootsOfTrust[i];
      try {
	// The first certificate in array order that qualifies becomes the root. A certificate with
	// basic constraints but no CA flag is skipped, and its key usage is never consulted.
	BasicConstraints bc = (BasicConstraints)
	  cert.getExtension(BasicConstraints.oid);
	if (bc != null) {
	  if (bc.ca()) {
	    rootOfTrust = cert;
	    break;
	  }

	} else {
	  KeyUsage ku = (KeyUsage)
	    cert.getExtension(KeyUsage.oid);

	  // Key usage decides only when basic constraints are absent. A set 0x20 bit in the key-usage
	  // value qualifies the certificate.
	  if (ku != null && (ku.get() & 0x20) != 0) {
	    rootOfTrust = cert;
	    break;
	  }
	}
      } catch (X509ExtensionInitException e) {
	// skip certificates whose extensions cannot be parsed
      }
    }
    if (rootOfTrust == null) {
      throw new CertificationRootException("No CA certificate was found in the root-of-trust certificates provided.");
    }
    try {
      // self verify the root if we can
      if (rootOfTrust.isSelfSigned()) {
	// Only a self-signed root is checked against its own key. Any other chosen root is accepted
	// without a signature check.
	rootOfTrust.verify();
      }
    } catch (Exception ex) {
      // Any verification failure, checked or unchecked, is reported as a root error.
      throw new CertificationRootException("Failed to verify the signature on the provided root of trust certificate: " + ex);
    }
    // Create the certificate store and add the roots of trust
    certificateStore = new CollectionCS(this);
    // Every supplied root is added to the store, not only the one chosen above.
    certificateStore.addTrustedCertificates(rootsOfTrust);
  }

  /**
   * This constructor does no CA check on the root. It fails with unchecked exceptions rather than
   * CertificationRootException.
   */
  public
  CertVerifier(X509Certificate theRootOfTrust,
    LdapDirectory theDirectory, ClientSettings theClientSettings)
  {
    extensionTester = null;
    revocationStore = null;
    this.directory = null;
    this.clientSettings = null;

    if (theRootOfTrust == null) {
      throw new IllegalArgumentException("A root of trust is required");
    }
    // Assign the root-of-trust
    rootOfTrust = theRootOfTrust;
    directory = theDirectory;
    if (theClientSettings == null) {
      clientSettings = new ClientSettings();
    } else {
      clientSettings = theClientSettings;
    }
    // Create CertificateStore
    certificateStore = new CollectionCS(this);
    // Create the user extension tester
    extensionTester = new ExtensionTester(this);
    // Create the revocation store
    revocationStore = new CollectionRS(this);
    if (directory == null) {
      revocationStore.requireCRL(false);
    } else {
      revocationStore.requireCRL(true);
    }
    // After this check, the root is added to the shared graph as untrusted. The graph silently
    // skips it if it has already expired.
    try {
      // self verify the root if we can
      if (rootOfTrust.isSelfSigned()) {
	rootOfTrust.verify();
      }
    } catch (Exception ex) {
      // Verification failures surface as an unchecked exception here.
      throw new RuntimeException("Failed to verify the signature on the provided root of trust certificate: " + ex);
    }
    // Initialize graph with the root-of-trust
    CertificateGraph.Graph().addCertificate(rootOfTrust);
  }
}
