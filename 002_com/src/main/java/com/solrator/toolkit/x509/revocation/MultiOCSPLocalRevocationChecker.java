/*
 * Routes OCSP revocation checks to responders chosen by the certificate's issuer DN. The
 * constructor builds one OCSPRevocationChecker per configuration and files it in caMappings under
 * each CA DN the configuration lists. A configuration that lists no DN is filed under the null
 * key, which makes it a default responder. check looks up the issuer's responders first and falls
 * back to the null-key list only when none of them gave an answer. Within a list, the first
 * responder that returns normally wins. A revoked answer from any responder ends the check at once
 * with a RevocationException.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.HashMap;


public class MultiOCSPLocalRevocationChecker implements RevocationChecker {

    /**
     * Maps a CA Name, or null for the defaults, to an array of checkers in registration order.
     * addChecker replaces these arrays rather than changing them in place.
     */
    private HashMap caMappings = new HashMap();

    public MultiOCSPLocalRevocationChecker(OCSPConfiguration[] configurationList,
                                           KeyAndCertContainer keyAndCertContainer,
                                           ValidationInfo validationInfo) {

        if (configurationList == null) {
            return;
        }
        for (int i = 0; i < configurationList.length; i++) {
            OCSPRevocationChecker checker = new OCSPRevocationChecker(configurationList[i],
                                                                      keyAndCertContainer,
                                                                      validationInfo);

            registerConfiguration(configurationList, checker, i);
        }

    }

    private void registerConfiguration(OCSPConfiguration[] configurationList, OCSPRevocationChecker checker, int index) {

        // Null entries in the configuration list are skipped. A configuration that names two CAs
        // registers the same checker under both DNs.
        if (configurationList[index] != null) {
            if (configurationList[index].getCADNList().size() > 0) {
                for (int j = 0; j < configurationList[index].getCADNList().size(); j++) {
                    addChecker((Name)configurationList[index].getCADNList().get(j), checker);
                }
            } else {
                addChecker(null, checker);
            }
        }
    }

    public void check(X509Certificate[] list) throws CertificationException {

        if (list == null) {
            return;
        }

        // Certificates are checked from the last index down to 0. The first exception stops the
        // loop and propagates.
        for (int i = list.length - 1; i >= 0; i--) {
            X509Certificate crt = list[i];

            check(crt, list);
        }
    }

    public void check(X509Certificate crt, X509Certificate[] list) throws CertificationException {

        if (crt == null) {
            throw new CertificationException("No Certificate was supplied for revocation checking.");
        }

        // The map lookup depends on the issuer DN being equal to one of the Name keys registered
        // from the configurations.
        if (checkWithResponders((OCSPRevocationChecker[])caMappings.get(crt.getIssuerDN()), crt, list, "mapped")) {
            return;
        } else if (!checkWithResponders((OCSPRevocationChecker[])caMappings.get(null), crt, list, "default")) {
            throw new CertificationException("MultiOCSPLocalRevocationChecker: check() - Revocation information for "
                    + "certificate could not be found using the MultiOCSPLocalRevocationChecker.");
        }
    }

    public void check(X509Certificate crt, X509Certificate[] list, int location) throws CertificationException {
        // location is ignored; the result depends only on crt and list.
        check(crt, list);
    }

    public void check(X509Certificate crt) throws CertificationException {
        check(crt, null);
    }

    private boolean checkWithResponders(OCSPRevocationChecker[] checkers,
                                        X509Certificate crt,
                                        X509Certificate[] list,
                                        String type) throws RevocationException {
        if (checkers == null) {
            LOG.trace("MultiOCSPLocalRevocationChecker: check() - No " + type + " OCSPConfigurations found for cert "
                      + "with issuer " + crt.getIssuerDN(), TraceLevel.FINE);
            return false;
        } else if (!tryCheckers(checkers, crt, list)) {
            LOG.trace("MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate "
                      + "could not be found using the list of " + type + " responders.", TraceLevel.FINE);
            return false;
        }

        return true;
    }

    private boolean tryCheckers(OCSPRevocationChecker[] checkers, X509Certificate crt, X509Certificate[] list) throws RevocationException {
        if (checkers == null) {
            return false;
        }

        // Checkers are tried in order. A RevocationException means the certificate is revoked and
        // is rethrown with the subject DN added. Any other CertificationException only means this
        // responder could not answer, so the next one is tried.
        for (int i = 0; i < checkers.length; i++) {
            try {
                checkers[i].check(crt, list);
                return true;
            } catch (RevocationException exp) {
                throw new RevocationException("MultiOCSPLocalRevocationChecker: check() - Certificate with DN"
                                              + " " + crt.getSubjectDN().getName() + " is revoked: " + exp.getMessage());
            } catch (CertificationException ex) {
                LOG.trace("MultiOCSPLocalRevocationChecker: check() - CertificationException thrown when "
                          + "attempting to check revocation using local configuration: " + ex.getMessage(),
                          ex, TraceLevel.FINE);
                continue;
            }
        }
        return false;
    }

    public OCSPRevocationChecker[] getCAMappings(Name caSubjectName) {
        return (OCSPRevocationChecker[])caMappings.get(caSubjectName);
    }

    boolean addChecker(Name caSubjectName, OCSPRevocationChecker newChecker) {
        OCSPRevocationChecker[] checkerList;

        OCSPRevocationChecker[] oldList = (OCSPRevocationChecker[])caMappings.get(caSubjectName);

        // Duplicates are detected with equals. For example, registering the same checker twice
        // under one DN returns false and leaves the array unchanged.
        if (oldList != null && oldList.length > 0) {

            for (int i = 0; i < oldList.length; i++) {
                if (oldList[i].equals(newChecker)) {
                    return false;
                }
            }

            // The array grows by one slot and the new checker goes in the last slot, so earlier
            // registrations are tried first.
            checkerList = (OCSPRevocationChecker[])Util.resizeArray(oldList, oldList.length + 1);

            checkerList[checkerList.length - 1] = newChecker;
        } else {
            checkerList = new OCSPRevocationChecker[] { newChecker };
        }

        boolean oldValSet = (caMappings.put(caSubjectName, checkerList) != null);

        // The result is true whenever the checker was stored. For a new key, put returns null but
        // the array has length 1; for an existing key, put returns the old array.
        return oldValSet || checkerList.length == 1;
    }
}
