/*
 * Runs certificate revocation checks through an ordered list of RevocationChecker objects and
 * stops at the first one that answers. The optional RevocationTrustCache is kept at the front of
 * the list, so certificates confirmed earlier are answered before any other checker runs. Every
 * success from another checker is recorded in that cache. A RevocationException from any checker
 * ends the check immediately. Other CertificationExceptions only move the check on to the next
 * checker, and the last one is rethrown if no checker answered.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.util.ArrayList;


public class RevocationManager implements RevocationChecker {
    /**
     * Order matters: the checker at index 0 is tried first.
     */
    private ArrayList checkers;

    private RevocationTrustCache trustCache = null;
    private ValidationInfo validationInfo;

    private ArrayList pendingList = new ArrayList();

    public void setTrustCache(int interval) {
        // Zero or a negative interval turns caching off: the cache is taken out of the checker
        // list and dropped.
        if (interval <= 0) {
            checkers.remove(trustCache);
            trustCache = null;
            return;
        }
        // An existing cache is reused with the new interval and emptied. Certificates confirmed
        // under the old interval therefore have to be checked again.
        if (trustCache != null) {
            trustCache.setTrustInterval(interval);
            trustCache.clearCache();
        } else {
            trustCache = new RevocationTrustCache(interval);
        }
        // Removing before inserting keeps exactly one cache entry in the list, always at index 0.
        checkers.remove(trustCache);
        checkers.add(0, trustCache);
    }

    public RevocationManager(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
        this.checkers = new ArrayList();
    }

    public void addRevocationChecker(RevocationChecker checker) {
        if (checker != null) {
            checkers.add(checker);
        }
    }

    public void removeRevocationChecker(RevocationChecker checker) {
        if (checker != null) {
            checkers.remove(checker);
        }
    }

    public RevocationChecker getRevocationChecker(int index) {
        // An index out of range is logged and yields null instead of throwing.
        if (index >= 0 && index < checkers.size()) {
            return (RevocationChecker)checkers.get(index);
        } else {
            LOG.trace("RevocationManager: getRevocationChecker() - " + "supplied index value " + index
                      + " is out of range! There are current " + checkers.size() + " revocation checkers configured",
                      TraceLevel.FINEST);
        }

        return null;
    }

    public void check(X509Certificate[] list) throws CertificationException {
        if (list == null) {
            return;
        }

        if (checkers == null || checkers.size() == 0) {
            throw new CertificationException("Revocation Checking cannot be done because no revocation information "
                                            + "has been configured");
        }

        // Certificates are checked from the last index down to 0, and i is passed as the location.
        for (int i = list.length - 1; i >= 0; i--) {
            X509Certificate crt = list[i];

            // Certificates that the validation store reports as trusted are skipped without a
            // revocation check.
            if (validationInfo != null && validationInfo.getCertificateStore().isTrustedCertificate(crt)) {
                continue;
            }

            check(crt, list, i);
        }
    }

    private boolean checkSingle(X509Certificate forCert,
                                X509Certificate[] list,
                                RevocationChecker checker,
                                int location) throws CertificationException {
        try {
            // Returns true whenever the checker returns normally. Every failure is reported by an
            // exception, never by false.
            checker.check(forCert, list, location);
        } catch (RevocationException ex) {
            LOG.trace("RevocationManager: checkSingleRevocation() - The certificate is revoked!", TraceLevel.BASIC);
            throw ex;
        } catch (CertificationException cert_ex) {
            LOG.trace("RevocationManager: checkSingleRevocation() - CertificationException caught with message: "
                      + cert_ex.getMessage(), TraceLevel.FINE);
            throw cert_ex;
        }

        return true;
    }

    /**
     * With no checkers configured this throws, like the array form of check.
     */
    public void check(X509Certificate forCert, X509Certificate[] list, int location) throws CertificationException {
        boolean certRevocationStatusObtained = false;
        CertificationException pendingException = null;
        try {
            for (int i = 0; i < checkers.size(); i++) {
                LOG.trace("RevocationManager: check() - Checking Revocation of certificate with DN "
                          + forCert.getSubjectDN() + " using " + checkers.get(i).getClass().getName(), TraceLevel.FINEST);

                try {
                    certRevocationStatusObtained = checkSingle(forCert, list, (RevocationChecker)checkers.get(i), location);
                } catch (CertificationException ex) {
                    // A revocation verdict is final, and no later checker can override it.
                    if (ex instanceof RevocationException) {
                        throw ex;
                    }
                    // Only the latest non-revocation failure is kept; each new one replaces the
                    // one before.
                    pendingException = ex;
                }

                if (certRevocationStatusObtained) {
                    LOG.trace("RevocationManager: check() - Successfull Revocation check performed!", TraceLevel.BASIC);
                    // A hit from the cache itself is not added again. For example, a certificate
                    // that passes the second checker is added, so its next check stops at index 0.
                    if (trustCache != null && checkers.get(i) != trustCache) {
                        trustCache.addCertificate(forCert);
                    }
                    return;
                }
                LOG.trace("RevocationManager: check() - The revocation status for the specified certificate could " +
                          "not be found by object " + checkers.get(i).getClass().getName(), TraceLevel.FINE);
            }

            // When every checker failed, the caller sees the last checker's own error rather than
            // the generic message.
            if (pendingException != null) {
                throw pendingException;
            }
            throw new CertificationException("Revocation Checking cannot be done because no revocation information "
                                            + "has been configured");
        } catch (RevocationException re) {
            LOG.trace("RevocationManager: check() - Revocation Exception caught with the following message: "
                      + re.getMessage(), TraceLevel.BASIC);
            throw re;
        }
    }

    public void check(X509Certificate forCert, X509Certificate[] list) throws CertificationException {
        if (list == null) {
            // A null list leads to check(forCert), which calls the three-argument form with a null
            // list and location 0.
            check(forCert);
            return;
        }

        for (int i = 0; i < list.length; i++) {
            // The location is the first index whose certificate equals forCert. If none matches, 0
            // is used.
            if (forCert.equals(list[i])) {
                check(forCert, list, i);
                return;
            }
        }

        check(forCert, list, 0);
    }

    public void check(X509Certificate forCert) throws CertificationException {
        check(forCert, null, 0);
    }

    ArrayList getPendingList() {
        return pendingList;
    }
}
