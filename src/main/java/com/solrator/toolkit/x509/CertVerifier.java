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

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

/**
 * The CertVerifier is the top level object that aggregates the certificate
 * store, the extension tester, the directory based revocation store and the
 * RevocationManager used to validate certificates. The CertVerifier can work in
 * one of two modes. If a certificate is given in the constructor, this certificate
 * is used as the trust anchor for validating other certificates.
 * If a number of certificates are given in the constructor, then these certificates
 * are used as trusted CA certificates, and the first CA certificate among
 * them is the root of trust.
 *
 * Certificate chains are validated by the validate methods.
 */
public class CertVerifier implements ValidationInfo
{

    //
    // Instance variables
    //
    /**
     * The certificate store used for validation.
     */
    private CollectionCS                certificateStore = null;
    
    /**
     * Created with this verifier as its ValidationInfo, like the stores and manager below.
     */
    private ExtensionTester             extensionTester = null;
    /**
     * The directory based RevocationStore (there will be only one of these) 
     */
    private CollectionRS                revocationStore = null;

    /**
     * Stores the information necessary for the instantiation of RevocationChecker. <BR>
     */
    private UserRevocationInfo          revocationInfo  = null;

    /**
     * The RevocationManager for this Verifier
     */
    private RevocationManager           revocationManager = null;

    /**
     * The CA certificate used as root of trust.
     */
    private X509Certificate             rootOfTrust;

    /**
     * Reference to the Directory that this Verifier will use in 
     * validation.
     */
    private LdapDirectory              directory = null;

    /**
     * A reference to the ClientSettings assigned to this Verifier.  If
     * none are passed in, default ClientSettings are used.
     */
    private ClientSettings clientSettings = null;

    /**
     * Indicates whether to force trust version 1 certificates as CA certificates.
     */
    private boolean forceV1CertAsCA = false;

    /**
     * Constructs a CertVerifier with a single root of trust.
     * 
     * 
     * @param rootOfTrust
     *            the CA certificate against which certification paths are
     *            validated.
     * @param LdapCatalog
     *            the Directory to use, or null.
     * @param inputClientSettings
     *            the ClientSettings to use, or null for default settings.
     */
    public CertVerifier(
        //BEGIN ARGUMENTS :: CertVerifier(X509Certificate)
        X509Certificate           rootOfTrust,
                                    LdapDirectory LdapCatalog, ClientSettings inputClientSettings)
        //END ARGUMENTS :: CertVerifier(X509Certificate)
    {
        //BEGIN CODE :: CertVerifier(X509Certificate)
        if (rootOfTrust == null)
        {
            throw new IllegalArgumentException ("A root of trust is required");
        }
        
        // Register the CA with the class.
        this.rootOfTrust = rootOfTrust;
        this.directory = LdapCatalog;

        // Force min validity check on the CA cert used as root of trust.
        try 
        {
            // An expired root is fatal, but a root that is not yet valid is accepted.
            this.rootOfTrust.checkValidity();
        }
        catch (java.security.cert.CertificateExpiredException ceee)
        { 
            throw new RuntimeException("The Certificate has expired and " +
                    "cannot be used to verify certificates: " + ceee, ceee);
        }
        catch (java.security.cert.CertificateNotYetValidException cnyve)
        {
            // Ignore this exception
        }

        // Reads the ForceV1CertAsCA system property; a later setForceV1CertAsCA call overrides it.
        initForceV1CertAsCA();
        // Have client settings
        if (inputClientSettings == null)
        {
            // Default settings ensure getClientSettings does not return null after construction.
            clientSettings = new ClientSettings();
        }
        else
        {
            clientSettings = inputClientSettings;
        }
        //Inititialize the certificate store
        this.certificateStore = new CollectionCS(this);

        //Initialize the extension tester
        this.extensionTester = new ExtensionTester(this);
        
        // Initialize the directory based revocation store
        this.revocationStore = new CollectionRS(this);

        // Create the RevocationManager and register the revocation store with it.
        this.revocationManager = new RevocationManager(this);
     
        // The four-argument constructors replace this manager with one built from the revocation
        // info, so this registration applies only without revocation info.
        this.revocationManager.addRevocationChecker(revocationStore);

        // A CRL is only required if there is a Directory for this CertVerifier.
        if (directory == null)
        {
            // Without a directory there is nowhere to fetch a CRL, so a missing CRL is tolerated.
            // With a directory the store requires one.
            revocationStore.requireCRL(false);
        }
        else
        {
            revocationStore.requireCRL(true);
        }

        try 
        {
            // Only a self-signed root has its signature checked here; a root issued by another CA
            // is not verified.
            if (rootOfTrust.isSelfSigned())
            {
                // if self signed, we check it
                rootOfTrust.verify();
            }
        }
        catch(Exception e)
        {
            // Any failure becomes an unchecked exception. The cause survives only as message text.
            throw new RuntimeException("Failed to verify the " +
                "signature on the provided root of trust certificate: " +
                e);
        }
        
        // add certificate to certificate graph
        //
        CertificateGraph.Graph().addCertificate(rootOfTrust);
        }

    //END FUNCTION PKIX::constructor(X509Certificate)

    /**
     * Constructs a CertVerifier from an array of trusted certificates. The
     * first CA certificate in the array is used as the root of trust, and all
     * of them are added to the certificate store as trusted certificates.
     */
    public CertVerifier(X509Certificate[] rootOfTrustArray, LdapDirectory LdapCatalog, ClientSettings inputClientSettings)
        throws CertificationRootException
    {
        //BEGIN CODE :: CertVerifier(X509Certificate[])
        if (rootOfTrustArray == null || rootOfTrustArray.length == 0)
        {
            // Null and empty arrays are both rejected before any field is set.
            throw new CertificationRootException("No root-of-trust certificates were provided.");
        }


        this.directory = LdapCatalog;

        if (inputClientSettings == null)
        {
            clientSettings = new ClientSettings();
        }
        else
        {
            clientSettings = inputClientSettings;
        }

        // setup extension tester
        this.extensionTester = new ExtensionTester(this);
        
        // Initialize the directory based revocation store and the
        // Revocation Manager
        this.revocationStore = new CollectionRS(this);
        
        // Unlike the single-root constructor, the revocation store and manager exist here before a
        // root is chosen.
        this.revocationManager = new RevocationManager(this);
        
        this.revocationManager.addRevocationChecker(revocationStore);
        
        // A CRL is only required if there is a Directory for this CertVerifier.
        if (directory == null)
        {
            revocationStore.requireCRL(false);
        }
        else
        {
            revocationStore.requireCRL(true);
        }

        // Must come before the root search, because isCertIssuingCaCert below reads this flag.
        initForceV1CertAsCA();

        //
        // locate root of trust
        //
        int i;
        // The first CA in array order becomes the root even if more follow. For example,
        // [endEntity, caA, caB] picks caA. All entries still become trusted at the end.
        for (i = 0; i < rootOfTrustArray.length; i++)
        {
            X509Certificate anchor = rootOfTrustArray[i];
            if (X509Certificate.isCertIssuingCaCert(anchor, getForceV1CertAsCA()))
            {
                // pick the first CA
                rootOfTrust = anchor;
                break;
            }
        }
        // Reached when no entry passes the CA test, e.g. an array of end-entity certificates only.
        if (rootOfTrust == null)
        {
            throw new CertificationRootException("No CA certificate was found in the root-of-trust certificates provided.");
        }
        
        try 
        {
            if (rootOfTrust.isSelfSigned())
            {
                // always verify signature on self signed root
                rootOfTrust.verify();
            }
        }
        catch(Exception e)
        {
            // Failures here surface as the checked CertificationRootException rather than a
            // RuntimeException.
            throw new CertificationRootException("Failed to verify the signature on the provided root of trust certificate: " + e);
        }

        // The signature is checked before validity in this constructor. An expired root is fatal;
        // a not-yet-valid root is accepted.
        try 
        {
            // Force min validity check on the CA cert used as root of trust.
            rootOfTrust.checkValidity();
        }
        catch (java.security.cert.CertificateExpiredException ceee)
        { 
            throw new CertificationRootException(
                    "The Certificate has expired and " +
                        "cannot be used to verify certificates: " + ceee, ceee);
        }
        catch (java.security.cert.CertificateNotYetValidException cnyve)
        {
            // Ignore this exception
        }

        // build certificate store
        this.certificateStore = new CollectionCS(this);
        
        // add "root of trust" (certificates).
        certificateStore.addTrustedCertificates(rootOfTrustArray);

    }
    
    /**
     * Construct a Verifier for the given root of trust and 
     * RevocationInfo
     * 
     */
    public CertVerifier(
            X509Certificate    rootOfTrust,
            LdapDirectory      LdapCatalog, ClientSettings preferredSettings,
            UserRevocationInfo revocationInfo)
    {
        // When revocationInfo is null, the default manager from the delegated constructor is kept.
        // Otherwise that manager is discarded and rebuilt from the info.
        this(rootOfTrust, LdapCatalog, preferredSettings);
        
        if (revocationInfo != null)
        {
            this.revocationInfo = revocationInfo;
            this.revocationManager = revocationInfo.createRevocationManager(this);
        }
    }
    
    /**
     * Construct a Verifier for the given array of certificates and 
     * RevocationInfo
     * 
     */
    public CertVerifier(
            X509Certificate[]  rootOfTrustArray,
            LdapDirectory      LdapCatalog, ClientSettings preferredSettings,
            UserRevocationInfo revocationInfo) throws CertificationRootException
    {
        // Same rule as the single-root form: null revocationInfo keeps the default manager.
        this(rootOfTrustArray, LdapCatalog, preferredSettings);
        
        if (revocationInfo != null)
        {
            this.revocationInfo = revocationInfo;
            this.revocationManager = revocationInfo.createRevocationManager(this);
        }        
    }

    
    //
    // ValidationInfo methods
    //
    
    /**
     * Gets the CertificateStore associated with this CertVerifier.
     */
    public CollectionCS getCertificateStore()
    {
        return certificateStore;
    }

    public ExtensionTester getExtensionTester() {
        return extensionTester;
    }
    
    /**
     * Gets the directory based RevocationStore for this CertVerifier.
     */
    public CollectionRS getRevocationStore()
    {
        return revocationStore;
    }
    
    /**
     * Gets the RevocationChecker for this CertVerifier.
     */
    public RevocationChecker getRevocationChecker()
    {
        return revocationManager;
    }
    
    /**
     * Gets the LDAP Directory currently set for this CertVerifier.
     */
    public LdapDirectory getDirectory()
    {
        return directory;
    }

    /**
     * Sets the LDAP Directory for this verifier.
     */
    public void setDirectory(LdapDirectory newDirectory)
    {
        this.directory = newDirectory;
    }

    /**
     * Sets the revocation information and replaces the RevocationManager
     * with one created from it.
     * 
     * @param newInfo
     */
    public void setRevocationInfo(UserRevocationInfo newInfo)
    {
        this.revocationInfo = newInfo;
        // newInfo must not be null; a null throws NullPointerException here, after revocationInfo
        // has already been overwritten.
        this.revocationManager = newInfo.createRevocationManager(this);
    }

    public void setForceV1CertAsCA(boolean forceV1CertAsCA)
    {
        this.forceV1CertAsCA = forceV1CertAsCA;
    }
    
    private void initForceV1CertAsCA() {
        forceV1CertAsCA = readForceV1CertsAsCAUsage();
    }
    
    /**
     * Only the value "true" (in any case) enables the flag; an unset or other value gives false.
     * The property is read again on every call.
     */
    public static boolean readForceV1CertsAsCAUsage () {
        final boolean result;
        String propValue = System.getProperty("com.solrator.toolkit.x509.CertVerifier.ForceV1CertAsCA", "false");
        if (propValue.equalsIgnoreCase("true")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Returns whether version 1 certificates are trusted as CA certificates.
     */
    public boolean getForceV1CertAsCA()
    {
        return forceV1CertAsCA;
    }

    //
    // ValidationInfo
    //

    /**
     * Gets the RevocationManager for this CertVerifier.
     */
    public RevocationManager getRevocationManager()
    {
        return revocationManager;
    }

    /**
     * Get the X509Certificate used as the root of trust. If more than one
     * certificate has been provided, this is the first CA certificate among
     * them. Use <code>getRootsOfTrust()</code> in that case.
     * @return X509Certificate
     */
    public X509Certificate getRootOfTrust()
    {
        return rootOfTrust;
    }

    /**
     * Get the X509Certificates used as roots of trust.
     * @return X509Certificate[]
     */
    public X509Certificate[] getRootsOfTrust()
    {
        // Delegates to the store, which was filled with every certificate passed to the array
        // constructor.
        return certificateStore.getRootsOfTrust();
    }

    /**
     *
     * @return ClientSettings
     */
    public ClientSettings getClientSettings()
    {
        return clientSettings;
    }

    /**
     * Only this overload refuses to validate when a set directory is unavailable; the dated
     * overload goes straight to the store.
     */
    public X509Certificate[] validate(X509Certificate certificate)
        throws CertificationException
    {
    	// Check if we have a directory that is available.
    	if ((directory != null) && (!directory.isAvailable()))
    	{
    		String errorMessage = "The Directory is not available.";
    		// Make the message a little more helpful...
    		if (directory instanceof JNDIDirectory)
    		{
    			String url = null;
    			// The URL is added only for JNDIDirectory; other directory types get the generic
    			// message.
    			url = ((JNDIDirectory)directory).getURL();
    			errorMessage =
    			    new StringBuffer().append(
    			        "The Directory at \"").
    			        append(url).
    			        append("\" is not available.").
    			        toString();
    		}

    		throw new CertificationException(errorMessage);
    	}
    	
        return certificateStore.validate(certificate);
    }

    public X509Certificate[] validate(X509Certificate certificate, Date date)
        throws CertificationException, RevocationWarningException
    {
    	return certificateStore.validate(certificate, date);
    }
    
	/**
	 * Returns the revocation information set for this CertVerifier.
	 */
	public UserRevocationInfo getRevocationInfo() {
		return revocationInfo;
	}

}
