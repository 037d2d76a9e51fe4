package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;

/**
 * This class is able to check a List of Certificates and tells if they are
 * allowed to be trusted (for example because were successfully validated in the
 * past). This class assumes that revocation is made regularly and so a
 * revocation check is only necessary up to a set revocation trust cache
 * interval. After that any stored certificate is considered untrusted.
 */
public class RevocationTrustCache implements RevocationChecker 
  {
    /**
     * Constant expressing a number of seconds: 24 hours.
     */
    public static final int TWENTYFOURHOURS = 60 * 60 * 24;

    /**
     * Kept within 0..TWENTYFOURHOURS by both the constructor and the setter. Because of that cap,
     * the millisecond product in check() is at most 86,400,000 and cannot overflow an int.
     */
    private int trustInterval = 0;
    /**
     * Maps each certificate to the Date it was added. Lookup depends on the certificate's
     * equals/hashCode. Access is not synchronized.
     */
    HashMap trustedCertificates;

    /**
     * Construct the RevocationTrustCache setting the Trust Interval (value shortened to 24 hours if an larger Trust
     * Interval value is passed, and raised to 0 if a negative value is passed).
     * 
     * @param trustIntervalInSeconds
     *            Trust interval (in seconds) set for all checks during this
     *            validator instance.
     */
    public RevocationTrustCache(int trustIntervalInSeconds)
      {
        trustedCertificates = new HashMap();

        // Set the Trust Interval to the value passed by the user, or the maximum TWENTYFOURHOURS.
        this.trustInterval = trustIntervalInSeconds;

        // The raw value is assigned first and then clamped. For example, -5 becomes 0 and 100000
        // becomes 86400.
        if (trustIntervalInSeconds < 0)
          {
            this.trustInterval = 0;
          }

        if (trustIntervalInSeconds > TWENTYFOURHOURS)
          {
            this.trustInterval = TWENTYFOURHOURS;
          }
      }

    /**
     * Check all certificates. This method assumes that a previous revocation
     * check has occurred. It returns when all certificates match a trusted
     * certificate stored in this revocation cache and have not expired since
     * that previous revocation check.
     * 
     * @param certificates
     *            Certificates to be checked (array ordered by descending order
     *            of authority - ie. with trust anchor first, and entity
     *            certificate last).
     * @exception CertificationException
     *                Thrown if any of the certificates is not in the trust
     *                cache or has expired from this revocation trust cache.
     */
    public void check(X509Certificate[] certificates)
        throws CertificationException
      {
        // A null array passes silently, and so does an empty array, because the loop never runs.
        if (certificates == null)
          {
            return;
          }

        for (int i = 0; i < certificates.length; i++)
          {
            // Every certificate must be cached and fresh. The first failure throws, and later
            // certificates are not checked.
            check(certificates[i], certificates);
          }
      }

    /**
     * Check single certificate. This method assumes that a previous revocation
     * check has occurred. It returns when certificate matches a trusted
     * certificate stored in this revocation cache and has not expired since
     * that previous revocation check.
     * 
     * @param certificate
     *            Certificate to be checked
     * @param certificates
     *            Optionally provide array of certificates representing the
     *            certification path of the checked certificate in descending
     *            order of authority (i.e. top-down). Leave <tt>null</tt> if
     *            unknown.
     * @exception CertificationException
     *                Thrown if certificate is not in the trust cache or if it
     *                has expired from the revocation trust cache.
     */
    public void check(X509Certificate certificate, X509Certificate[] certificates)
        throws CertificationException
      {
        Object trustEntry = null;

        // Only the certificate itself is looked up. The path argument does not affect the result.
        trustEntry = trustedCertificates.get(certificate);

        if (trustEntry != null)
          {
            // An entry is stale once the elapsed time is at least the interval. With an interval
            // of 0, every cached entry fails at once. With 3600 s, an entry added 3,600,000 ms ago
            // fails.
            Date trustDate = (Date) trustEntry;

            // Check that the certificate has not expired from the Revocation Cache yet.
            if ((System.currentTimeMillis() - trustDate.getTime()) >= (trustInterval * 1000))
              {
                throw new CertificationException(
                  "The Certificate was found in the TrustCache, but it has expired");
              }
          }
        else
          {
            throw new CertificationException(
              "The Certificate was not found in the TrustCache");
          }
      }

    /**
     * Add a certificate and set its recording date to now.
     * 
     * @param cert
     *            Certificate to add.
     */
    public void addCertificate(X509Certificate cert)
      {
        if (cert != null)
          {
            // Re-adding a certificate replaces its date, which restarts its trust interval. A null
            // certificate is ignored.
            trustedCertificates.put(cert, new Date());
          }
      }

    /**
     * Set trust interval (in seconds).
     * 
     * @param aTrustInterval
     *            Value to set in seconds.
     */
    public void setTrustInterval(int aTrustInterval)
      {
        // Clamped the same way as in the constructor, so values outside 0..TWENTYFOURHOURS are
        // never stored.
        this.trustInterval = aTrustInterval;

        if (aTrustInterval < 0)
          {
            this.trustInterval = 0;
          }

        if (aTrustInterval > TWENTYFOURHOURS)
          {
            this.trustInterval = TWENTYFOURHOURS;
          }
      }

    /**
     * Get revocation trust cache interval (in seconds).
     * 
     * @return Value in seconds.
     */
    public int getTrustInterval()
      {
        return trustInterval;
      }

    /**
     * Check single certificate with any options set at top-level.
     * 
     * @param certificate the certificate to be checked for trust
     * @param certificates optionally provide array of certificates representing the certification path of the checked certificate in descending order of
     *            authority (i.e. top-down). Leave null if unknown.
     * 
     * @param minimalCriticalExtensions minimal set of critical extensions the revocation checker supports. Note: this is currently not implemented
     * 
     * @exception CertificationException Thrown if certificate is not in the trust cache or if it has expired from
     *                the revocation trust cache.
     */
    public void check(X509Certificate certificate, X509Certificate[] certificates, int minimalCriticalExtensions)
        throws CertificationException
      {
        // minimalCriticalExtensions is ignored, and the result depends only on the certificate
        // lookup.
        check(certificate, certificates);
      }

    /**
     * Checks the revocation status of this certificate with any options set at top-level.
     *
     * @param certificate The certificate whose revocation status is to be verified.
     *
     * @exception CertificationException Certificate is not in the trust cache or has expired from it.
     */
    @Override
    public void check(X509Certificate certificate) throws CertificationException
      {
        // Passes no path and 0 extensions. Neither changes the outcome.
        check(certificate, null, 0);
      }

    /**
     * Clear the cache.
     */
    public void clearCache()
      {
        // Removes all entries, so every later check fails until certificates are added again.
        trustedCertificates.clear();
      }
  }
