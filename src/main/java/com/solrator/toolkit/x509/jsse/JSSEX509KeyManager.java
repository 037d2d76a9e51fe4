package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.x509.X509Certificate;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The JSSEX509KeyManager wraps the
 * {@link JSSEKeyManagerDelegate}.
 *
 *
 *
 */
public class JSSEX509KeyManager extends X509ExtendedKeyManager implements
		X509KeyManager, LogoutListener {

	/**
	 * Set only by a constructor and cleared only by logout(). After logout nothing here recreates
	 * it, so the instance stays empty for good.
	 */
	private JSSEKeyManagerDelegate delegate = null;

	/**
	 * 
	 * @param chain
	 *            the certificate chain for your this. The first certificate in
	 *            the chain must correspond to the private key.
	 * @param privateKey
	 *            the private key corresponding to the "leaf" certificate in the
	 *            chain that is used for authentication.
	 * @throws java.security.cert.CertificateException
	 *             If the PublicKey of the first entry in the chain could not be
	 *             parsed.
	 */
	public JSSEX509KeyManager(Certificate[] chain, PrivateKey privateKey)
			throws CertificateException {
		super();
		// This path never registers a logout listener, so the delegate lives as long as the
		// manager.
		delegate = new JSSEKeyManagerDelegate(chain, privateKey);
	}

	/**
	 * 
	 * @param keyStore
	 *            contains the certificate chains for use by this
	 *            JSSEX509KeyManager.
	 */
	public JSSEX509KeyManager(KeyStore keyStore) {
		super();
		delegate = new JSSEKeyManagerDelegate(keyStore);
	}

	/**
	 * 
	 * @param keyStore
	 *            contains the certificate chains for use by this
	 *            JSSEX509KeyManager.
	 * @param passwd
	 *            the password that must be provided to access the private keys
	 *            in this ks container.
	 * @throws java.security.KeyStoreException
	 *             when the KeyStore is not initialized and contains no
	 *             certificate chains.
	 */
	public JSSEX509KeyManager(KeyStore keyStore, char passwd[])
			throws KeyStoreException {
		super();
		delegate = new JSSEKeyManagerDelegate(keyStore, passwd);
	}

	/**
	 * 
	 * @param user
	 *            an Entrust Toolkit {@link com.solrator.toolkit.User}.
	 * @throws UserNotLoggedInException
	 *             when invoked with a {@link com.solrator.toolkit.User} that has
	 *             not yet logged-in.
	 * @throws java.security.cert.CertificateException
	 *             thrown if the first public key in the chain of certificates
	 *             that constitute the Users CA certificates cannot be parsed.
	 * @throws UserFatalException
	 *             thrown if a fatal error has occured with this user.
	 */
	public JSSEX509KeyManager(User user) throws UserNotLoggedInException,
			CertificateException, UserFatalException {
		super();

		// Check to see if we got a valid user instance.
		if (user == null)
			throw new IllegalArgumentException(
					"An Entrust user is required (cannot be null)");
		try {
			// Get the CA Certificate chain from the User.
			X509Certificate[] chain = user.getCaCertificateChain();
			// One extra slot puts the user's verification certificate at index 0, ahead of the CA
			// chain. For example, 2 CA certificates give an array of 3, with the leaf at index 0
			// and the CAs at 1 and 2.
			java.security.cert.X509Certificate[] javaChain = new java.security.cert.X509Certificate[chain.length + 1];
			try {
				// The leaf goes first because the private key fetched below is looked up for this
				// same verification certificate, so index 0 and the key form the pair.
				javaChain[0] = user.getVerificationCertificate();
				for (int i = 0; i < chain.length; i++)
					javaChain[i + 1] = chain[i];
			} catch (UserNotLoggedInException e) {
				// Re-throw this exception.
				throw e;
			}

			// Get the private key from the User.
			PrivateKey privateKey = user
					.getUserPrivateKey(user.getVerificationCertificate());

			// Instantiate the JSSEKeyManagerDelegate instance.
			delegate = new JSSEKeyManagerDelegate(javaChain, privateKey);

			// Register for log out notifications so we can null out references
			// to things such as our private key that we become aware of only
			// when the user supplies credentials.
			user.addLogoutListener(this);
		} catch (UserNotLoggedInException e) {
			// UserNotLoggedInException is passed on unchanged. CertificateException and
			// UserFatalException from the calls above propagate as declared.
			throw e;
		}
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#getClientAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	@Override
	public String[] getClientAliases(String algorithm, Principal[] issuers) {
		try {
			// After logout every accessor returns null instead of calling the delegate. JSSE then
			// sees no aliases, chains or keys rather than a NullPointerException.
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.clientAliases(algorithm, issuers);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#getServerAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	@Override
	public String[] getServerAliases(String algorithm, Principal[] issuers) {
		try {
			// Just to make sure our instance variables have not been completely
			// nulled out yet...
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.serverAliases(algorithm, issuers);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#getCertificateChain(java.lang.String)
	 */
	@Override
	public java.security.cert.X509Certificate[] getCertificateChain(String alias) {
		try {
			// Just to make sure our instance variables have not been completely
			// nulled out yet...
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.getCertificateChain(alias);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#getPrivateKey(java.lang.String)
	 */
	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// Just to make sure our instance variables have not been completely
			// nulled out yet...
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.getPrivateKey(alias);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseClientAlias(java.lang.String[],
	 *      java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
			Socket socket) {
		try {
			// Just to make sure our instance variables have not been completely
			// nulled out yet...
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.chooseClientAlias(keyTypes, issuers, socket);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseServerAlias(java.lang.String,
	 *      java.security.Principal[], java.net.Socket)
	 */
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		try {
			// Just to make sure our instance variables have not been completely
			// nulled out yet...
			if (delegate == null)
				return null;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineClientAlias(String[],
	 *      Principal[], SSLEngine)
	 */
	@Override
	public String chooseEngineClientAlias(String[] keyType,
			Principal[] issuers, SSLEngine engine) {
		// The delegate is gone after logout.
		if (delegate == null)
			return null;
		// The engine variants forward the SSLEngine as given and are guarded by the same null
		// check as the socket variants.
		return delegate.chooseEngineClientAlias(keyType, issuers, engine);
	}

	/**
	 * @see javax.net.ssl.X509ExtendedKeyManager#chooseEngineServerAlias(String,
	 *      Principal[], SSLEngine)
	 */
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuer,
			SSLEngine engine) {
		// The delegate is gone after logout.
		if (delegate == null)
			return null;
		return delegate.chooseEngineServerAlias(keyType, issuer, engine);
	}

	/**
	 * Invoked by the {@link com.solrator.toolkit.User} when the user reverses
	 * the effect of logging in, thereby logging out of the User object.
	 */
	public void logout() {
		// Get rid of all references to instance variables that were tweaked due
		// to
		// the User providing us with their credentials.
		delegate = null;
	}
}
