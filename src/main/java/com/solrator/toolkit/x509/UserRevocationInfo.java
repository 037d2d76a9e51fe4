package com.solrator.toolkit.x509;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.x509.revocation.MultiOCSPLocalRevocationChecker;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;
import com.solrator.toolkit.x509.revocation.RevocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Which revocation checks a user's certificate validations make, in order: CRLs (through the
 * verifier's revocation store), a local OCSP responder, or a group of them. A CertVerifier given
 * this information builds its RevocationManager from it.
 */
public class UserRevocationInfo {

    private final List items = new ArrayList();
    private KeyAndCertContainer signingKeyAndCert;

    public UserRevocationInfo() {
    }

    /**
     * Adds CRL checking.
     * @param required whether a certificate must have a CRL to be valid
     */
    public void addCRLRevocationChecking(boolean required) {
        items.add(new RevocationConfigItem(RevocationConfigItem.CRL, Boolean.valueOf(required)));
    }

    /** Adds checking with one OCSP responder. */
    public void addOCSPRevocationChecking(OCSPConfiguration config) {
        items.add(new RevocationConfigItem(RevocationConfigItem.OCSP, config));
    }

    /** Adds checking with a group of OCSP responders, each for the CAs it names. */
    public void addOCSPRevocationChecking(OCSPConfiguration[] configs) {
        items.add(new RevocationConfigItem(RevocationConfigItem.OCSPGROUP, configs));
    }

    /** The key and certificate OCSP requests are signed with, or null for unsigned requests. */
    public void setSigningKeyAndCertificate(KeyAndCertContainer keyAndCert) {
        signingKeyAndCert = keyAndCert;
    }

    /** The configured checks (RevocationConfigItem), in order. */
    public RevocationConfigItem[] getRevocationConfigItems() {
        return (RevocationConfigItem[]) items.toArray(new RevocationConfigItem[items.size()]);
    }

    /** A RevocationManager that runs the configured checks in order for the verifier. */
    public RevocationManager createRevocationManager(CertVerifier verifier) {
        RevocationManager manager = new RevocationManager(verifier);
        for (int i = 0; i < items.size(); i++) {
            RevocationConfigItem item = (RevocationConfigItem) items.get(i);
            switch (item.getType()) {
                case RevocationConfigItem.CRL:
                    verifier.getRevocationStore().requireCRL(((Boolean) item.getValue()).booleanValue());
                    manager.addRevocationChecker(verifier.getRevocationStore());
                    break;
                case RevocationConfigItem.OCSP:
                    manager.addRevocationChecker(new MultiOCSPLocalRevocationChecker(
                        new OCSPConfiguration[] {(OCSPConfiguration) item.getValue()}, signingKeyAndCert, verifier));
                    break;
                case RevocationConfigItem.OCSPGROUP:
                    manager.addRevocationChecker(new MultiOCSPLocalRevocationChecker(
                        (OCSPConfiguration[]) item.getValue(), signingKeyAndCert, verifier));
                    break;
                default:
                    break;
            }
        }
        return manager;
    }
}
