/*
 * Runs per-extension checks over certificate chains and CRLs by sending each extension to a
 * testlet looked up by its OID string in one of three maps: one for certificates, one for CRLs and
 * one for CRL entries. The constructor fills the maps with default testlets, and addTestlet can
 * later add or replace entries. For a chain, every certificate testlet is first initialised with
 * the whole chain and one shared TestletDataSet. Each certificate is then visited in index order:
 * notify, validate and reset are called per extension, followed by default runs and chain-level
 * checks. CRL validation does the same for the CRL's own extensions, then uses a fresh data set
 * for the extensions of each revoked entry.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The ExtensionTester is a mechanism to run tests on extensions. 
 * 
 */

public class ExtensionTester {
  /**
   * Supplies the certificate store used to skip extension tests on trusted certificates, and the
   * client settings read by the policy requirement check and by initTestlets.
   */
  private ValidationInfo validationInfo = null;

  /**
   * Keyed by the OID's getID() string, so each OID has at most one certificate testlet; a later
   * addTestlet for the same OID replaces the earlier one.
   */
  private Map certTestlets;

  /**
   * Uses the same keying for CRL-level testlets; an OID can sit here and in the certificate map
   * independently, as AuthorityKeyIdentifier and IssuerAltName do.
   */
  private Map crlTestlets;

  /**
   * Uses the same keying for testlets run on the extensions of individual revoked-certificate
   * entries.
   */
  private Map crlEntryTestlets;

  /**
   * Constructor.
   *
   * @param validationInfo ValidationInfo information required by testlets.
   */
  public ExtensionTester( ValidationInfo validationInfo ) {
    // A null argument fails here rather than later in initTestlets or validate, both of which read
    // the store and settings from it.
    if( null == validationInfo ) {
      throw new NullPointerException();
    }

    this.validationInfo = validationInfo;
    certTestlets = Collections.synchronizedMap( new HashMap() );
    crlTestlets = Collections.synchronizedMap( new HashMap() );
    crlEntryTestlets = Collections.synchronizedMap( new HashMap() );
    // Defaults are registered only after all three maps exist, because initTestlets registers them
    // through addTestlet.
    initTestlets( validationInfo );
  }

  public void addTestlet( CertTestlet testlet, ObjectID extenType ) {
    // Registering a second testlet for the same OID replaces the first; a null extenType throws
    // NullPointerException from getID().
    certTestlets.put( extenType.getID(), testlet );
  }

  public void addTestlet( CRLTestlet testlet, ObjectID extenType ) {
    crlTestlets.put( extenType.getID(), testlet );
  }

  public void addTestlet( CRLEntryTestlet testlet, ObjectID extenType ) {
    crlEntryTestlets.put( extenType.getID(), testlet );
  }

  /**
   * Convenience method to add a testlet to the corresponding hashtable.
   */
  public void addTestlet( ExtensionTestlet testlet, ObjectID extenType ) {
    // The instanceof order decides where a testlet that implements more than one subtype goes:
    // only the first matching map receives it. A testlet of none of the three types is dropped
    // without error.
    if( testlet instanceof CertTestlet ) {
      certTestlets.put( extenType.getID(), testlet );
    } else if( testlet instanceof CRLTestlet ) {
      crlTestlets.put( extenType.getID(), testlet );
    } else if( testlet instanceof CRLEntryTestlet ) {
      crlEntryTestlets.put( extenType.getID(), testlet );
    }
  }

  /**
   * Validates the given certificates.
   * 
   * @param certificates the certificate chain
   * @throws ExtensionException 
   */
  public synchronized void validate( X509Certificate[] certificates )
      throws ExtensionException {
    validate( null, certificates );
  }

  /**
   * Validates the given certificates.
   * 
   * @param targetCert  The target certificate for the validation process.
   * @param certificates the certificate chain
   * @throws ExtensionException 
   */
  public synchronized void validate( X509Certificate targetCert,
      X509Certificate[] certificates ) throws ExtensionException {
    // Each chain validation gets its own data set, so values testlets keep in it do not carry over
    // between calls; targetCert may be null, as the one-argument overload passes.
    TestletDataSet tDataSet = null;
    try {
      tDataSet = new TestletDataSet();
      tDataSet.setTargetCertificate( targetCert );
    } catch ( ClassNotFoundException cnfe ) {
      throw new ExtensionException(
          "Could not initialize TestletDataSet." );
    }

    Iterator it = new ArrayList( certTestlets.values() ).iterator(); // copied under the map's lock
    while( it.hasNext() ) {
      CertTestlet testlet = ( CertTestlet ) it.next();
      // init runs for every registered certificate testlet, whether or not any certificate carries
      // its extension, and gives each one the full chain so it can check positions later.
      testlet.init( certificates, tDataSet );
    }

    Enumeration extens = null;
    // The loop starts at index 1, so the certificate at index 0 gets no extension test, no default
    // run and no chain-level check here; the last index is the one the basic constraints check
    // below exempts.
    for( int i = 1; i < certificates.length; i++ ) {
      // The position is set before any testlet runs, because testlets such as the name constraints
      // one read it to confirm which certificate they are handling.
      tDataSet.setChainPosition( i );
      X509Certificate cert = certificates[ i ];
      
      // Trusted certificates skip their own extension tests but still get the default runs and the
      // checks that follow the extension loop.
      boolean isTrusted = validationInfo.getCertificateStore()
        .isTrustedCertificate(cert);
      extens = cert.listExtensions();
      
      // These flags record whether this certificate's own extension reached the matching testlet,
      // which decides whether a default run with a null extension is needed below.
      boolean processedBasicConstraints = false;
      boolean processedPolicies = false;
      boolean processedNameConstraints = false;
      boolean gotEndEntityBasicConstraints = false;
      
      // Only the extensions of untrusted certificates are tested.
      if( ! isTrusted && extens != null ) {
        while( extens.hasMoreElements() ) {
          V3Extension extension = ( V3Extension ) extens.nextElement();
          // The lookup uses the dotted OID string; an extension with no registered testlet is
          // ignored unless it is critical.
          CertTestlet tl = ( CertTestlet ) certTestlets.get( extension
              .getObjectID().getID() );
          if( tl == null ) {
            if( extension.isCritical() ) {
              throw new ExtensionException(
                  "Unable to find testlet for critical extension "
                      + extension.getObjectID().getName() );
            }
          }
          // If an extension is in error and was flagged as critical, then
          // the user should be notified that they could not be tested unless
          // there is a special NullCertTestlet installed to handle that extension
          // and ignore it.
          else if( extension instanceof ErrorExtension ) {
            // Unparsed extensions never reach notify; they pass silently when they are
            // non-critical or are mapped to NullCertTestlet.
            if( !(tl instanceof NullCertTestlet) && extension.isCritical() ) {
              throw new ExtensionException(
                  "Unable to test critical extension "
                      + extension.getObjectID().getName()
                      + " as it could not be parsed correctly: "
                      + extension.toString() );
            }
          } else {
            // Each testlet is driven in the order notify, validate, reset for a single extension,
            // so the extension handed to notify is the one validate sees.
            tl.notify( extension, tDataSet );
            tl.validate( cert, tDataSet );
            tl.reset( tDataSet );

            // Either form of basic constraints counts, so the default basic constraints run is
            // skipped when the older extension was processed instead.
            if( tl instanceof BasicConstraintsCertTestlet
                || tl instanceof OldBasicConstraintsCertTestlet ) {
              processedBasicConstraints = true;
            }
            else if( tl instanceof CertificatePoliciesCertTestlet ) {
              processedPolicies = true;
            }
            else if( tl instanceof NameConstraintsCertTestlet ) {
              processedNameConstraints = true;
            }
            // Remember whether the certificate carries a basic constraints
            // extension; every certificate but the last one needs it.
            if (extension.getObjectID().equals(BasicConstraints.oid)) {
            	// Only the current BasicConstraints OID sets this flag; the older extension sets
            	// processedBasicConstraints but not this one.
            	gotEndEntityBasicConstraints = true;
            }
          }
        }
      }
      //default constraints
      if( ! processedBasicConstraints ) {  
        // With no basic constraints processed, the registered testlet still runs with a null
        // extension so it sees this chain position; the run is skipped only when no testlet is
        // mapped to the OID.
        CertTestlet tl = ( CertTestlet ) certTestlets.get( BasicConstraints.oid
          .getID() );
        if( tl != null ) {
          tl.notify( null, tDataSet );
          tl.validate( certificates[ i ], tDataSet );
          tl.reset( tDataSet );
        }
      }  
      //default policy
      if( ! processedPolicies ) { 
        // Policies get the same default run with a null extension, letting the policies testlet
        // account for certificates that lack the extension.
        CertTestlet tl = ( CertTestlet ) certTestlets
            .get( CertificatePolicies.oid.getID() );
        if( tl != null ) {
          tl.notify( null, tDataSet );
          tl.validate( cert, tDataSet );
          tl.reset( tDataSet );
        }
      }  
      //default name constraints
      if( ! processedNameConstraints ) {
        // The name constraints testlet also runs with a null extension, so the names of a
        // certificate without the extension are still checked against constraints gathered from
        // earlier positions.
        CertTestlet tl = ( CertTestlet ) certTestlets.get( NameConstraints.oid
            .getID() );
        if( tl != null ) {
          tl.notify( null, tDataSet );
          tl.validate( cert, tDataSet );
          tl.reset( tDataSet );
        }
      }  
      //must have extension if required
      if( validationInfo.getClientSettings() != null
        && validationInfo.getClientSettings().getRequirePolicyOIDs() 
        && ! cert.isSelfSigned() && ! processedPolicies ) {
        // Reached when the client settings require policy OIDs, the certificate is not self-signed
        // and its policies extension did not reach its testlet; trusted certificates never set
        // processedPolicies, so a trusted non-self-signed certificate also ends here when the
        // setting is on.
        throw new ExtensionException(
          "Required policy extension is missing from certificate.");
      }
      // Example with three certificates: index 1 must carry BasicConstraints when it is untrusted
      // and at version 3 or higher, index 2 is exempt as the last entry, and index 0 is never
      // checked because the loop starts at 1.
      if( ! isTrusted && !gotEndEntityBasicConstraints && (i != certificates.length -1)
        && (cert.getVersion() >= 3)) {
        throw new ExtensionException("The chain is not valid, because one " //$NON-NLS-1$
            + "of the certificates does not have the required basic constraints extension."); //$NON-NLS-1$
      }
    }
  }

  /**
   * Validate the given CRL against its corresponding certificate.
   * 
   * @param crl The CRL.
   * @param cert The certificate related to the CRL.
   * @throws ExtensionException 
   */
  public synchronized void validate( X509CRL crl, X509Certificate cert )
      throws ExtensionException {
    // The CRL's extensions and its entries' extensions use separate data sets; a second one is
    // created before the entry pass.
    TestletDataSet tDataSet = null;
    try {
      tDataSet = new TestletDataSet();
    } catch ( ClassNotFoundException cnfe ) {
      throw new ExtensionException(
          "Could not initialize the Testlet Data Set." );
    }
    // Run through testlets for CRLs.
    Iterator it = new ArrayList( crlTestlets.values() ).iterator(); // copied under the map's lock
    while( it.hasNext() ) {
      CRLTestlet testlet = ( CRLTestlet ) it.next();
      // CRL testlets are initialised with the certificate passed in, which the
      // IssuingDistributionPoint testlet keeps as the issuer certificate.
      testlet.init( cert, tDataSet );
    }
    // Test each extension of the CRL.
    Enumeration extens = crl.listExtensions();
    // A CRL without extensions goes straight to the entry pass.
    if( extens != null ) {
      while( extens.hasMoreElements() ) {
        V3Extension extension = ( V3Extension ) extens.nextElement();
        CRLTestlet tl = ( CRLTestlet ) crlTestlets.get( extension
            .getObjectID().getID() );
        // An unregistered non-critical CRL extension is skipped; a critical one stops validation.
        if( tl == null ) {
          if( extension.isCritical() ) {
            throw new ExtensionException(
                "Unable to find testlet for critical extension "
                    + extension.getObjectID().getName() );
          }
        } else {
          tl.notify( extension, tDataSet );
          tl.validate( crl, tDataSet );
          tl.reset( tDataSet );
        }
      }
    }
    // Run through testlets for CRL entries.
    try {
      // A fresh data set keeps values written during the CRL pass away from the entry testlets.
      tDataSet = new TestletDataSet();
    } catch ( ClassNotFoundException cnfe ) {
      throw new ExtensionException(
          "Could not create testlet data set." );
    }
    it = new ArrayList( crlEntryTestlets.values() ).iterator(); // copied under the map's lock
    while( it.hasNext() ) {
      CRLEntryTestlet testlet = ( CRLEntryTestlet ) it.next();
      // Entry testlets are initialised once per CRL, not once per entry, so any state they keep
      // spans all entries of this CRL.
      testlet.init( crl, tDataSet );
    }
    Enumeration revCerts = crl.listCertificates();
    if( revCerts != null ) {
      while( revCerts.hasMoreElements() ) {
        RevokedCertificate revCert = ( RevokedCertificate ) revCerts
            .nextElement();
        // Each revoked entry's extensions are matched against the entry map; entries without
        // extensions are skipped.
        extens = revCert.listExtensions();
        if( extens != null ) {
          while( extens.hasMoreElements() ) {
            V3Extension extension = ( V3Extension ) extens.nextElement();
            CRLEntryTestlet tl = ( CRLEntryTestlet ) 
                crlEntryTestlets.get( extension
                .getObjectID().getID() );
            if( tl == null ) {
              if( extension.isCritical() ) {
                throw new ExtensionException(
                    "Unable to find testlet for critical extension "
                        + extension.getObjectID().getName() );
              }
              // Only registered testlets see notify, validate and reset; an unregistered
              // non-critical entry extension is passed over.
              continue;
            }
            tl.notify( extension, tDataSet );
            tl.validate( revCert, tDataSet );
            tl.reset( tDataSet );
          }
        }
      }
    }
  }

  private void initTestlets( ValidationInfo validationInfo ) {
    // Missing client settings become a default ClientSettings only for the policies testlet; the
    // policy requirement check in validate still sees null and is skipped.
    ClientSettings cSettings = validationInfo.getClientSettings();
    if( cSettings == null ) {
      cSettings = new ClientSettings();
    }
    // A single testlet that performs no validation is shared by the
    // extensions that need none.
    NullCertTestlet myNullCertTestlet = new NullCertTestlet();
    addTestlet( myNullCertTestlet, AuthorityKeyIdentifier.oid );
    addTestlet( new BasicConstraintsCertTestlet(), BasicConstraints.oid );
    addTestlet( myNullCertTestlet, CRLDistributionPoints.oid );
    addTestlet( myNullCertTestlet, EntrustVersInfo.oid );
    addTestlet( myNullCertTestlet, IssuerAltName.oid );
    addTestlet( myNullCertTestlet, KeyAttributes.oid );
    addTestlet( new KeyUsageCertTestlet(), KeyUsage.oid );
    addTestlet( new NameConstraintsCertTestlet(), NameConstraints.oid );
    addTestlet( myNullCertTestlet, OldAuthorityKeyIdentifier.oid );
    addTestlet( new OldBasicConstraintsCertTestlet(),
        OldBasicConstraints.oid );
    addTestlet( myNullCertTestlet, OldCRLDistributionPoints.oid );
    addTestlet( myNullCertTestlet, PolicyConstraints.oid );
    addTestlet( myNullCertTestlet, PolicyMappings.oid );
    addTestlet( myNullCertTestlet, PrivateKeyUsagePeriod.oid );
    addTestlet( new SubjectAltNameCertTestlet(), SubjectAltName.oid );
    addTestlet( myNullCertTestlet, SubjectKeyIdentifier.oid );
    addTestlet( new InhibitAnyPolicyCertTestlet(), InhibitAnyPolicy.oid );
    // The policies testlet is the only default built from the client settings.
    addTestlet( new CertificatePoliciesCertTestlet( cSettings ),
        CertificatePolicies.oid );
    // Each of the three maps gets its own no-op testlet, since a testlet is filed by the interface
    // it implements.
    NullCRLTestlet myNullCRLTestlet = new NullCRLTestlet();
    // AuthorityKeyIdentifier maps to a no-op testlet for certificates but to a checking one for
    // CRLs, because the two maps are separate.
    addTestlet( new AuthorityKeyIdentifierCRLTestlet(),
        AuthorityKeyIdentifier.oid );
    addTestlet( new IssuingDistributionPointCRLTestlet(),
        IssuingDistributionPoint.oid );
    addTestlet( myNullCRLTestlet, CRLNumber.oid );
    addTestlet( myNullCRLTestlet, IssuerAltName.oid );
    addTestlet( myNullCRLTestlet, DeltaCRLIndicator.oid );
    NullCRLEntryTestlet myNullCRLEntryTestlet = new NullCRLEntryTestlet();
    addTestlet( new CertificateIssuerCRLEntryTestlet(),
        CertificateIssuer.oid );
    addTestlet( myNullCRLEntryTestlet, HoldInstructionCode.oid );
    addTestlet( myNullCRLEntryTestlet, ReasonCode.oid );
    addTestlet( myNullCRLEntryTestlet, InvalidityDate.oid );
  }
}
