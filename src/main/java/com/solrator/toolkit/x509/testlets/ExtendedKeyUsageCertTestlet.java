package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.util.LinkedList;
import java.util.List;

/**
 * <HR>
 * A testlet that validates ExtendedKeyUsage extension for X.509 Certificates.<BR>
 * CA certificates that contain an ExtendedKeyUsage extension are rejected.<HR>
 */
public class ExtendedKeyUsageCertTestlet implements CertTestlet {
	private ExtendedKeyUsage extendedKeyUsage = null;

	private List<ObjectID> acceptedKeyPurposeIDs = null;

	/**
	 * Decides whether anyExtendedKeyUsage is ignored if the extension
	 * is marked critical. Defaults to false.
	 */
	private boolean enforceAnyNotCritical = false;

	/**
	 * Constructs the testlet with the ability to process any of the listed extended usages.
	 * @param keyPurposeIDs A set of acceptable usages.
	 * @param allowAnyExtendedKeyUsage Will or will not allow any extendedKeyUsage that is included in the certificate, to be considered valid.
	 */
	public ExtendedKeyUsageCertTestlet(final ObjectID[] keyPurposeIDs, final boolean allowAnyExtendedKeyUsage){
		super();

		// Duplicate purpose IDs are skipped below, so each ID appears in the list at most once.
		acceptedKeyPurposeIDs = new LinkedList<ObjectID>();

		if(keyPurposeIDs != null){
			for(int i = 0; i < keyPurposeIDs.length; i++){
				if(!acceptedKeyPurposeIDs.contains(keyPurposeIDs[i])){
					acceptedKeyPurposeIDs.add(keyPurposeIDs[i]);
				}
			}
		}

		// The flag decides whether anyExtendedKeyUsage is accepted. It is removed when the flag is
		// false, even if keyPurposeIDs listed it.
		if(allowAnyExtendedKeyUsage){
			if(!acceptedKeyPurposeIDs.contains(ExtendedKeyUsage.anyExtendedKeyUsage)){
				acceptedKeyPurposeIDs.add(ExtendedKeyUsage.anyExtendedKeyUsage);
			}
		}else{
			if(acceptedKeyPurposeIDs.contains(ExtendedKeyUsage.anyExtendedKeyUsage)){
				acceptedKeyPurposeIDs.remove(ExtendedKeyUsage.anyExtendedKeyUsage);
			}
		}
	}

	/**
	 * Constructs the testlet with an empty set of accepted usages and no "any" extended usage support.
	 */
	public ExtendedKeyUsageCertTestlet(){
		// The default usages are empty. With this constructor a critical ExtendedKeyUsage is
		// always rejected and a non-critical one is ignored.
		this(getDefaultToolkitUsage(), false);
	}

	/**
	 * <HR>
	 * Does nothing.<HR>
	 */
	public void init (X509Certificate[] chain, TestletDataSet testletDataSet){}

	/**
	 * <HR>
	 * Store the reference to the extension for further use.<HR>
	 */
	public void notify (V3Extension ext, TestletDataSet testletDataSet){
		extendedKeyUsage = (ExtendedKeyUsage)ext;
	}

	/**
	 * <HR>
	 * Checks that the certificate is not a CA certificate and that at least one
	 * accepted extended usage is found, otherwise error.
	 * <HR>
	 */
	public void validate (X509Certificate certificate, TestletDataSet testletDataSet) throws ExtensionException{
		final ObjectID[] keyPurposeIDs = extendedKeyUsage.getKeyPurposeIDs();

		// With nothing accepted, the extension's criticality alone decides the result.
		if(acceptedKeyPurposeIDs.size() == 0){
			if(extendedKeyUsage.isCritical()){
				throw new ExtensionException("There are no Key Purpose ID's that are acceptable");
			}else{
				//No accepted usages configured, a non-critical extension is ignored
				return;
			}
		}

		// An extension with no purpose IDs fails whenever at least one usage is accepted.
		if(!(keyPurposeIDs.length > 0)){
			throw new ExtensionException("No Key Purpose ID's contained in certificate, it is not a valid certificate");
		}

		//	RFC5280 4.2.1.12  Extended Key Usage
		//		This extension indicates one or more purposes for which the certified public
		//		key may be used, in addition to or in place of the basic purposes indicated
		//		in the key usage extension.  In general, this extension will appear only in
		//		end entity certs.
		if(X509Certificate.isCertIssuingCaCert(certificate, CertVerifier.readForceV1CertsAsCAUsage())){
			// We don't support CA certificates with an extended key usage extension.
			throw new ExtensionException("This is a CA certificate that contains an ExtendedKeyUsage and is not supported by the toolkit");
		}

		//The first anyExtendedKeyUsage found is honored only if it is accepted and, when
		//enforceAnyNotCritical is set, the extension is not critical.
		boolean keyPurposeIDsContainsAny = false;

		// Only the first anyExtendedKeyUsage entry is considered. It is not honored when
		// enforceAnyNotCritical is set and the extension is critical, or when it is not in the
		// accepted list.
		for(int i = 0; i < keyPurposeIDs.length; i++){
			if(keyPurposeIDs[i].equals(ExtendedKeyUsage.anyExtendedKeyUsage)){
				if(enforceAnyNotCritical && extendedKeyUsage.isCritical()){
					break;
				}
				if(acceptedKeyPurposeIDs.contains(ExtendedKeyUsage.anyExtendedKeyUsage)){
					keyPurposeIDsContainsAny = true;
				}
				break;
			}
		}

		// Without an honored "any" usage, at least one specific accepted purpose is required. An
		// "any" entry is skipped here so that an "any" rejected above cannot satisfy this check.
		if(!keyPurposeIDsContainsAny){
			boolean foundAcceptedUsage = false;

			for(int i = 0; i < keyPurposeIDs.length; i++){
				if(!acceptedKeyPurposeIDs.contains(keyPurposeIDs[i])){
					continue;//Skip, usage not accepted.
				}
				if(keyPurposeIDs[i].equals(ExtendedKeyUsage.anyExtendedKeyUsage)){
					continue;//Skip, any usage not honored here.
				}

				//Not anyExtendedUsage, and is found in our accepted list.
				//Still at least one acceptable usage found, valid.
				foundAcceptedUsage = true;
				break;
			}

			if(!foundAcceptedUsage){
				throw new ExtensionException("No acceptable ExtendedKeyUsage was found in this certificate");
			}
		}
	}

	public void reset (TestletDataSet testletDataSet){}

	/**
	 * Gets all the ExtendedKeyUsage known by the toolkit that are defined by RFC5280.
	 */
	public static ObjectID[] getRFC5280Usages(){
		// A new array is built on each call, so changes made by a caller do not affect later
		// calls.
		ObjectID usages[] = {
				ExtendedKeyUsage.anyExtendedKeyUsage,
				ExtendedKeyUsage.serverAuth,
				ExtendedKeyUsage.clientAuth,
				ExtendedKeyUsage.codeSigning,
				ExtendedKeyUsage.emailProtection,
				ExtendedKeyUsage.timeStamping,
				ExtendedKeyUsage.ocspSigning,
		};

		return usages;
	}

	/**
	 * Gets the ExtendedKeyUsage's recognized by the toolkit. This is empty by default.
	 * @return All known usages is empty, Toolkit does not know any by default.
	 */
	public static ObjectID[] getDefaultToolkitUsage(){
		return new ObjectID[]{};
	}

	/**
	 * Set the enforcement of anyExtendedKeyUsage not critical. Per default enforceAnyNotCritical is set to false.
	 * When enabled, anyExtendedKeyUsage is not honored if the extension is marked critical.
	 * @param enforceAnyNotCritical Enforces that anyExtendedKeyUsage is not Critical.
	 */
	public void enforceAnyExtendedKeyUsageNotCritical(boolean enforceAnyNotCritical){
		// This only affects validate calls made after the change.
		this.enforceAnyNotCritical = enforceAnyNotCritical;
	}

	/**
	 * Get the current allow any extended key usage extension setting.
	 * @return True if any extended key usage is currently allowed, false otherwise.
	 */
	public boolean getAllowAnyExtendedKeyUsage(){
		// The constructor flag is not stored separately; the setting is read back from the
		// accepted list.
		return acceptedKeyPurposeIDs.contains(ExtendedKeyUsage.anyExtendedKeyUsage);
	}
}
