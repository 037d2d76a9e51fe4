package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An object instance of this class contains an ordered list of
 * <code>RevocationChecker</code>s through which revocation checking is done.<br>
 * A <code>RevocationManager</code> implements the <code>RevocationChecker</code>
 * interface, thus you can actually register another <code>RevocationManager</code>
 * as a <code>RevocationChecker</code> of another <code>RevocationManager</code>.
 * This can be useful if you want to manage multiple (groups of) different <code>
 * RevocationChecker</code>s independently and with an own <code>RevocationTrustCache</code>
 * for each group.
 *
 */
public class RevocationManager implements RevocationChecker {

	/**
	 * An optional cache that is checked first
	 */
	private RevocationTrustCache trustCache = null;
	
	/**
	 * The ordered list of RevocationChecker objects which this manager will
	 * iterate through to check certificates.
	 */
	private ArrayList checkers;
	
	/**
	 * Caching validation info object
	 */
	private ValidationInfo validationInfo;

	/**
	 * List of retained certificates.
	 */
	private ArrayList retainedList = new ArrayList();

	/**
	 * Sets the trust interval of a <code>RevocationTrustCache</code> which represents a
	 * special kind of a <code>RevocationChecker</code> caching certificates that were
	 * successfully validated during a certain <code>interval</code>. 
	 * 
	 * @param interval the value of the trust interval in <strong>seconds</strong>.
	 * If <code>interval</code> is 0 or less no cache is assigned to this manager, or already
	 * assigned caches are removed. 
	 */
	public void setTrustCache(int interval) {
		// A value of 0 or less removes the cache and returns early, so no CollectionRS lifetime is
		// touched. When no cache is set, the field is null and the list never holds null
		// (addRevocationChecker skips it), so the remove does nothing.
		if (interval <= 0) {
			
			// Remove cache
			this.checkers.remove(this.trustCache);
			this.trustCache = null;
			return;
			
		} else if (this.trustCache != null) {
			
			// Modify cache
			this.trustCache.setTrustInterval(interval);
			// Existing entries are dropped on every interval change, whether the interval grows or
			// shrinks.
			this.trustCache.clearCache();
			
		} else {
			
			// Set cache
			this.trustCache = new RevocationTrustCache(interval);
			// Index 0 puts the cache ahead of every other checker, and check() stops at the first
			// checker that succeeds.
			this.checkers.add(0, this.trustCache);
			
		}
		
		// Set the entry lifetime for the MemoryCRLCache of the CollectionRS
		// for every RevocationChecker in checkers that is an CollectionRS
		Iterator it = this.checkers.iterator();
		// Every checker in the list is examined here, so each CollectionRS gets the current
		// lifetime.
		while (it.hasNext()) {
			RevocationChecker checker = (RevocationChecker) it.next();
			if (checker instanceof CollectionRS) {				
				final MemoryCRLCache cache = ((CollectionRS) checker).getMemoryCRLCache();
				// Seconds to milliseconds, e.g. 300 becomes 300000. The product stays within int
				// range only for intervals up to 2147483 seconds.
				final int lifetime = this.trustCache.getTrustInterval() * 1000; // sec. -> mSec.
				cache.setCacheEntryLifetime(lifetime);
			}
		}
		
	}

	/**
	 * Constructs an empty <code>RevocationManager</code> object and sets the <code>
	 * ValidationInfo</code> object. It is expected that this manager is then
	 * populated with one or more <code>RevocationChecker</code>s.
	 * 
	 * @param validationInfo
	 *            contains other configuration information such as the
	 *            certificate store.
	 */
	public RevocationManager(ValidationInfo validationInfo) {
		this.validationInfo = validationInfo;
		// The list starts empty, so the array form of check() throws until a checker is added.
		this.checkers = new ArrayList();
	}

	/**
	 * Adds the specified <code>RevocationChecker</code> to this manager. The checker
	 * is added to the bottom of the list of checkers since a check of a certificate
	 * stops after the first successful check using one of the checkers.<br>
	 * 
	 * If its a <code>CollectionRS</code> the MemoryCRLCache of this <code>CollectionRS</code> 
	 * is configured by this manager's trust interval, if any.
	 * 
	 * @param checker <code>RevocationChecker</code> to add
	 */
	public void addRevocationChecker(RevocationChecker checker) {
		// Null checkers are ignored, so the list never contains null.
		if (checker != null) {
			// The lifetime is applied only if a trust cache exists at the time of adding. Calling
			// setTrustCache later reconfigures every CollectionRS in the list.
			if (this.trustCache != null && checker instanceof CollectionRS) {
				
				// Custom cache config for MemoryCRLCache
				final MemoryCRLCache cache = ((CollectionRS) checker).getMemoryCRLCache();
				final int lifetime = this.trustCache.getTrustInterval() * 1000; // sec. -> mSec.
				cache.setCacheEntryLifetime(lifetime);
				
			}
			// Checkers are consulted in the order they were added, after the trust cache.
			this.checkers.add(checker);
		}
	}

	/**
	 * Removes the specified <code>RevocationChecker</code> from this manager.<br>
	 * 
	 * @param checker <code>RevocationChecker</code> to remove
	 */
	public void removeRevocationChecker(RevocationChecker checker) {
		// Removes only the first equal occurrence. If the trust cache is removed this way, the
		// field stays set, so successful checks still add certificates to it.
		if (checker != null)
			this.checkers.remove(checker);
	}

	/**
	 * Returns the specified <code>RevocationChecker</code> from this manager.<br>
	 * 
	 * @param index the index of the requested <code>RevocationChecker</code>
	 * @return <code>RevocationChecker</code> specified by index
	 */
	public RevocationChecker getRevocationChecker(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && index < this.checkers.size())
		{
			return (RevocationChecker) this.checkers.get(index);
		}
		else
		{
			LOG.trace("RevocationManager: getRevocationChecker() - supplied index value " + String.valueOf(index) + " is out of range! There are current " + String.valueOf(this.checkers.size()) + " revocation checkers configured", TraceLevel.FINEST);
			return null;
		}
	}

	/**
	 * Checks an array of X509 v3 certificates for revocation starting with the
	 * last (index of array length - 1 ... i.e. the root certificate) to be
	 * processed first. <br>
	 * 
	 * 
	 * @param certAr the certificate chain to be checked
	 * 
	 * @throws CertificationException If anything went wrong checking revocation 
	 * status of the specified certificate
	 * 
	 */
	public void check(X509Certificate certAr[]) throws CertificationException {
		// Check the user assigned Certificate Revocation Checkers
		if (certAr == null)
			return;

		// An empty list is rejected here. The three-argument check() also throws when the
		// list is empty.
		if (checkers == null || checkers.size() == 0)
			throw new CertificationException(
							"Revocation Checking cannot be done because no revocation information has been configured");

		// Runs from the last array element to the first. Every position is tested against the
		// trust store, not only the last one, and a null validationInfo means every certificate is
		// checked.
		for (int i = certAr.length - 1; i >= 0; i--) {

			// For the root CA certificate, check that it isn't already
			// a trusted certificate before doing a revocation check.
			if (validationInfo == null
					|| validationInfo.getCertificateStore()
							.isTrustedCertificate(certAr[i]) == false) {

				// Passing the position keeps repeated certificates in the chain checked at their
				// own index.
				check(certAr[i], certAr, i);
			}
		}
	}

    /**
     * Checks a single certificate from the certificate chain argument for revocation.  The
     * certificate to be checked <b>must be a member of the certificate chain array</b> and
     * <code>index</code> specifies the array index of the certificate to be checked.
     *<p>
     * This method must be used instead of the 2 parameter version when the certificate
     * chain contains repeated instance of the same certificate (see the JavaDoc
     * for the 2 parameter version of this method's signature).</p>
     *<p>
     * This method checks revocation on a certificate stored in the specified chain of
     * certificates array, using each <code>RevocationChecker</code>
     * in the list until one of them succeeds.</p>
     *<p>
     * This method should be used in the case where there are multiple occurrences in the certificate
     * chain to be checked of the same certificate being checked.
     *</p>
     * @param cert the certificate to check revocation on
     *
     * @param certChain the certificate chain for the certificate chain to be checked
     *
     * @param index the index in <code>certChain</code> where the certificate to check
     * resides
     *
     * @throws CertificationException if unable to perform some
     * sort of revocation check for the certificate <b>(processing error)</b>OR if the supplied
     * certificate could be checked for revocation but is revoked on its test (a specialized
     * form of the exception (<code>RevocationException</code>) is throw on revocation detected)
     *
     */
	public void check(X509Certificate cert, X509Certificate[] certChain,
					int index) throws CertificationException {

		// A buffer that will be used for certification exceptions
		// thrown by the checkers in the proper order
		// (some exceptions have higher related priority)
		CertificationException myCertEx = null;

		boolean successfullyChecked = false;

		try {

			// Checkers run in list order, and the first one that returns normally ends the check.
			for (int i = 0; i < this.checkers.size(); i++) {

				LOG.trace("RevocationManager: check() - Checking Revocation of certificate with DN " + cert.getSubjectDN() + " using " + this.checkers.get(i).getClass().getName(), TraceLevel.FINEST);

				// Get current checker
				RevocationChecker checker = (RevocationChecker) this.checkers.get(i);

				// Try to check the revocation "through" the object
				// if we get a CertificationException we have it's type
				// and can then decide what to do
				try {
					successfullyChecked = checkSingle(cert, certChain, checker, index);
				} catch (CertificationException certEx) {
					// A revocation ends the check at once, and later checkers are not consulted.
					if(certEx instanceof RevocationException){
						// "Throw out" a RevocationException immediately,
						// they have the highest priority
						throw certEx;
					} else {
						// Only the most recent non-revocation failure is kept. A later success
						// discards it.
						myCertEx = certEx;
					}
				}

				// Well what's the result? -> go ahead
				if (successfullyChecked) {
					// okay, successfully checked and proven not to be revoked,
					// no further checking is needed
					LOG.trace("RevocationManager: check() - Successful Revocation check performed!",TraceLevel.BASIC);
					
					// If we are not using the trust cache right now then
					// add this certificate to the trust cache
					if (this.trustCache != null && checker != this.trustCache) {
						// Certificates proven by another checker are added to the cache. A hit
						// from the cache itself is not added again.
						this.trustCache.addCertificate(cert);
					}
					
					return;
				} else {
					LOG.trace("RevocationManager: check() - The revocation status for the specified certificate could not be found by object " + this.checkers.get(i).getClass().getName(), TraceLevel.FINE);
				}
			}

			// checkSingle never returns false, so when no checker succeeded this holds the last
			// failure.
			if(myCertEx != null){
				throw myCertEx;
			}
			throw new CertificationException(
							"Revocation Checking cannot be done because no revocation information has been configured");
		} catch (RevocationException ex) {
			// Logged and rethrown unchanged.
			LOG.trace("RevocationManager: check() - Revocation Exception caught with the following message: " + ex.getMessage(), TraceLevel.BASIC);
			throw ex;
		}

	}
	
	/**
	 * Check exactly one single certificate.
	 * @param cert The certificate to be checked.
	 * @param certChain The complete certificate chain of that certificate.
	 * @param checker The <code>RevocationChecker</code> to be used.
	 * @param index The index of that certificate in the certificate chain.
	 * @return true if the test was success.
	 * @throws CertificationException If the test failed or errors occurred.
	 * In that case it is best to stop checking this particular certificate.
	 */
	private boolean checkSingle(X509Certificate cert, X509Certificate certChain[], RevocationChecker checker, int index) throws CertificationException{
		
		boolean success = false;
		
		try {
			// Success is defined as the checker returning without an exception, so this method
			// returns true or throws.
			checker.check(cert, certChain, index);
			success = true;
		} catch (RevocationException revEx){
			LOG.trace("RevocationManager: checkSingleRevocation() - The certificate is revoked!",TraceLevel.BASIC);
			throw revEx;
		} catch (CertificationException certEx){
			LOG.trace("RevocationManager: checkSingleRevocation() - CertificationException caught with message: " + certEx.getMessage(), TraceLevel.FINE);
			throw certEx;
		}
		
		return success;
	}

	/**
	 * Checks a certificate from the certificate chain argument for revocation.
	 * The first occurrence of <code>cert</code> in <code>certChain</code> determines
	 * the index used; if it is not found, index 0 is used. If <code>certChain</code>
	 * is <code>null</code>, the certificate is checked without a chain.
	 *
	 * @param cert the certificate to check revocation on
	 *
	 * @param certChain the certificate chain for the certificate to be checked
	 *
	 * @throws CertificationException if unable to perform the revocation check
	 * or if the certificate is revoked
	 */
	public void check(X509Certificate cert, X509Certificate[] certChain) throws CertificationException {
		// A null chain is checked without a chain, at index 0.
		if (certChain == null) {
			check(cert);
			return;
		}
		for (int i = 0; i < certChain.length; i++) {
			// Matching uses equals, and the first match wins, so later duplicates never get their
			// own index. A certificate missing from the chain falls back to index 0.
			if (cert.equals(certChain[i])) {
				check(cert, certChain, i);
				return;
			}
		}
		check(cert, certChain, 0);
	}

	/**
	 * Checks a single certificate for revocation.  For this method, there is
	 * no certificate chain, so a call to check revocation on the <code>cert</code>
	 * is not certain to fully check revocation of the certificate whenever 
	 * repeated instance of the same certificate exist in a certificate chain
	 * for that certificate.
	 *<p>
	 * This method checks revocation on a certificate using each 
	 * <code>RevocationChecker</code>
	 * in the list until one of them succeeds.</p>
	 *<p>
	 * This method should be used only in the case where there no certificate chain
	 * is retained and/or no multiple occurrences of the same certificate in the
	 * certificate chain exist.
	 *</p>
	 * @param cert the certificate to check revocation on
	 *
	 * @throws CertificationException an exception with multiple possible cases as to
	 * why the certificate could not be checked for revocation or was shown to be
	 * revoked on the test
	 *
	 */
	public void check(X509Certificate cert) throws CertificationException {
		// No chain is available, so index 0 is passed with a null chain.
		check(cert, null, 0);
	}

	/**
	 * Return the list of retained certificates. The list is returned by reference.
	 * 
	 * @return the list of retained certificates.
	 */

	ArrayList getRetainedList() {
		// The caller shares this list, so changes made through it affect the manager.
		return retainedList;
	}

}
