package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * CertVerifier ties a root of trust, a certificate store, revocation checking and an optional directory
 * together to validate X.509 certificates.
 */

public class CertVerifier implements ValidationInfo
{
  /**
   * Certificate store used to build and validate certification paths.
   */

  private CollectionCS cs = null;


  /**
   * ExtensionTester object used internally by this package.
   */

  private ExtensionTester extensionTester = null;

  /**
   * CollectionRS object holding revocation information.
   */

  private CollectionRS rs = null;

  /**
   * UserRevocationInfo object that records which revocation policies to apply to each certificate
   */

  private UserRevocationInfo revocationInfo = null;

  /**
   * RevocationManager that collates and manages the RevocationChecker objects used to test certificates.
   */

  private RevocationManager rm = null;

  /**
   * X509Certificate The root of trust for all end-entities to be verified
   */

  private X509Certificate rootCA;

  /**
   * Directory used to look up certificates and revocation information.
   */

  private LdapDirectory directory = null;

  /**
   * Options object to override internal default options.
   */

  private ClientSettings options = null;


  /**
   * Construct a CertVerifier from a single X.509 certificate
   *
   * @param rootCertificate the only root of trust certificate accepted
   */

  public CertVerifier(X509Certificate rootCertificate, LdapDirectory d, ClientSettings clientOpts)
  {
    // A null root is rejected before any field is set, so the object is never built without a root
    // of trust.
    if (rootCertificate == null)
      throw new IllegalArgumentException("A root of trust is required");

    this.rootCA = rootCertificate;
    directory = d;

    //check if the certificate has expired.

    try
    {
      // Validity is checked here before the signature check at 125; the array constructor checks
      // them in the opposite order. An expired root aborts construction, while a root that is not
      // yet valid is still accepted.
      rootCA.checkValidity();
    } catch (CertificateExpiredException cee) {
        throw new RuntimeException("The Certificate has expired and cannot be used to verify certificates: " + cee, cee);
    } catch (CertificateNotYetValidException exy) {
      //not-yet-valid roots are accepted
    }

    // Options are assigned before the stores and testers below receive "this", so
    // getClientSettings() is already non-null while they are built.
    if (clientOpts == null)
      options = new ClientSettings();
    else //user has provided his or her own options
      options = clientOpts;

    this.cs = new CollectionCS(this);
    extensionTester = new ExtensionTester(this);
    this.rs = new CollectionRS(this);
    rm = new RevocationManager(this);
    // The collection revocation store is registered with this manager. The constructors taking
    // UserRevocationInfo replace this manager afterwards, but getRevocationStore() still returns
    // this store.
    rm.addRevocationChecker(rs);

    // CRLs are required only when a directory is supplied. This is set only during construction;
    // setDirectory does not change it.
    if (d == null)
      rs.requireCRL(false);
    else
      rs.requireCRL(true);

    try
    {
      // Only a self-signed root has its signature verified. A root issued by another CA is
      // accepted without a signature check.
      if (rootCertificate.isSelfSigned())
        rootCertificate.verify();
    } catch (Exception e) {
      throw new RuntimeException("Failed to verify the signature on the provided root of trust certificate: " + e);
    }

    //register the root with the shared certificate graph
    CertificateGraph.Graph().addCertificate(rootCertificate);
  }

  /**
   * Construct a CertVerifier from an array of root-of-trust certificates. The first CA certificate found in the
   * array becomes the root of trust; all supplied certificates are added as trusted certificates.
   *
   * @param rootsOfTrust the X509Certificate[] of certificates used to validate all INPUT certificate. One of the certificates in this array must be a CA certificate.
   */
  public CertVerifier(X509Certificate[] rootsOfTrust, LdapDirectory d, ClientSettings clientOptions) throws CertificationRootException
  {
    if (rootsOfTrust == null || rootsOfTrust.length == 0)
      throw new CertificationRootException("No root-of-trust certificates were provided.");

    this.directory = d;

    if (clientOptions == null)
      options = new ClientSettings();
    else //user has provided his or her own options
      options = clientOptions;


    extensionTester = new ExtensionTester(this);
    rs = new CollectionRS(this);
    rm = new RevocationManager(this);
    rm.addRevocationChecker(rs);

    if (d == null)
      rs.requireCRL(false);
    else
      rs.requireCRL(true);

    X509Certificate rootOfTrust = null;

    // The first CA certificate in array order wins, and the later ones are not examined.
    for (int index = 0; index < rootsOfTrust.length; index++)
    {
      X509Certificate aRoot = rootsOfTrust[index];

      try
      {
        BasicConstraints bc = (BasicConstraints)aRoot.getExtension(BasicConstraints.oid);

        // If BasicConstraints is present with the CA flag false, the certificate is skipped and
        // KeyUsage is not consulted. KeyUsage is only a fallback when BasicConstraints is absent.
        if (bc != null)
        {
          if (bc.ca())
          {
            rootOfTrust = aRoot;
            break;
          }
        }
        else  //CA flag could be missing in v1 certs
        {
          KeyUsage ku = (KeyUsage)aRoot.getExtension(KeyUsage.oid);
          if (ku != null && (ku.get() & 0x20) != 0) //keyCertSign bit
          {
            rootOfTrust = aRoot;
            break;
          }
        }
      } catch (X509ExtensionInitException e) {
        //unreadable extension; skip this certificate
      }
    }

    // A non-empty array that contains no CA certificate, or only certificates with unreadable
    // extensions, fails here.
    if (rootOfTrust == null) 
      throw new CertificationRootException("No CA certificate was found in the root-of-trust certificates provided.");
    else
      this.rootCA = rootOfTrust;


    try
    {
      if (rootOfTrust.isSelfSigned()) //we only check self-signed signatures
        rootOfTrust.verify();
    } catch (Exception e) {
      throw new CertificationRootException("Failed to verify the signature on the provided root of trust certificate: " + e);
    }

    try
    {
      // Here the signature is checked first and validity second, and an expired root is reported
      // as a checked CertificationRootException.
      rootOfTrust.checkValidity();
    } catch (CertificateExpiredException cee) {
      throw new CertificationRootException("The Certificate has expired and cannot be used to verify certificates: " + cee, cee);
    } catch (CertificateNotYetValidException exy) {
      //not-yet-valid roots are accepted
    }

    // The certificate store is created last in this constructor, so getCertificateStore() returns
    // null while the tester and revocation objects above are being built.
    cs = new CollectionCS(this);
    // Every supplied certificate is added as trusted, not only the chosen root. Non-CA
    // certificates and ones skipped for unreadable extensions are included. Unlike the
    // single-certificate constructor, no root is added to the shared CertificateGraph here.
    cs.addTrustedCertificates(rootsOfTrust);
  }

  /**
   * Construct a CertVerifier from a single X.509 certificate
   *
   * @param rootCertificate	the only root of trust certificate accepted
   * @param revInfo 	Specifies which revocation checking policy will be set on each certificate
   */

  public CertVerifier(X509Certificate rootCertificate, LdapDirectory d, ClientSettings clientOpts, UserRevocationInfo revInfo)
  {
    this(rootCertificate, d, clientOpts);

    // A null revInfo keeps the manager built by the delegated constructor, and revocationInfo
    // stays null.
    if (revInfo != null)
    {
      revocationInfo = revInfo;
      // This replaces the manager that the delegated constructor built.
      rm = revocationInfo.createRevocationManager(this);
    }
  }

  /**
   * Construct a CertVerifier from an array of root-of-trust certificates. The first CA certificate found in the
   * array becomes the root of trust; all supplied certificates are added as trusted certificates.
   *
   * @param revInfo 	Specifies which revocation checking policy will be set on each certificate
   * @param rootsOfTrust the X509Certificate[] of certificates used to validate all INPUT certificate. One of the certificates in this array must be a CA certificate.
   */

  public CertVerifier(X509Certificate[] rootsOfTrust, LdapDirectory d, ClientSettings clientOpts, UserRevocationInfo revInfo) throws CertificationRootException
  {
    this(rootsOfTrust, d, clientOpts);

    if (revInfo != null)
    {
      revocationInfo = revInfo;
      rm = revocationInfo.createRevocationManager(this);
    }
  }

  public CollectionCS getCertificateStore()
  {
    return cs;
  }

  /**
   * Returns the ExtensionTester instance associated with this CertVerifier.
   */

  public ExtensionTester getExtensionTester()
  {
    return extensionTester;
  }

  /**
   * Returns the revocation store configured for this CertVerifier.
   *
   * @return The revocation store in use
   */

  public CollectionRS getRevocationStore()
  {
    return rs;
  }

  /**
   * Returns the RevocationChecker object configured for this CertVerifier.
   *
   * @return The RevocationChecker object in use
   */

  public RevocationChecker getRevocationChecker()
  {
    return rm;
  }

  /**
   * Returns the Directory source to be used with this object.
   *
   * @return The Directory source in use.
   */

  public LdapDirectory getDirectory()
  {
    return directory;
  }

  /**
   * Sets the Directory source to be used with this CertVerifier.
   *
   * @param d The new Directory to use.
  	 */
  public void setDirectory(LdapDirectory d)
  {
    this.directory = d;
  }

  /**
   * Sets the revocation policy and rebuilds the revocation manager for it.
   */

  public void setRevocationInfo(UserRevocationInfo revInfo)
  {
    revocationInfo = revInfo;
    // Unlike the constructors, a null revInfo is not skipped here and causes a
    // NullPointerException.
    rm = revocationInfo.createRevocationManager(this);
  }

  /**
   * Returns the RevocationManager currently in use by this object.
   */


  public RevocationManager getRevocationManager()
  {
    return rm;
  }

  /**
   * Return the root of trust certificate for this CertVerifier
   */
  public X509Certificate getRootOfTrust()
  {
    return rootCA;
  }

  public X509Certificate[] getRootsOfTrust()
  {
    return cs.getRootsOfTrust();
  }

  public ClientSettings getClientSettings()
  {
    return options;
  }

  /**
   * Validate a X509Certificate certificate using the certificate store of this CertVerifier.
   *
   * @param toValidate               is the X509Certificate to validate
   * @return The verified certification path to the certificate
   * @exception CertificationException thrown when the directory is unavailable or a signature validation or revocation test fails.
   * @see CollectionCS#validate(X509Certificate)
   */
  public X509Certificate[] validate(X509Certificate toValidate) throws CertificationException
  {
    String msg = null;

    // Directory availability is checked only by this overload. validate(X509Certificate, Date)
    // goes straight to the store. With no directory, the check is skipped.
    if (directory != null && ! directory.isAvailable())
    {
      msg = "The Directory is not available.";
      
      // The URL is included in the message only for JNDIDirectory; other directory types get the
      // generic text.
      if (directory instanceof JNDIDirectory) 
      {
        String url = ((JNDIDirectory)directory).getURL();
        msg = "The Directory at \"" + url + "\" is not available.";
      }

      throw new CertificationException(msg);
    }

    X509Certificate[] path = cs.validate(toValidate);

    return path;
  }

  /**
   * Validate a X509Certificate certificate at the given date using the certificate store of this CertVerifier.
   *
   * @param toValidate               the X509Certificate to validate
   * @param date the Date to use to verify the certificates in the path
   * @return The verified certification path to the certificate
   * @exception CertificationException thrown when a signature validation or revocation test fails.
   * @exception RevocationWarningException thrown when no revocation information is available, but revocation is checked soft-fail
   * @see CollectionCS#validate(X509Certificate, Date)
   */
  public X509Certificate[] validate(X509Certificate toValidate, Date date) throws CertificationException, RevocationWarningException
  {
    return cs.validate(toValidate, date);
  }

  public UserRevocationInfo getRevocationInfo()
  {
    return revocationInfo;
  }
}
