/*
 * Checks the X.509 extensions of certificate chains and CRLs by sending each extension to a
 * testlet registered for its OID. Testlets sit in three maps, for certificates, CRLs and CRL
 * entries, keyed by the OID string; the constructor fills them with defaults and addTestlet can
 * replace or add entries. Each validate call builds a fresh TestletDataSet, calls init on every
 * testlet of the matching map, then runs notify, validate and reset for each extension found. An
 * unregistered extension is skipped when it is non-critical and causes an ExtensionException when
 * it is critical.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ObjectID;
import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.CertificateIssuer;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.ErrorExtension;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtensionTester {

  /**
   * Supplies the certificate store used to skip trusted certificates, and the client settings for
   * the policy requirement and for the policies testlet.
   */
  private ValidationInfo validationInfo = null;

  /**
   * Keyed by ObjectID.getID() strings, so putting a second testlet under the same OID replaces the
   * first.
   */
  private Map certTestlets;
  private Map crlTestlets;
  private Map crlEntryTestlets;


  /**
   * Fails fast on a null argument because registerTestlets and validate both read it; the
   * synchronized maps must exist before registerTestlets puts the defaults into them.
   */
  public ExtensionTester(ValidationInfo validationInfo) {    

    if (validationInfo == null)
      throw new NullPointerException();

    this.validationInfo = validationInfo;

    this.certTestlets = Collections.synchronizedMap(new HashMap());
    this.crlTestlets = Collections.synchronizedMap(new HashMap());
    this.crlEntryTestlets = Collections.synchronizedMap(new HashMap());

    registerTestlets(validationInfo);

  }

  
  public void addTestlet(CertTestlet testlet, ObjectID oid)
  {	
    certTestlets.put(oid.getID(), testlet);
  }
  
  public void addTestlet(CRLTestlet testlet, ObjectID oid)
  {	
    crlTestlets.put(oid.getID(), testlet);
  }
  
  public void addTestlet(CRLEntryTestlet testlet, ObjectID oid)
  {	
    crlEntryTestlets.put(oid.getID(), testlet);
  }
  
  /**
   * Routes a testlet by its runtime type, checking CertTestlet first, so a testlet that implements
   * several of the interfaces lands only in the certificate map. A testlet that implements none of
   * them is dropped without error.
   */
  public void addTestlet(ExtensionTestlet testlet, ObjectID oid)
  {
    if (testlet instanceof CertTestlet)
    {
      certTestlets.put(oid.getID(), testlet);
    }
    else if (testlet instanceof CRLTestlet)
    {
      crlTestlets.put(oid.getID(), testlet);
    }
    else if (testlet instanceof CRLEntryTestlet)
    {
      crlEntryTestlets.put(oid.getID(), testlet);
    }
  }
  
  /**
   * Runs the chain check with no direct CRL issuer, so the data set's certificate is null.
   */
  public synchronized void validate(X509Certificate[] chain) throws ExtensionException
  {	
	validate(null, chain);
  }	
  
  /**
   * Index 0 of certs is never examined; checking starts at index 1. Each certificate gets its own
   * set of found flags, which decide which default testlets still run with a null extension.
   */
  public synchronized void validate(X509Certificate directCRLIssuer, X509Certificate[] certs) throws ExtensionException
  {
    
    boolean checkCert = false;
    TestletDataSet testletDataSet = null;

    try
    {
      testletDataSet = new TestletDataSet();
    }
    catch (ClassNotFoundException e)
    {
      throw new ExtensionException("Could not initialize TestletDataSet.");
    }
        
    // Done before init so that testlets can read the issuer, or null, while they initialise.
    testletDataSet.setCertificate(directCRLIssuer);

    // Iterating a synchronized map's view needs a lock on the map itself; without it a concurrent
    // addTestlet could break the iteration.
    synchronized (certTestlets)
    {
      for (Iterator i = certTestlets.values().iterator(); i.hasNext();)
      {
        ((CertTestlet)i.next()).init(certs, testletDataSet);
      }
    }
    
    X509Certificate cert = null;
    V3Extension extension = null;
    CertTestlet certTestlet = null;
    boolean foundBasicConstraints=false;
    boolean foundCertificatePolicies=false;
    boolean foundNameConstraints=false;
    boolean foundGenericBasicConstraints=false;
    
    //Loop for all certificates in the chain. Certificates are checked from 
    //the second one.
    for (int i = 1; i < certs.length; i++)
    {
      testletDataSet.setCertificateIndex(i);
      cert = certs[i];
      checkCert = true;
      
      //Trusted cert testing
      if (validationInfo.getCertificateStore().isTrustedCertificate(cert))
      {
        // A trusted certificate skips only the per-extension loop. The null-extension default
        // testlets, the policy requirement and the basic constraints check below still apply to
        // it.
        checkCert = false;
      }
        
      Enumeration e = cert.listExtensions();
      foundBasicConstraints = false;
      foundCertificatePolicies = false;
      foundNameConstraints = false;
      foundGenericBasicConstraints = false;
        
      // listExtensions can return null for a certificate without extensions; then only the default
      // testlets run.
      if (checkCert && e != null)
      {
        while (e.hasMoreElements())
        {
          extension = ((V3Extension)e.nextElement());

          //Attempt to locate the testlet
          certTestlet = (CertTestlet)certTestlets.get(extension.getObjectID().getID());

          //No testlet was found so throw an exception if the extension is critical.
          if (certTestlet == null)
          {
            if (extension.isCritical())
            {
	          // A critical extension with no testlet fails the chain; a non-critical one with no
	          // testlet is simply ignored.
	          throw new ExtensionException("Unable to find testlet for critical extension " + extension.getObjectID().getName());
            } 
          }
          else
          {
            //An extension that failed to parse is skipped unless it is critical.
            if (extension instanceof ErrorExtension)
            {
              //Unable to parse this critical extension.
              if (!(certTestlet instanceof NullCertTestlet) && (extension.isCritical()))
              {
              	// A parse failure is tolerated when the extension is non-critical or when its OID
              	// maps to a NullCertTestlet, which does no checking anyway.
              	throw new ExtensionException("Unable to test critical extension " + extension.getObjectID().getName() + " as it could not be parsed correctly: " + extension.toString());
              }
            }
            else
            {
              // reset follows validate for every extension so that state kept in a testlet from
              // notify never carries over to the next certificate.
              certTestlet.notify(extension, testletDataSet);
              certTestlet.validate(cert, testletDataSet);
              certTestlet.reset(testletDataSet);
              // These flags record only that a testlet ran on a real extension. Either the
              // standard or the old basic constraints testlet counts, so neither default run below
              // repeats it.
              if ((certTestlet instanceof BasicConstraintsCertTestlet) || (certTestlet instanceof OldBasicConstraintsCertTestlet))
                  foundBasicConstraints = true;
              else if (certTestlet instanceof CertificatePoliciesCertTestlet)
                  foundCertificatePolicies = true;
              else if (certTestlet instanceof NameConstraintsCertTestlet)
              	  foundNameConstraints = true;
              // Unlike foundBasicConstraints, only the standard BasicConstraints OID sets this
              // flag, so an OldBasicConstraints extension alone does not satisfy the check at the
              // end of the loop.
              if (extension.getObjectID().equals(BasicConstraints.oid))
              {
            	  foundGenericBasicConstraints = true;
              }
            }
          }
        }
      }

      //If no basic constraints extension was tested, still run the 
      //basic constraints testlet without an extension.
      
      if (!foundBasicConstraints)
      {
      	// The testlet is looked up by the standard OID and given a null extension, so the testlet
      	// itself decides what a missing extension means for this certificate.
      	certTestlet = (CertTestlet)certTestlets.get(BasicConstraints.oid.getID());      	
      	if (certTestlet != null)
        {         	
      	  certTestlet.notify(null, testletDataSet);
      	  certTestlet.validate(certs[i], testletDataSet);
      	  certTestlet.reset(testletDataSet);
        }
      }

      //If no certificate policies extension was tested, still run the 
      //certificate policies testlet without an extension.
      
      if (!foundCertificatePolicies)
      {
      	certTestlet = (CertTestlet)certTestlets.get(CertificatePolicies.oid.getID());      	
      	if (certTestlet != null)
        {          	
      	  certTestlet.notify(null, testletDataSet);
      	  certTestlet.validate(cert, testletDataSet);
      	  certTestlet.reset(testletDataSet);
        }
      }

      
      //If no name constraints extension was tested, still run the 
      //name constraints testlet without an extension.

      if (!foundNameConstraints)
      {
      	certTestlet = (CertTestlet)certTestlets.get(NameConstraints.oid.getID());      	
      	if (certTestlet != null)
        {          	
      	  certTestlet.notify(null, testletDataSet);
      	  certTestlet.validate(cert, testletDataSet);
      	  certTestlet.reset(testletDataSet);
        }
      }

      // With getRequirePolicyOIDs on, every non-self-signed certificate checked here needs a
      // certificate policies extension that actually reached its testlet. A trusted certificate
      // never sets the flag, so it fails too unless it is self-signed.
      if (validationInfo.getClientSettings() != null)
        if (validationInfo.getClientSettings().getRequirePolicyOIDs())
        {
          if (!cert.isSelfSigned() && !foundCertificatePolicies)
            throw new ExtensionException("Required policy extension is missing from certificate.");
        }
      
      //A certificate of version 3 or higher, other than the last one in the chain,
      //without a basic constraints extension fails.
      if (!foundGenericBasicConstraints)
      {        	
         // For a chain of three certificates, i = 1 is checked, while i = 2 is the last index and
         // is exempt. A v3 certificate at index 1 without a standard basic constraints extension
         // therefore causes an exception.
         if ((i != (certs.length -1)) && (cert.getVersion() >= 3))
           throw new ExtensionException("The chain is not valid, because one of the certificates does not have the required basic constraints extension.");        	
      }
    }
  }
  
  /**
   * Checks the CRL's own extensions first and then the extensions of each revoked entry. Each
   * phase uses a separate TestletDataSet, so CRL testlets and entry testlets share no data. Unlike
   * the chain check, this path has no special handling for ErrorExtension.
   */
  public synchronized void validate(X509CRL crl, X509Certificate certificate) throws ExtensionException
  {

    CRLEntryTestlet crlEntryTestlet = null;
    Enumeration enumeration = null;
    TestletDataSet testletDataSet = null;

    try
    {
      testletDataSet = new TestletDataSet();
    }
    catch (ClassNotFoundException e)
    {
      throw new ExtensionException("Could not initialize the Testlet Data Set.");
    }
    
    // CRL testlets are initialised with the certificate passed in, while the entry testlets below
    // are initialised with the CRL itself.
    synchronized (crlTestlets)
    {
      for (Iterator i = crlTestlets.values().iterator(); i.hasNext();)
      {
      	((CRLTestlet)i.next()).init(certificate, testletDataSet);
      }
    }
    
    //CRL Extensions
    for (enumeration = crl.listExtensions(); ((enumeration != null) && enumeration.hasMoreElements());)
    {      
      V3Extension v3extension = (V3Extension)enumeration.nextElement();
      // An unknown non-critical CRL extension is passed over; an unknown critical one fails the
      // whole CRL.
      CRLTestlet testlet = (CRLTestlet)crlTestlets.get(v3extension.getObjectID().getID());

      //If the testlet is not found
      if (testlet == null)
      {
        //If this is a critical extension we must fail.
        if (v3extension.isCritical())
        {
          throw new ExtensionException("Unable to find testlet for critical extension " + v3extension.getObjectID().getName());
        }
      }
      else
      {
        testlet.notify(v3extension , testletDataSet);
        testlet.validate(crl, testletDataSet);
        testlet.reset(testletDataSet);
      }
    }
    
    try
    {
      // Gives the entry phase its own fresh data set, so nothing set by the CRL testlets is
      // visible to the entry testlets.
      testletDataSet = new TestletDataSet();
    }
    catch (ClassNotFoundException e)
    {
      throw new ExtensionException("Could not create testlet data set.");
    }
    
    synchronized (crlEntryTestlets)
    {
      for (Iterator i = crlEntryTestlets.values().iterator(); i.hasNext();)
      {
      	((CRLEntryTestlet)i.next()).init(crl, testletDataSet);
      }
    }
    
    RevokedCertificate rc;
    for (enumeration = crl.listCertificates(); ((enumeration != null) && enumeration.hasMoreElements());)
    {
      rc = (RevokedCertificate)enumeration.nextElement();
      Enumeration e = rc.listExtensions();

      //Only needed if we have extensions on the CRL Entry.
      if (e != null)
      {
        //CRL Entry Extensions
        while (e.hasMoreElements())
        {
          V3Extension v3extension = (V3Extension)e.nextElement();
  
          // Looked up once for every extension of every revoked entry, so one testlet instance is
          // notified and reset many times during a single CRL.
          crlEntryTestlet = (CRLEntryTestlet)crlEntryTestlets.get(v3extension.getObjectID().getID());

          //If the testlet is not found, fail only for a critical extension.
          if (crlEntryTestlet == null)
          {
            if (v3extension.isCritical())
            {
              throw new ExtensionException("Unable to find testlet for critical extension " + v3extension.getObjectID().getName());
            }
            continue;
          }

          crlEntryTestlet.notify(v3extension, testletDataSet);
          crlEntryTestlet.validate(rc, testletDataSet);
          crlEntryTestlet.reset(testletDataSet);
        }
      }
    }
    
  }

  /**
   * Registers the default testlets. The Null testlets mark an OID as recognised without checking
   * it, so critical extensions with those OIDs pass.
   */
  private void registerTestlets(ValidationInfo validationInfo)
  {

    ClientSettings cs = validationInfo.getClientSettings();
    
    if (cs == null)
    {
      // Falls back to a default ClientSettings so that CertificatePoliciesCertTestlet always gets
      // a non-null settings object.
      cs = new ClientSettings();
    }
    
    // A single instance is shared across many OIDs; it must not keep state that differs from one
    // extension to another.
    NullCertTestlet nullCertTestlet = new NullCertTestlet();
    CertTestlet certTestlet = null;

    // Goes into the certificate map; the same OID is registered again later with a CRL testlet,
    // which goes into the CRL map, so the two do not collide.
    addTestlet(nullCertTestlet, AuthorityKeyIdentifier.oid);

    certTestlet = new BasicConstraintsCertTestlet();
    addTestlet(certTestlet, BasicConstraints.oid);
    
    addTestlet(nullCertTestlet, CRLDistributionPoints.oid);
    addTestlet(nullCertTestlet, EntrustVersInfo.oid);
    addTestlet(nullCertTestlet, IssuerAltName.oid);
    addTestlet(nullCertTestlet, KeyAttributes.oid);

    addTestlet(new KeyUsageCertTestlet(), KeyUsage.oid);
    addTestlet(new NameConstraintsCertTestlet(), NameConstraints.oid);
    addTestlet(nullCertTestlet, OldAuthorityKeyIdentifier.oid);
    
    certTestlet = new OldBasicConstraintsCertTestlet();
    addTestlet(certTestlet, OldBasicConstraints.oid);
    
    addTestlet(nullCertTestlet, OldCRLDistributionPoints.oid);
    addTestlet(nullCertTestlet, PolicyConstraints.oid);
    addTestlet(nullCertTestlet, PolicyMappings.oid);
    addTestlet(nullCertTestlet, PrivateKeyUsagePeriod.oid);
    addTestlet(new SubjectAltNameCertTestlet(), SubjectAltName.oid);
    addTestlet(nullCertTestlet, SubjectKeyIdentifier.oid);
    addTestlet(new InhibitAnyPolicyCertTestlet(), InhibitAnyPolicy.oid);
    // The only default testlet that receives the client settings.
    addTestlet(new CertificatePoliciesCertTestlet(cs), CertificatePolicies.oid);

    NullCRLTestlet nullCRLTestlet = new NullCRLTestlet();
    
    addTestlet(new AuthorityKeyIdentifierCRLTestlet(), AuthorityKeyIdentifier.oid);
    addTestlet(new IssuingDistributionPointCRLTestlet(), IssuingDistributionPoint.oid);
    addTestlet(nullCRLTestlet, CRLNumber.oid);
    addTestlet(nullCRLTestlet, IssuerAltName.oid);
    addTestlet(nullCRLTestlet, DeltaCRLIndicator.oid);
      
    NullCRLEntryTestlet nullCRLEntryTestlet = new NullCRLEntryTestlet();
    
    addTestlet(new CertificateIssuerCRLEntryTestlet(), CertificateIssuer.oid);
    addTestlet(nullCRLEntryTestlet, HoldInstructionCode.oid);
    addTestlet(nullCRLEntryTestlet, ReasonCode.oid);
    addTestlet(nullCRLEntryTestlet, InvalidityDate.oid);

  }
}
