package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.KeyUsage;

import java.util.HashMap;

/**
 * Requests certification of user certificates from the Security Manager using PKCS#10 certificate request
 * information.
 */
public class EntrustP10CertRetriever {
    /**
     * Created once in the constructor and reused by every request made through this retriever.
     */
    private CmpTransactionEngine session;

    /**
     * Authenticates the user and requests certification for each non-null certificate request.
     *
     * @exception com.solrator.toolkit.exceptions.EntrustPKIXCMPException The Security Manager does not support the
     * request, or the user is not in the 'added' or 'keyrecover' state.
     */
    private void requestCertificates (SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] certReqInfo)
            throws EntrustPKIXCMPException {

        // Arguments are checked before authenticating, so a missing reference number or
        // authorization code fails without contacting the Security Manager.
        if (referenceNumber == null) {
            throw new IllegalArgumentException("The user's reference number is required; 'referenceNumber' cannot be null");
        }

        if (authorizationCode == null) {
            throw new IllegalArgumentException("The user's authorization code is required; 'authorizationCode' cannot be null");
        }
        // Authentication comes first because the capabilities and certificate type settings below
        // are read from the authenticated session.
        session.startGeneralMessage(referenceNumber, authorizationCode.getValidatedAuthorizationCode());

        EntrustCapabilities capability = session.getCapabilities();
        // A null capabilities object is rejected the same way as one that lacks proof-of-RA
        // support.
        if (capability == null || !capability.isEntrustProofOfRASupported()) {
            throw new EntrustPKIXCMPException("Entrust Authority Security Manager (EASM) does not support PKIX-CMP in Administrator Authenticated (AA) mode; an EASM that supports PKIX-CMP in AA mode is required (EASM 7.1 patch 96478 or later)");
        }

        // Keyed by certificate definition, so each definition can carry at most one request.
        HashMap hashMapOfCertReqInfo = new HashMap();
        // A null array is treated as empty, so it is rejected below because nothing was requested.
        int count = certReqInfo == null ? 0 : certReqInfo.length;
        int hashMapSize = 0;
        EntrustCertTypeSettings certTypeSettings = session.getCertTypeSettings();
        for (int index = 0; index < count; index++) {
            EntrustP10CertReqInfo info = certReqInfo[index];
            if (info == null) {
                // Certification for this user certificate is not requested
                continue;
            }

            // Null means the definition is not part of the user's certificate type.
            EntrustCertDefnSettings defnSettings = certTypeSettings.getCertdefn(info.getCertDefnId());
            if (defnSettings == null) {
                throw new IllegalArgumentException("A certificate request was provided for a certificate definition that does not belong to the user's certificate type '" + info.getCertDefnId().toMessageString() + "'; a user certificate cannot be requested for a certificate definition that is not included in the user's certificate type");
            }

            // put replaces an existing entry for the same key without growing the map, so an
            // unchanged size means a duplicate. For example, two requests for one definition leave
            // the size at 1 after the second put.
            hashMapSize = hashMapOfCertReqInfo.size();
            hashMapOfCertReqInfo.put(defnSettings.getCertdefn(), info);
            if (hashMapSize == hashMapOfCertReqInfo.size()) {
                throw new IllegalArgumentException("More than one certificate was requested for the '" + info.getCertDefnId().toMessageString() + "' certificate definition; at most, only one user certificate can be requested for each of the user's certificate definitions");
            }

            // For the default certificate type, the caller's request object is changed in place.
            if ("ent_default".equals(certTypeSettings.getCerttype().getName())) {
                // If the default certificate type is used then automatically add a KeyUsage extension to the request
                // if one was not provided.

                X509Extensions x509Extensions = info.getX509Extensions();
                KeyUsage keyUsage = null;
                if ("Encryption".equals(defnSettings.getCertdefn().getName())) {
                    keyUsage = new KeyUsage(KeyUsage.keyEncipherment);
                }
                else if ("Verification".equals(defnSettings.getCertdefn().getName())) {
                    keyUsage = new KeyUsage(KeyUsage.digitalSignature);
                }
                try {
                    // A KeyUsage extension already in the request is kept; one is added only when
                    // absent.
                    if (x509Extensions == null) {
                        x509Extensions = new X509Extensions();
                        x509Extensions.addExtension(keyUsage);
                        info.setX509Extensions(x509Extensions);
                    }
                    else if (x509Extensions.getExtensionValue(KeyUsage.oid.getID()) == null) {
                        x509Extensions.addExtension(keyUsage);
                    }
                }
                catch (X509ExtensionException extensionException) {
                    // The code should not get here
                    throw new RuntimeException("Logic error:" + extensionException.toString());
                }
            }
        }

        // This check comes after authentication, so an empty or all-null array still contacts the
        // Security Manager before it fails.
        if (hashMapOfCertReqInfo.size() == 0) {
            throw new IllegalArgumentException("Certification for one or more user certificates must be requested; 'certReqInfo' cannot be null or empty");
        }

        // The user must be in the 'added' or 'keyrecover' state
        EntrustState userState = session.getState();
        // Only the 'added' and 'keyrecover' states continue, and each one sends its own request
        // type.
        if (userState.equals(EntrustState.added)) {
            session.initialize(hashMapOfCertReqInfo, null);
        }
        else if (userState.equals(EntrustState.keyrecover)) {
            session.recoverKeys(hashMapOfCertReqInfo, null);
        }
        else {
            throw new EntrustPKIXCMPException("The user must be either in the 'added' or 'keyrecover' state; actual state was '" + userState.intValue() + "'");
        }
        // Reached only when initialize or recoverKeys returned without throwing.
        session.confirm();
    }

    /**
     * Requests certification for the user's certificates; null entries are skipped.
     *
     * @param userReferenceNumber the user's reference number
     * @param authorizationCode   the user's authorization code
     * @param info                the collection of certificate requests
     *
     * @exception com.solrator.toolkit.exceptions.EntrustPKIXCMPException The certificates could not be retrieved.
     */
    public void retrieveUserCerts (SecureStringBuffer userReferenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo[] info)
            throws EntrustPKIXCMPException {

        requestCertificates(userReferenceNumber, authorizationCode, info);
    }

    /**
     * This method is a convenience method.
     *
     * @exception com.solrator.toolkit.exceptions.EntrustPKIXCMPException The certificate could not be retrieved.
     */
    public void retrieveUserCert (SecureStringBuffer userReferenceNumber, AuthorizationCode authorizationCode, EntrustP10CertReqInfo certReqInfo)
            throws EntrustPKIXCMPException {

        // A null certReqInfo becomes a one-element array holding null, which is skipped and then
        // rejected as an empty request.
        EntrustP10CertReqInfo[] collection = {certReqInfo};
        this.retrieveUserCerts(userReferenceNumber, authorizationCode, collection);
    }

    /**
     * Creates a retriever that communicates with the Security Manager over the given transport.
     */
    public EntrustP10CertRetriever(ManagerTransport managerTransport, User user) {
        session = new CmpTransactionEngine(managerTransport, user);
    }
}
