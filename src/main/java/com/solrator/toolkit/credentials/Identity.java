package com.solrator.toolkit.credentials;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * Represents an identity: a distinguished name with its X509 certificates and
 * private keys.
 */
public abstract class Identity {

	public static enum Format {
		NON_ENTRUST,
		ENTRUST_LEGACY,
		ENTRUST_V1,
		ENTRUST_V2
	}

	/**
	 * Holds the distinguished name of the identity
	 */
	protected Name m_idenityName;

	/**
	 * Flag that indicates whether the identity is unverified.
	 * True indicates that the identity is not verified (no chain to root exists).
	 * Defaults to false.
	 */
	protected boolean m_unverifiedIdentity = false;

	/**
	 * Chain to root of this identity/certificate.
	 */
	private X509Certificate[] chainToRoot = null;

	/**
	 * Holds the distinguished name of the identity issuer
	 */
	protected Name m_identityIssuer;

	/*
	 * Get the name of the identity as a string.
	 */
	public String getName() {
		// This calls toString on the stored name. Subclasses must set m_idenityName before this is
		// called, or it throws NullPointerException.
		return getDistinguishedName().toString();
	}

	/**
	 * Returns the name of the identity issuer.
	 * 
	 * @return 
	 * 		The name of the identity issuer.
	 */
	public String getIssuerName() {
		// This depends on m_identityIssuer having been set in the same way.
		return getDistinguishedIssuerName().toString();
	}
	
	/**
	 * Get the distinguished name of the identity.
	 * 
	 * @return The distinguished name of the identity.
	 */
	public Name getDistinguishedName() {
		return m_idenityName;
	}

	/**
	 * Returns the distinguished name of the identity issuer.
	 * 
	 * @return 
	 * 		The distinguished name of the identity issuer.
	 */
	public Name getDistinguishedIssuerName() {
		return m_identityIssuer;
	}
	

	/**
	 * Returns the container where the identity is stored.
	 */
	public abstract ContainerName getContainerName();

	/**
	 * Returns the certficates and private keys corresponding to this
	 * <code>Identity</code>.
	 * 
	 * @return a list of <code>CertificateAndKeyInfo</code>s.
	 */
	public abstract Collection<? extends CertificateAndKeyInfo> getCertificateAndKeyInfo();

	/**
	 * Adds the specified certificate (<code>certAndKeyInfo</code>) to this
	 * instance.
	 * 
	 * @param certAndKeyInfo
	 *            the new certificate to be added corresponding to this
	 *            <code>Identity</code>
	 */
	abstract void addCertificateAndKeyInfo(CertificateAndKeyInfo certAndKeyInfo);

	/**
	 * Returns true if the identity is unverified. The exact implementation of
	 * this depends on how identities are created in existing concrete classes.
	 * 
	 * @return true if the identity is unverified.
	 */
	public boolean isUnverifiedIdentity() {
		// This returns only the flag set by subclasses. Storing a chain with setChainToRoot does
		// not clear it.
		return m_unverifiedIdentity;
	}
	
	/**
	 * Store the chain to root for the identity.
	 */
	public void setChainToRoot(X509Certificate[] chainToRoot) {
		// The array is stored as passed, not copied. Later changes the caller makes to it are
		// visible here.
		this.chainToRoot = chainToRoot;
	}

	/**
	 * Returns the chain to root for the identity.
	 * 
	 * @return 
	 * 		The chain to root for the identity, or <code>null</code> if it has not been stored.
	 */
	public X509Certificate[] getChainToRoot() {
		// This returns the same array reference that was stored.
		return chainToRoot;
	}

	public abstract Format getFormat();
}
