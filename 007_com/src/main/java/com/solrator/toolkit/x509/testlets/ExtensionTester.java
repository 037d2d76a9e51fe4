/*
 * Runs registered testlets over the extensions of certificate chains, CRLs and CRL entries. Each
 * extension is looked up by its dotted OID string in one of three tables, chosen by context, so
 * one OID can map to different testlets for certificates and CRLs. Each validate method takes its
 * testlets through a fixed order: init, then notify for every extension, then validate, then
 * reset, with one TestletDataSet carrying state between the steps. An extension with no testlet is
 * skipped when non-critical and rejected when critical. Certificates also get fallback checks when
 * policy, basic constraints or name constraints extensions are absent.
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

import iaik.asn1.BIT_STRING;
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/******************************************************************************
 * The ExtensionTester class is used to run a collection of ExtensionTestlets
 * on the extensions of certificates and CRLs.
 *****************************************************************************/
public class ExtensionTester
{
    /**
     * Keyed by ObjectID.getID(). The testlet instances live in these tables and are reused by
     * every validate call, so the reset passes are what clear one run's state before the next run.
     */
    private Hashtable             crlEntryTestlets = null;
    private Hashtable             crlTestlets      = null;
    private Hashtable             certTestlets     = null;
    /**
     * Never null after construction; it supplies the certificate store for the trusted-CA test and
     * the client settings read both here at registration and during chain validation.
     */
    private ValidationInfo        validationInfo   = null;

    /**************************************************************************
     * Add all testlets to the tables used when testing extensions.
     *************************************************************************/
    private void registerTestlets(ValidationInfo info)
    {

        // Extensions that need no checks are registered with a null testlet.

        NullCertTestlet aNull = new NullCertTestlet();

        // One NullCertTestlet instance is shared by every certificate OID that needs no check.
        // Registering the OID still matters: a critical extension with a registered testlet is
        // accepted, while an unregistered one is rejected.
        addTestlet( aNull, AuthorityKeyIdentifier.oid );

        // Besides handling the extension, this testlet's type is what sets basicConstraintsUsed in
        // chain validation, and it is also what the fallback lookup under BasicConstraints.oid
        // finds.
        addTestlet( new BasicConstraintsCertTestlet(), 
                BasicConstraints.oid );

        addTestlet( aNull, CRLDistributionPoints.oid );

        addTestlet( aNull, EntrustVersInfo.oid );

        addTestlet( aNull, IssuerAltName.oid );

        addTestlet( aNull, KeyAttributes.oid );

        addTestlet( new KeyUsageCertTestlet(), 
                KeyUsage.oid );

        addTestlet( new NameConstraintsCertTestlet(), 
                NameConstraints.oid );

        addTestlet( aNull, 
                OldAuthorityKeyIdentifier.oid );

        // The old basic constraints testlet also counts as basic constraints in chain validation,
        // so either OID satisfies the missing-extension rule.
        addTestlet( new OldBasicConstraintsCertTestlet(), 
                OldBasicConstraints.oid );

        addTestlet( aNull, OldCRLDistributionPoints.oid );

        addTestlet( aNull, PolicyConstraints.oid );

        addTestlet( aNull, PolicyMappings.oid );

        addTestlet( aNull,
                                      PrivateKeyUsagePeriod.oid );

        addTestlet( new SubjectAltNameCertTestlet(),
                                      SubjectAltName.oid );

        addTestlet( aNull, SubjectKeyIdentifier.oid );

        addTestlet( new InhibitAnyPolicyCertTestlet(),
                                      InhibitAnyPolicy.oid );

        ObjectID[] oids;
        BIT_STRING businessControlFlags;

        // Without client settings a default ClientSettings is used, so the policy testlet always
        // gets an OID list and flags from somewhere.
        ClientSettings clientSettings = info.getClientSettings();
        if ( clientSettings == null )
        {
            clientSettings = new ClientSettings();
        }

        List oidList = clientSettings
                .getAcceptablePolicyOids();

        businessControlFlags = clientSettings
                .getBusinessControlFlags();
        // toArray into a typed array needs every list element to be an ObjectID, else it throws
        // ArrayStoreException; an empty list gives a zero-length array.
        oids = (ObjectID[])oidList.toArray(
                new ObjectID[oidList.size()]);
        // Registered under CertificatePolicies.oid, the same key the chain loop uses for its
        // fallback when a certificate has no policy extension.
        addTestlet(
                new CertificatePoliciesCertTestlet(oids, businessControlFlags),
                                      CertificatePolicies.oid );

        NullCRLTestlet nullCRLTestlet = new NullCRLTestlet();
        AuthorityKeyIdentifierCRLTestlet authorityKeyIdentifierTestlet 
                = new AuthorityKeyIdentifierCRLTestlet();
        // AuthorityKeyIdentifier and IssuerAltName are also registered for certificates above; the
        // overload chosen by the testlet's type sends these to the CRL table, so they do not
        // replace the certificate entries.
        addTestlet( 
                authorityKeyIdentifierTestlet,
                AuthorityKeyIdentifier.oid );

        IssuingDistributionPointCRLTestlet issuingDistributionPointTestlet 
                = new IssuingDistributionPointCRLTestlet();
        // This testlet stores the extension in notify and reads it in validate, so it relies on
        // the notify pass running before the validate pass for the same CRL.
        addTestlet( 
                issuingDistributionPointTestlet,
                IssuingDistributionPoint.oid );

        addTestlet( nullCRLTestlet, CRLNumber.oid );

        addTestlet( nullCRLTestlet, IssuerAltName.oid );

        addTestlet( nullCRLTestlet, DeltaCRLIndicator.oid );

        NullCRLEntryTestlet nullCRLEntryTestlet = new NullCRLEntryTestlet();
        CertificateIssuerCRLEntryTestlet certificateIssuerTestlet 
                = new CertificateIssuerCRLEntryTestlet();
        // CertificateIssuerCRLEntryTestlet.validate always throws, so any revoked entry carrying
        // this extension makes CRL validation fail.
        addTestlet( certificateIssuerTestlet, CertificateIssuer.oid );
        addTestlet(nullCRLEntryTestlet, HoldInstructionCode.oid );

        // The shared null entry testlet makes HoldInstructionCode, ReasonCode and InvalidityDate
        // accepted on entries even when marked critical.
        addTestlet(nullCRLEntryTestlet, ReasonCode.oid );

        addTestlet(nullCRLEntryTestlet, InvalidityDate.oid );

    }

    /**************************************************************************
     * Validate an CRL.
     *************************************************************************/
    public void validate(X509CRL crl, X509Certificate caCertificate)
            throws ExtensionException
    {
        CRLTestlet testlet;
        Enumeration enum_oid;
        TestletDataSet tds = null;
        try
        {
            // A ClassNotFoundException from the data set constructor is turned into an
            // ExtensionException, so callers only ever see ExtensionException here.
            tds = new TestletDataSet();
        }
        catch (ClassNotFoundException e)
        {
            throw new ExtensionException(
                    "Could not initialize the Testlet Data Set.");
        }

        //
        //Test general CRL extensions
        //
        enum_oid = crl.listExtensions();
        // A null enumeration skips all four CRL-level passes, but the entry checks below still
        // run.
        if (enum_oid != null)
        {
            //Initialization
            while (enum_oid.hasMoreElements())
            {
                // Get the test for this extension
                V3Extension ext = (V3Extension)enum_oid.nextElement();
                // A CRL-level testlet runs only when its extension is present; for example the
                // issuing distribution point testlet is never called for a CRL without that
                // extension.
                testlet = (CRLTestlet)crlTestlets.get(ext.getObjectID().getID());
                if (testlet == null)
                {
                    // Unknown critical extensions are rejected here, before any testlet is
                    // notified, which is why the later passes only skip missing testlets.
                    if (ext.isCritical())
                    {
                        throw new ExtensionException(
                                "Unable to find testlet for critical extension "
                                        + ext.getObjectID().getID());
                    }
                    else
                    {
                        continue;
                    }
                }
                // init gets the CA certificate rather than the CRL. A testlet shared by several
                // OIDs, such as the null CRL testlet, is initialised once for each of its
                // extensions that the CRL carries.
                testlet.init(caCertificate, tds);
            }
            //Notification
            enum_oid = crl.listExtensions();
            // Each pass fetches a new enumeration because the previous one is used up.
            while (enum_oid.hasMoreElements())
            {
                // Get the test for this extension
                V3Extension ext = (V3Extension)enum_oid.nextElement();
                testlet = (CRLTestlet)crlTestlets.get(ext.getObjectID().getID());
                if (testlet == null)
                    continue;
                testlet.notify(ext, tds);
            }
            //Validation
            enum_oid = crl.listExtensions();
            while (enum_oid.hasMoreElements())
            {
                // Get the test for this extension
                V3Extension ext = (V3Extension)enum_oid.nextElement();
                testlet = (CRLTestlet)crlTestlets.get(ext.getObjectID().getID());
                if (testlet == null)
                    continue;
                // All notify calls have already run, so a testlet can combine information recorded
                // from several extensions before it judges the CRL.
                testlet.validate(crl, tds);
            }
            //Reseting
            enum_oid = crl.listExtensions();
            while (enum_oid.hasMoreElements())
            {
                // Get the test for this extension
                V3Extension ext = (V3Extension)enum_oid.nextElement();
                testlet = (CRLTestlet)crlTestlets.get(ext.getObjectID().getID());
                if (testlet == null)
                    continue;
                // Clears per-CRL state in the shared testlet instances so the next call starts
                // clean.
                testlet.reset(tds);
            }
        }

        CRLEntryTestlet crlEntryTestlet = null;
        tds = null;
        try
        {
            // The entry passes use a new data set, so nothing recorded by CRL-level testlets is
            // visible to entry testlets.
            tds = new TestletDataSet();
        }
        catch (ClassNotFoundException e)
        {
            throw new ExtensionException(
                    "Could not create testlet data set.");
        }

        //
        //Test CRL Entry Extensions
        //
        enum_oid = crlEntryTestlets.keys();
        // Every registered entry testlet is initialised once per CRL, whether or not any entry
        // carries its extension; the order follows Hashtable key enumeration and is unspecified.
        while (enum_oid.hasMoreElements())
        {
            crlEntryTestlet = (CRLEntryTestlet)crlEntryTestlets.get(enum_oid.nextElement());
            crlEntryTestlet.init(crl, tds);
        }
        // Each revoked entry gets its own notify, validate and reset sequence on the shared data
        // set; entries without extensions are passed over.
        Enumeration revokedEnumeration = crl.listCertificates();
        while (revokedEnumeration.hasMoreElements())
        {
            RevokedCertificate revokedCertificate = (RevokedCertificate)revokedEnumeration.nextElement();
            enum_oid = revokedCertificate.listExtensions();
            if (enum_oid != null)
            {
                //Notify
                while (enum_oid.hasMoreElements())
                {
                    V3Extension ext = (V3Extension)enum_oid.nextElement();
                    crlEntryTestlet = (CRLEntryTestlet)crlEntryTestlets.get(ext.getObjectID().getID());
                    if (crlEntryTestlet == null)
                    {
                        // As at CRL level, the critical test is made only in the first pass over
                        // an entry's extensions.
                        if (ext.isCritical())
                        {
                            throw new ExtensionException(
                                    "Unable to find testlet for critical extension "
                                            + ext.getObjectID().getID());
                        }
                        continue;
                    }
                    crlEntryTestlet.notify(ext, tds);
                }
                enum_oid = revokedCertificate.listExtensions();
                while (enum_oid.hasMoreElements())
                {
                    V3Extension ext = (V3Extension)enum_oid.nextElement();
                    crlEntryTestlet = (CRLEntryTestlet)crlEntryTestlets.get(ext.getObjectID().getID());
                    if (crlEntryTestlet == null)
                        continue;
                    // A throwing testlet stops the whole method, so the remaining entries of the
                    // CRL are not examined.
                    crlEntryTestlet.validate(revokedCertificate, tds);
                }
                // Reseting
                enum_oid = revokedCertificate.listExtensions();
                while (enum_oid.hasMoreElements())
                {
                    V3Extension ext = (V3Extension)enum_oid.nextElement();
                    crlEntryTestlet = (CRLEntryTestlet)crlEntryTestlets.get(ext.getObjectID().getID());
                    if (crlEntryTestlet == null)
                        continue;
                    // Resetting after each entry keeps one entry's state from reaching the next,
                    // although the data set object is shared.
                    crlEntryTestlet.reset(tds);
                }
            }
        }
    }

    /**
     * Validate the extensions of the certificates in the chain.
     */
    public synchronized void validate(X509Certificate targetCert,
            X509Certificate[] certChain)
            throws ExtensionException
    {
        CertTestlet testlet;

        TestletDataSet tds = null;
        try
        {
            tds = new TestletDataSet();
        }
        catch (ClassNotFoundException e)
        {
            throw new ExtensionException(
                    "Could not initialize TestletDataSet.");
        }
        // targetCert is null when called through the one-argument overload; it is stored for
        // testlets that need it.
        tds.setTargetCertificate(targetCert);
        // ########
        // ## Init all Extensions being tested
        // ########
        Enumeration enum_test = certTestlets.keys();
        // All certificate testlets are initialised with the full chain before any certificate is
        // examined, including those whose extension never appears, because the fallback checks may
        // call them.
        while (enum_test.hasMoreElements())
        {
            testlet = (CertTestlet)certTestlets.get(enum_test.nextElement());
            testlet.init(certChain, tds);
        }

        V3Extension ext;
        Enumeration enum_oid;
        boolean testParents = true;
        //
        //Loop through the certificates in the chain.
        //
        for (int i = 1; i < certChain.length; i++)
        {
            // Lets testlets tell which chain position the following notify, validate and reset
            // calls refer to.
            tds.setCurrentIndex( i );

            testParents = true;
            // Make sure we do not check trusted CAs.
            if ( validationInfo.getCertificateStore().isTrustedCertificate( certChain[i] ) ) 
            {
                // Only the three extension passes are skipped. The flags stay false, so the
                // fallback checks and the two closing rules below still run for a trusted
                // certificate.
                testParents = false; //skip all extensions tests
            }

            enum_oid = certChain[i].listExtensions(); //Get extensions
            //Notify, on the chain
            boolean certificatePolicyUsed = false;
            boolean nameConstraintsUsed = false;
            boolean basicConstraintsUsed = false;

            // Notify pass: every extension is recorded in the data set before any validate runs,
            // so validate sees the whole certificate.
            while (testParents && enum_oid != null
                    && enum_oid.hasMoreElements())
            {
                ext = (V3Extension)enum_oid.nextElement();
                testlet = (CertTestlet)certTestlets.get(ext.getObjectID().getID());
                if (testlet == null)
                {
                    if (ext.isCritical())
                    {
                        throw new ExtensionException(
                                "Unable to find testlet for critical extension "
                                        + ext.getObjectID().getName());
                    }
                    else
                    {
                        continue;
                    }
                }

                if (ext instanceof ErrorExtension)
                {
                    // The extension could not be parsed. Unless its testlet is
                    // a null testlet, it cannot be tested: critical ones are
                    // rejected, non-critical ones are skipped.

                    if (testlet instanceof NullCertTestlet)
                    {
                        // Null testlets are still notified
                    }
                    else if (ext.isCritical())
                    {
                        throw new ExtensionException(
                                "Unable to test critical extension "
                                        + ext.getObjectID().getName()
                                        + " as it could not be parsed correctly: "
                                        + ext.toString());
                    }
                    else
                    {
                        continue;

                    }
                }
                // Reached for parsed extensions and for unparsed ones whose testlet is a
                // NullCertTestlet.
                testlet.notify(ext, tds); //Modifies the TDS
            }

            // Validate, on the chain
            // With the updated TDS
            enum_oid = certChain[i].listExtensions(); //Get extensions
            // Validate pass over the same extensions, using the data set filled by the notify
            // pass.
            while (testParents && enum_oid != null
                    && enum_oid.hasMoreElements())
            {
                ext = (V3Extension)enum_oid.nextElement();
                testlet = (CertTestlet)certTestlets.get(ext.getObjectID().getID());

                if (testlet == null)
                    continue; //Already thrown
                // Unparsed extensions are never validated, including those whose NullCertTestlet
                // was notified above.
                if (ext instanceof ErrorExtension)
                    continue; //Already thrown

                // The flags below are set only after validate returns without throwing, and they
                // decide which fallback checks run for this certificate.
                testlet.validate(certChain[i], tds);

                // Check that BasicConstraints is included
                if ((testlet instanceof BasicConstraintsCertTestlet)
                        || (testlet instanceof OldBasicConstraintsCertTestlet))
                {
                    basicConstraintsUsed = true;
                }
                else if (testlet instanceof CertificatePoliciesCertTestlet)
                {
                    certificatePolicyUsed = true;
                }
                else if (testlet instanceof NameConstraintsCertTestlet)
                {
                    nameConstraintsUsed = true;
                }

            }
            // Reset, on the chain
            enum_oid = certChain[i].listExtensions(); //Get extensions
            while (testParents && enum_oid != null
                    && enum_oid.hasMoreElements())
            {
                ext = (V3Extension)enum_oid.nextElement();
                testlet = (CertTestlet)certTestlets.get(ext.getObjectID().getID());

                if (testlet == null)
                    continue; //Already thrown
                // Unlike validate, reset also reaches testlets of unparsed extensions, including
                // non-critical ones skipped during notify.
                testlet.reset(tds);
            }

            // 
            //Check CERTIFICATE_POLICIES
            //
            if (!certificatePolicyUsed)
            {
                // Fallback for a certificate without a handled policy extension: the policy
                // testlet is driven with a null extension so it can apply its rules to the absent
                // case. The flag is then set, which the required-policy rule below reads.
                testlet = (CertTestlet)certTestlets
                        .get(CertificatePolicies.oid.getID());
                if (testlet != null)
                {
                    testlet.notify(null, tds);
                    testlet.validate(certChain[i], tds);
                    testlet.reset(tds);
                    certificatePolicyUsed = true;
                }
            }

            //
            //Check BASIC_CONSTRAINTS
            //
            if (!basicConstraintsUsed)
            {
                // The basic constraints fallback does not set basicConstraintsUsed, so the
                // missing-extension rule below still applies.
                testlet = (CertTestlet)certTestlets.get(BasicConstraints.oid.getID());
                if (testlet != null)
                {
                    testlet.notify(null, tds);
                    testlet.validate(certChain[i], tds);
                    testlet.reset(tds);
                }
            }

            //
            //Check NAME_CONSTRAINTS
            //
            if (!nameConstraintsUsed)
            {
                // The name constraints fallback also receives a null extension through notify
                // before validate.
                testlet = (CertTestlet)certTestlets
                        .get(NameConstraints.oid.getID());
                if (testlet != null)
                {
                    testlet.notify(null, tds);
                    testlet.validate(certChain[i], tds);
                    testlet.reset(tds);
                }
            }

            // Applies only when client settings exist and require policy OIDs. Self-signed
            // certificates are exempt.
            if ( validationInfo.getClientSettings() != null
                    && validationInfo.getClientSettings()
                            .getRequirePolicyOIDs()
                    && !certChain[i].isSelfSigned()
                    && !certificatePolicyUsed ) 
            {
                throw new ExtensionException(
                        "Required policy extension is missing from certificate.");
            }

            // Example: in a chain of four, a version 3 certificate at i=2 without a basic
            // constraints extension throws; the same certificate at i=3, the last index, passes,
            // as does any version 1 or 2 certificate.
            if ( !basicConstraintsUsed
                    //If this is a v1 or v2 cert, cut some slack
                    && i != certChain.length - 1
                    && certChain[i].getVersion() >= 3 ) 
            {
                throw new ExtensionException(
                        "The chain is not valid, because one of the certificates "
                                + "does not have the required basic constraints extension.");
            }
        }
    }

    /**
     * Validate the extensions of the certificates in the chain.
     * Throws an ExtensionException if a check fails.
     */
    public synchronized void validate(X509Certificate[] x509Certs)
            throws ExtensionException
    {
        // Both overloads are synchronized on this tester; the nested call re-enters the lock the
        // current thread already holds.
        validate(null, x509Certs);
    }

    /**
     * Add a testlet to be run after the certificates and crls are parsed.
     */
    public void addTestlet(ExtensionTestlet testlet, ObjectID oid)
    {
        // The order of the type tests picks the table: a testlet implementing several interfaces
        // goes only to the first match, and an object implementing none is not stored.
        if (testlet instanceof CertTestlet)
        {
            // Hashtable.put replaces an earlier testlet under the same OID, so a later call
            // overrides a default from registerTestlets; a null oid fails on getID.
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
     * Add a testlet to be run after the certificates and crls are parsed.
     */
    public void addTestlet(CRLEntryTestlet testlet, ObjectID oid)
    {
        // The overloads are chosen at compile time from the declared type; registerTestlets passes
        // a NullCertTestlet variable, for example, which resolves to the CertTestlet overload.
        crlEntryTestlets.put(oid.getID(), testlet);
    }

    /**
     * Add a testlet to be run after the certificates and crls are parsed.
     */
    public void addTestlet(CRLTestlet testlet, ObjectID oid)
    {
        crlTestlets.put(oid.getID(), testlet);
    }

    /**
     * Add a testlet to be run after the certificates and crls are parsed.
     */
    public void addTestlet(CertTestlet testlet, ObjectID oid)
    {
        certTestlets.put(oid.getID(), testlet);
    }

    /**
     * Creates a new ExtensionTester object.
     */
    public ExtensionTester(ValidationInfo info)
    {
        if (info == null) 
        {
            // Rejecting null here means validationInfo can be used without checks in validate.
            throw new NullPointerException();
        }
        validationInfo = info;
        // The tables must exist before registerTestlets runs, because every addTestlet call writes
        // into them.
        certTestlets = new Hashtable();
        crlTestlets = new Hashtable();
        crlEntryTestlets = new Hashtable();
        registerTestlets(info);
    }
}
