/*
 * Creates or recovers a user's software credential over PKIX-CMP. loadWithPassword checks that the
 * reference number is unused, that the user is online and that a credential writer is set. It then
 * opens a session and builds one injected request per certificate definition through buildRequests
 * and addRequest, generating the client's keys there. It runs Initialization or Key Recovery on
 * that session, confirms, and turns the session's certificates and keys into the credential state,
 * which the user's writer stores. setClientKeyGenParams fills keyParameters, which addRequest
 * passes to key generation, so it takes effect only if called before loadWithPassword.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UnsupportedECDomainException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine of the credential creator and recoverer: with the user's reference number and
 * authorization code it runs a General Message with the CA, generates the client's keys, runs an
 * Initialization (creation) or a Key Recovery, confirms it, and writes the Digital Identity with
 * the user's credential writer.
 */
final class CmpSoftwareRequest extends AbstractCredentialReader implements CmpKeyPairSettings {

    /**
     * Doubles as the used flag: it becomes null once the reference number and authorization code
     * have been wiped, in loadWithPassword or clear.
     */
    private SecureStringBuffer referenceNumber;
    private AuthorizationCode authorizationCode;
    /**
     * Chooses Initialization or Key Recovery, the reader type, and which certificate definitions
     * get a request.
     */
    private final boolean creating;
    private boolean forceV1KeyPair;
    /** Key pair generation parameters by key algorithm ("EC"). */
    private final Map keyParameters = new HashMap();

    CmpSoftwareRequest(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, boolean creating) {
        this.referenceNumber = referenceNumber;
        this.authorizationCode = authorizationCode;
        this.creating = creating;
    }

    @Override
    CredentialReaderType getType() {
        return creating ? CredentialReaderType.CREDENTIAL_CREATOR : CredentialReaderType.CREDENTIAL_RECOVERER;
    }

    public void setForceV1KeyPair(boolean force) {
        forceV1KeyPair = force;
    }

    /**
     * Sets the EC domain of the client's EC keys.
     *
     * @exception IllegalArgumentException the parameters are not EC domain parameters
     */
    void setClientKeyGenParams(AlgorithmParameterSpec params) {
        // A null argument leaves any EC domain already set in place.
        if (params == null) {
            return;
        }
        if (params instanceof ECParameterSpec) {
            keyParameters.put("EC", params);
        } else if (params instanceof ECGenParameterSpec) {
            try {
                // A curve name is resolved to its domain parameters here, so an unknown name fails
                // now with IllegalArgumentException rather than during the request.
                keyParameters.put("EC", EcParameterFactory.getInstance(((ECGenParameterSpec) params).getName()));
            } catch (UnsupportedECDomainException e) {
                throw new IllegalArgumentException("Invalid EC parameters", e);
            }
        } else {
            throw new IllegalArgumentException("Currently only EC parameters can be set; parameters must be an instance of "
                + ECParameterSpec.class.getName() + " or " + ECGenParameterSpec.class.getName());
        }
    }

    @Override
    void loadWithPassword(User user, SecureStringBuffer password) throws UserFatalException, UserBadPasswordException {
        // A repeated call after an earlier attempt fails here without contacting the CA.
        if (referenceNumber == null) {
            throw new UserFatalException("The reference number and authorization code have already been used");
        }
        ManagerTransport transport = user.getManagerTransport();
        if (transport == null) {
            throw new UserFatalException("Credentials cannot be created/recovered while the user is offline");
        }
        if (user.getCredentialWriter() == null) {
            throw new UserFatalException("A CredentialWriter must be set when credentials are being created/recovered");
        }
        PkixCmpSession session;
        try {
            // With v1 key pairs forced, a ProtocolKeyTransaction starts the General Message
            // itself; otherwise createSession picks and starts the session.
            if (forceV1KeyPair) {
                session = new ProtocolKeyTransaction(transport);
                session.startGeneralMessage(referenceNumber, authorizationCode.getValidatedAuthorizationCode());
            } else {
                session = PkixCmpSession.createSession(transport, referenceNumber, authorizationCode.getValidatedAuthorizationCode());
            }
            Map requests = buildRequests(session);
            // The first argument is true only when recovering, as in recoverKeys of
            // CmpTransactionEngine; when no protocol key pair comes back, both key arguments of
            // the run below are null.
            KeyPair protocolKey = session.generateKeys(!creating, requests.values().iterator(), null);
            if (creating) {
                session.runInitialization(requests, protocolKey == null ? null : protocolKey.getPublic(), protocolKey == null ? null : protocolKey.getPrivate());
            } else {
                session.runKeyRecovery(requests, protocolKey == null ? null : protocolKey.getPublic(), protocolKey == null ? null : protocolKey.getPrivate());
            }
            // The confirmation ends the transaction; an exception before it skips the confirmation
            // and is rethrown as UserFatalException.
            session.confirm();
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException("An error occurred while " + (creating ? "creating" : "recovering")
                + " an Entrust Digital Identity in software using Entrust profile format(EPF)", e);
        } finally {
            // the reference number and authorization code serve one request
            referenceNumber.wipe();
            authorizationCode.wipe();
            // Nulling after the wipe marks the pair as used for the check at the top and for
            // clear.
            referenceNumber = null;
        }
        // Reached only when the transaction succeeded, since the catch above always rethrows.
        user.getClientSettings().init(session.getClientSettings());
        state = CmpTransactionEngine.toCredentialState(session, password);
        ProfileWriter writer = user.getCredentialWriter().getWriter();
        // The writer needs this reader as its credential before write, which stores the signing
        // entry with the session's certificate type settings.
        writer.setCredential(this);
        writer.write(state.getSigningEntry(), session.getCertTypeSettings(), false);
    }

    /**
     * One request for each certificate definition of the user's certificate type (on creation
     * those with keys the client generates or the CA does not back up), or, without certificate
     * types, a signing and an encryption request; the client's keys are generated as the policy
     * says.
     */
    private Map buildRequests(PkixCmpSession session) throws EntrustPKIXCMPException {
        ClientSettings clientSettings = session.getClientSettings();
        EntrustCertTypeSettings certTypeSettings = session.getCertTypeSettings();
        // Insertion order keeps the definitions' order; keyed by definition id, so a repeated id
        // replaces the earlier request.
        Map requests = new LinkedHashMap();
        if (certTypeSettings != null) {
            for (Iterator i = certTypeSettings.getCertdefns(); i.hasNext();) {
                EntrustCertDefnSettings defn = (EntrustCertDefnSettings) i.next();
                // On creation a definition whose key the CA backs up and generates itself gets no
                // request (for example keyBackup true with keyClientGen false); on recovery every
                // definition gets one.
                if (!creating || !defn.isKeyBackup() || defn.isKeyClientGen()) {
                    addRequest(requests, defn.getCertdefn(), session, clientSettings, certTypeSettings);
                }
            }
        } else {
            // Without certificate types, a Verification request and then an Encryption request are
            // made, in that order.
            addRequest(requests, new EntrustCertInfoId("Verification"), session, clientSettings, null);
            addRequest(requests, new EntrustCertInfoId("Encryption"), session, clientSettings, null);
        }
        return requests;
    }

    private void addRequest(Map requests, EntrustCertInfoId certDefnId, PkixCmpSession session, ClientSettings clientSettings,
            EntrustCertTypeSettings certTypeSettings) throws EntrustPKIXCMPException {
        EntrustPKIXCMPInjectedCertReqInfo info = new EntrustPKIXCMPInjectedCertReqInfo(certDefnId);
        // keyParameters carries any EC domain set through setClientKeyGenParams.
        info.generateKeys(null, clientSettings, certTypeSettings, session.caProtEncCert, keyParameters);
        requests.put(certDefnId, info);
    }

    @Override
    void clear() {
        super.clear();
        // The null check skips the wipe when loadWithPassword has already consumed the pair.
        if (referenceNumber != null) {
            referenceNumber.wipe();
            authorizationCode.wipe();
            referenceNumber = null;
        }
    }
}
