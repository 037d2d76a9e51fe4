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

/**
 * This class takes a list of <code>OCSPConfiguration</code> instances and maps them to CAs. When revocation has to be
 * checked for a certificate, the issuer DN is used to determine which local revocation checker must be used. If the issuer DN
 * is not found in a configuration and there is no default configuration (a default is one with no issuer DN associated
 * with it), a <code>CertificationException</code> will be thrown.
 */
public class MultiOCSPLocalRevocationChecker implements RevocationChecker{

  /**
   * Keys are issuer Names, or null for default configurations. Each value lists its checkers in
   * registration order.
   */
  private HashMap checkersByIssuer;

  /**
   * Creates a new <code>MultiOCSPLocalRevocationChecker</code> which creates a local revocation checker for each
   * configuration. Each <code>OCSPConfiguration</code> in the list is first checked to
   * see whether it has any issuer DN mapped to it. If there are, then for each DN, a mapping is created and only
   * validated against that CA. If there are not, then the configuration is considered as a default
   * <P>
   * If the same <code>OCSPConfiguration</code> is designated as a default or associated to the same CA DN in more
   * than one element of the configuration array, only one mapping will exist.
   *
   * @param configs <code>OCSPConfiguration</code> instances which have attributes set. If one element is
   *            <code>null</code>, nothing happens.
   * @param issuerCert KeyAndCertContainer passed to each revocation checker
   * @param validationInfo ValidationInfo instance
   */
  public MultiOCSPLocalRevocationChecker(OCSPConfiguration[] configs, KeyAndCertContainer issuerCert,
      ValidationInfo validationInfo) {
    checkersByIssuer = new HashMap();
    if (configs != null) {
      for (int index = 0; index < configs.length; index++) {
        // A checker is built even for a null entry, but registerChecker then drops it without
        // mapping it.
        OCSPRevocationChecker checker = new OCSPRevocationChecker(configs[index], issuerCert, validationInfo);
        registerChecker(configs, checker, index);
      }
    }
  }

  private void registerChecker(OCSPConfiguration[] configs, OCSPRevocationChecker checker, int index) {
    if (configs[index] != null) {
      //list is larger then 0 so some issuer DN's were identified
      if (configs[index].getCADNList().size() > 0) {
        for (int cadnTypeIndex = 0; cadnTypeIndex < configs[index].getCADNList().size(); cadnTypeIndex++) {
          addMapping((Name) configs[index].getCADNList().get(cadnTypeIndex), checker);
        }
      }
      else { //no DNs for that config, so its a default
        // HashMap accepts a null key, which marks the default checkers.
        addMapping(null, checker);
      }
    }
  }

  /**
   * Method check.
   * @param chain X509Certificate[]
   * @throws CertificationException
   * @see com.solrator.toolkit.x509.revocation.RevocationChecker#check(X509Certificate[])
   */
  public void check(X509Certificate[] chain) throws CertificationException {
    if (chain == null) {
      return;
    }
    else {
      // Certificates are checked from the last element back to the first, and the first exception
      // stops the rest.
      for (int index = chain.length - 1; index >= 0; index--) {
        check(chain[index], chain);
      }
    }
  }

  /**
   * Method check.
   * @param cert X509Certificate
   * @param issuerChain X509Certificate[]
   * @throws CertificationException
   * @see com.solrator.toolkit.x509.revocation.RevocationChecker#check(X509Certificate, X509Certificate[])
   */
  public void check(X509Certificate cert, X509Certificate[] issuerChain) throws CertificationException {
    if (cert == null) {
      throw new CertificationException("No Certificate was supplied for revocation checking.");
    }

    // first check whether the issuer DN is associated to a list of checkers;
    // if so, use them. If not, use the default ones; if there is no default, fail
    OCSPRevocationChecker[] checkerList = (OCSPRevocationChecker[]) checkersByIssuer.get(cert.getIssuerDN_2());
    // Mapped checkers come first, and defaults are tried only when none of them answered. A
    // revocation found by a mapped checker propagates, so the defaults are never consulted.
    if (checkResponders(checkerList, cert, issuerChain, "mapped")) {
      return;
    }
    else {
      OCSPRevocationChecker[] defaultCheckers = (OCSPRevocationChecker[]) checkersByIssuer.get(null);

      if (!checkResponders(defaultCheckers, cert, issuerChain, "default")) {
        throw new CertificationException(
            "MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate could not be found "
                + "using the MultiOCSPLocalRevocationChecker.");
      }
    }
  }

  /**
   * Method check.
   * @param cert X509Certificate
   * @param issuerChain X509Certificate[]
   * @param numStateToUse int
   * @throws CertificationException
   * @see com.solrator.toolkit.x509.revocation.RevocationChecker#check(X509Certificate, X509Certificate[], int)
   */
  public void check(X509Certificate cert, X509Certificate[] issuerChain, int numStateToUse) throws CertificationException {
    // bypass numStateToUse
    check(cert, issuerChain);
  }

  /**
   * Method check.
   * @param cert X509Certificate
   * @throws CertificationException
   * @see com.solrator.toolkit.x509.revocation.RevocationChecker#check(X509Certificate)
   */
  public void check(X509Certificate cert) throws CertificationException {
    // Checked with no issuer chain.
    check(cert, null);
  }

  private boolean checkResponders(OCSPRevocationChecker[] checkerList, X509Certificate cert, X509Certificate[] issuerChain,
      String keyInError)
      throws RevocationException {
    // Both outcomes return false: a null list is traced as missing configurations, and a list with
    // no answer as a failed lookup.
    if (checkerList != null) {
      if (checkAnyResponder(checkerList, cert, issuerChain)) {
        return true;
      }
      else {
        LOG.trace("MultiOCSPLocalRevocationChecker: check() - " + "Revocation information for certificate could not be found "
            + "using the list of " + keyInError + " responders.", TraceLevel.FINE);
        return false;
      }
    }
    else {
      LOG.trace("MultiOCSPLocalRevocationChecker: check() - No " + keyInError + " OCSPConfigurations found for cert with issuer " +
          cert.getIssuerDN_2(), TraceLevel.FINE);
      return false;
    }
  }

  /**
   * Method checkAnyResponder.
   * @param checkerList OCSPRevocationChecker[]
   * @param cert X509Certificate
   * @param issuerChain X509Certificate[]
   * @return boolean - true if any of the checkers returned, otherwise false
   * @throws RevocationException
   */
  private boolean checkAnyResponder(OCSPRevocationChecker[] checkerList, X509Certificate cert, X509Certificate[] issuerChain)
      throws RevocationException {
    if (checkerList != null) {
      for (int checkerIndex = 0; checkerIndex < checkerList.length; checkerIndex++) {
        try {
          // The first checker that returns without an exception settles the status, and the
          // remaining checkers are not tried.
          checkerList[checkerIndex].check(cert, issuerChain);
          return true;
        }
        catch (RevocationException revEx) {
          throw new RevocationException("MultiOCSPLocalRevocationChecker: check() - Certificate with DN " +
              cert.getSubjectDN_2().getName() + " is revoked: " + revEx.getMessage());
        }
        catch (CertificationException cEx) {
          // Any other CertificationException means only that this responder gave no answer, so the
          // next one is tried.
          LOG.trace(
              "MultiOCSPLocalRevocationChecker: check() - CertificationException thrown when attempting to check revocation "
                  + "using local configuration: " + cEx.getMessage(), cEx, TraceLevel.FINE);
          continue;
        }
      }
    }
    return false;
  }

  /**
   * Returns the array of <code>OCSPRevocationChecker</code> to be used to validate certificates of an issuer.
   * @param issuerDN Name
   * @return OCSPRevocationChecker[]
   */
  public OCSPRevocationChecker[] getCAMappings(Name issuerDN) {
    // Passing null returns the default checkers; an issuer with no mapping gives null.
    return (OCSPRevocationChecker[]) checkersByIssuer.get(issuerDN);
  }

  /**
   * Method addMapping.
   * @param dn Name
   * @param checker OCSPRevocationChecker
   * @return boolean, false if the mapping already existed
   */
  boolean addMapping(Name dn, OCSPRevocationChecker checker) {
    OCSPRevocationChecker[] checkers = (OCSPRevocationChecker[]) checkersByIssuer.get(dn);

    OCSPRevocationChecker[] checkerList;
    if (checkers != null && checkers.length > 0) {
      for (int iLoop = 0; iLoop < checkers.length; iLoop++) {
        // Duplicates are found with equals, so a checker listed twice for one DN keeps a single
        // entry.
        if (checkers[iLoop].equals(checker)) {
          return false;
        }
      }
      // The new checker goes last, so checkers from earlier configurations are tried first.
      checkerList = (OCSPRevocationChecker[]) Util.resizeArray(checkers, checkers.length + 1);
      checkerList[checkerList.length - 1] = checker;
    }
    else {
      checkerList = new OCSPRevocationChecker[]{ checker };
    }
    boolean modified = (checkersByIssuer.put(dn, checkerList) != null);

    // do an or, because if put returns null that's the first mapping, which also counts as modified
    modified = modified || (checkerList.length == 1);
    return modified;
  }
}
