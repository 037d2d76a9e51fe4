/*
 * Compares the AuthorityKeyIdentifier extension of a CRL with the certificate passed to init.
 * notify records the extension's serial number, issuer names and key identifier. validate checks
 * whichever of these were present against that certificate and throws ExtensionException on any
 * mismatch. reset clears them so values from one CRL don't carry into the next.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.util.Enumeration;

/** 
 * Checks a CRL's AuthorityKeyIdentifier extension against the certificate
 * given on initialization.
 */
public class AuthorityKeyIdentifierCRLTestlet implements CRLTestlet
{

  /**
   * Certificate given to init; reset keeps it, unlike the three extension values below.
   */
  private X509Certificate issuerCertificate = null;
  private BigInteger authoritySerialNumber = null;
  private GeneralNames authorityIssuerNames = null;
  private byte[] keyIdentifier = null;

  public void init(X509Certificate certificate, TestletDataSet testletData)
  {
    issuerCertificate = certificate;
  }

  public void notify(V3Extension ext, TestletDataSet testletData)
  {
    // Casting null succeeds, so a null extension leaves the earlier recorded values unchanged.
    AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) ext;
    if (ext != null)
    {
      authoritySerialNumber = aki.getAuthorityCertSerialNumber();
      authorityIssuerNames = aki.getAuthorityCertIssuer();
      keyIdentifier = aki.getKeyIdentifier();
    }
  }  

  public void validate(X509CRL crl, TestletDataSet testletData)
    throws ExtensionException
  {
    // test authorityCertSerialNumber and authorityCertIssuer
    if (authoritySerialNumber != null && authorityIssuerNames != null)
    {
      // Issuer and serial are checked only when the extension carries both; only the first issuer
      // name is used, and it is cast to a directory Name.
      Enumeration en = authorityIssuerNames.getNames();
      if (en == null) 
      {
        throw new ExtensionException("Invalid issuer name.");
      }
      GeneralName gn = (GeneralName) en.nextElement();

      if (gn == null) 
      {
        throw new ExtensionException("Invalid issuer name.");
      }
      Name authIssuer = (Name) gn.getName();

      if (authIssuer == null) 
      {
        throw new ExtensionException("Invalid issuer name.");
      }
      // test name equality
      if (!authIssuer.equals(issuerCertificate.getIssuerDN()))
      {
        throw new ExtensionException("Invalid issuer name.");
      }
      // Once the name matches the certificate's issuer DN, the serial number must also equal the
      // certificate's serial number.
      if (!(authoritySerialNumber.equals(issuerCertificate.getSerialNumber()))) 
      {
        throw new ExtensionException("Invalid issuer serial number.");
      }
      // no need to check AuthorityCertserialNumber and AuthorityCertIssuer ASN.1 relationship
    }
    // testing for key identifier

    if (keyIdentifier != null && keyIdentifier.length > 0)
    {
      // An empty key identifier counts as absent; otherwise the certificate must carry a
      // SubjectKeyIdentifier with identical bytes.
      SubjectKeyIdentifier subjectKeyIdentifier = null;
      try 
      {
        // The OID for the lookup is taken from a fresh SubjectKeyIdentifier instance.
        subjectKeyIdentifier = (SubjectKeyIdentifier)
          issuerCertificate.getExtension(new SubjectKeyIdentifier().getObjectID());
      }
      catch (X509ExtensionInitException e)
      {
        // A parse failure of the extension surfaces as ExtensionException with the same message.
        throw new ExtensionException(e.getMessage());
      }

      if (subjectKeyIdentifier == null) 
      {
        throw new ExtensionException("Invalid issuer's SubjectKeyIdentifier.");
      }
      // test key identifier equality
      if (CryptoUtils.equalsBlock(subjectKeyIdentifier.get(),
        keyIdentifier) == false)
      {
        throw new ExtensionException("Invalid KeyIdentifier");
      }
      // no need to check AuthorityCertserialNumber and AuthorityCertIssuer ASN.1 relationship
    }
  }

  /**
   * Clears only the extension values, so a later CRL without the extension is not checked against
   * an earlier CRL's values.
   */
  public void reset(TestletDataSet testletData)
  {
    authoritySerialNumber = null;
    authorityIssuerNames = null;
    keyIdentifier = null;
  }
}
