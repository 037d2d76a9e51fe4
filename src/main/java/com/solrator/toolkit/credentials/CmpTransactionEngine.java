package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertConfirmContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

/**
 * The PKIX-CMP client engine: an RA-capable session (see {@link PkixCmpRaClient}) with the
 * transactions the utilities, the certificate retrievers and the credential readers run on it:
 * general messages with an authorization code or a signing key, initialization and key recovery
 * for injected certificate requests, confirmations, and single request/response exchanges.
 */
class CmpTransactionEngine extends PkixCmpRaClient {

    /** Sent in the application identifier of every header when set. */
    private String applicationName;

    /** Whether the next confirmation's answer must be signed. */
    private boolean signedResponseRequested;

    CmpTransactionEngine(ManagerTransport transport) {
        super(transport);
    }

    /**
     * An engine whose requests carry a proof of RA signed by the logged-in RA user.
     */
    CmpTransactionEngine(ManagerTransport transport, User raUser) {
        super(transport, raUser);
    }

    /**
     * An engine for the given CMP version. Without a generic session, confirmations may be sent
     * at any time (the session counts as established).
     */
    CmpTransactionEngine(ManagerTransport transport, User raUser, int pkixVersion, boolean useGenericSession) {
        this(transport, raUser);
        setPkixVersion(pkixVersion);
        if (!useGenericSession) {
            state = STATE_ESTABLISHED;
        }
    }

    /**
     * An engine for the given CMP version whose signed responses are verified with the
     * validation information (if not null).
     */
    CmpTransactionEngine(ManagerTransport transport, ValidationInfo validationInfo, int pkixVersion, boolean useGenericSession) {
        this(transport);
        setPkixVersion(pkixVersion);
        setValidationInfo(validationInfo);
        if (!useGenericSession) {
            state = STATE_ESTABLISHED;
        }
    }

    void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    void setSignedResponseRequested(boolean signedResponseRequested) {
        this.signedResponseRequested = signedResponseRequested;
    }

    @Override
    PKIHeader buildHeader(SecureStringBuffer refNum, PrivateKey signingKey, X509Certificate verificationCertificate, Name senderDN, Name recipientDN) throws EntrustPKIXCMPException {
        PKIHeader header = super.buildHeader(refNum, signingKey, verificationCertificate, senderDN, recipientDN);
        if (applicationName != null && mode != MODE_MINIMAL) {
            // replaces the default application identifier (general info is keyed by its type)
            EntrustApplicationIdentifier applicationInfo = new EntrustApplicationIdentifier(new byte[] { 51 });
            applicationInfo.setApplicationName(applicationName);
            header.addGeneralInfo(new InfoTypeAndValue(EntrustApplicationIdentifier.oid, applicationInfo.toASN1Object()));
        }
        return header;
    }

    /**
     * A General Message for a user known by a verification certificate only: the request is not
     * protected, and the signed response is checked with the validation information.
     */
    void sendGeneralMessage(X509Certificate verificationCert, ValidationInfo validationInfo, EntrustEventIdentifier eventIdentifier, boolean silentFail) throws EntrustPKIXCMPException {
        if (verificationCert == null) {
            throw new IllegalArgumentException("'verificationCert' cannot be null");
        }
        if (validationInfo == null) {
            throw new IllegalArgumentException("'certVerifier' cannot be null");
        }
        resetSessionData();
        signingKey = null;
        verificationCertificate = verificationCert;
        this.validationInfo = validationInfo;
        userDN = verificationCert.getSubjectDN_2();
        caDN = verificationCert.getIssuerDN_2();
        refNum = null;
        authCode = null;
        try {
            PKIMessage request = buildGeneralMessage(null, null, null, null, userDN, caDN, eventIdentifier, silentFail);
            sendMessage(request);
            processGeneralResponse(request, receiveMessage(), null, validationInfo);
        } catch (EntrustPKIXCMPException e) {
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during the General Message for an initialized User", e);
        }
        transport.endSession();
        if (state != STATE_ESTABLISHED) {
            state = STATE_INITIALIZED;
        }
    }

    /**
     * Sends a message and returns the response, unchecked.
     */
    PKIMessage transact(PKIMessage request) throws EntrustPKIXCMPException {
        sendMessage(request);
        return receiveMessage();
    }

    /**
     * Initialization of the injected certificate requests (after a General Message with the
     * reference number and authorization code); each request gets its certificate.
     */
    void initialize(Map requests, X509Certificate previousCertificate) throws EntrustPKIXCMPException {
        runInitialization(requests, null, null);
        assignCertificates(requests);
    }

    /**
     * Key recovery for the injected certificate requests, with a protocol encryption key pair
     * made for the recovered keys; each request gets its certificate.
     */
    void recoverKeys(Map requests, X509Certificate previousCertificate) throws EntrustPKIXCMPException {
        KeyPair protocolKey = generateKeys(true, requests.values().iterator(), null);
        runKeyRecovery(requests, protocolKey == null ? null : protocolKey.getPublic(), protocolKey == null ? null : protocolKey.getPrivate());
        assignCertificates(requests);
    }

    /**
     * Hands each returned certificate, with the CA certificates returned (the user's CA, the root:
     * the CA itself when self-signed, else the second CA certificate, and the others between
     * them), to the PKCS#10 request it was issued for.
     */
    private void assignCertificates(Map requests) {
        X509Certificate ca = immediateCaCertificate;
        X509Certificate root = ca.getIssuerDN_2().equals(ca.getSubjectDN_2()) ? ca : secondCaCertificate;
        List<X509Certificate> intermediates = new ArrayList<X509Certificate>(otherCertificates);
        intermediates.remove(root);
        for (Iterator i = certificateList.iterator(); i.hasNext();) {
            CertificateRecord record = (CertificateRecord) i.next();
            EntrustPKIXCMPInjectedCertReqInfo info = findInjectedCertReqInfo(record.getCertDefnId(), requests);
            if (info instanceof EntrustP10CertReqInfo && record.getCertificate() != null) {
                EntrustP10CertReqInfo p10Info = (EntrustP10CertReqInfo) info;
                p10Info.setUserCertificate(record.getCertificate());
                p10Info.setCACertificate(immediateCaCertificate);
                p10Info.setRootCACertificate(root);
                p10Info.setIntermediateCACertificates(intermediates);
            }
        }
    }

    /**
     * Sends a certificate confirmation and checks the server's answer. Arguments left null keep
     * the values the session holds; a certificate request may be confirmed with the authorization
     * code (password-based MAC) or with a signing key.
     */
    PKIMessage confirmation(CertConfirmContent content, PrivateKey key, X509Certificate certificate, Name subjectDN, Name issuerDN,
            byte[] recipientNonce, SecureStringBuffer password, AuthorizationCode authorizationCode, ValidationInfo validationInfo) throws EntrustPKIXCMPException {
        if (state != STATE_ESTABLISHED && state != STATE_IN_PROGRESS && state != STATE_POLLING) {
            throw new IllegalStateException("Before a Confirmation message can be sent, a CMP key management transaction must have been initiated");
        }
        if (key != null) {
            signingKey = key;
        }
        if (certificate != null) {
            verificationCertificate = certificate;
        }
        if (subjectDN != null) {
            userDN = subjectDN;
        } else if (certificate != null) {
            userDN = certificate.getSubjectDN_2();
        }
        if (issuerDN != null) {
            caDN = issuerDN;
        } else if (certificate != null) {
            caDN = certificate.getIssuerDN_2();
        }
        if (password != null) {
            refNum = password;
        }
        if (authorizationCode != null) {
            authCode = authorizationCode.getValidatedAuthorizationCode();
        }
        if (validationInfo != null) {
            this.validationInfo = validationInfo;
        }
        PKIMessage request;
        PKIMessage response;
        try {
            request = buildCertConfirmation(content, recipientNonce);
            response = transact(request);
        } catch (EntrustPKIXCMPException e) {
            signedResponseRequested = false;
            sendError(e.getMessageChain());
            throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation: " + e.getMessage(), e);
        }
        try {
            if (signedResponseRequested) {
                if (isPasswordBasedMac(response.getHeader())) {
                    throw new EntrustPKIXCMPException("Expecting a signed confirmation message but this message was MAC protected");
                }
                if (this.validationInfo == null) {
                    throw new EntrustPKIXCMPException("Received a signed confirmation message but could not verify response because a CertVerifier was not configured for this confirmation message");
                }
            }
            checkResponseType(request, response, authCode, this.validationInfo);
        } finally {
            if (refNum != null) {
                refNum.wipe();
                refNum = null;
            }
            if (authCode != null) {
                authCode.wipe();
                authCode = null;
            }
            signedResponseRequested = false;
            transport.endSession();
        }
        if (state == STATE_POLLING) {
            state = STATE_INITIALIZED;
        } else if (state != STATE_ESTABLISHED) {
            state = STATE_IDLE;
        }
        return response;
    }

    /**
     * A certConf: protected with the authorization code when there is one, else signed with the
     * signing key (with the event identifier), else sent unprotected.
     */
    private PKIMessage buildCertConfirmation(CertConfirmContent content, byte[] recipientNonce) throws EntrustPKIXCMPException {
        if (content == null) {
            throw new IllegalArgumentException("'certConf' cannot be null");
        }
        try {
            PKIHeader header;
            senderNonce = generateNonce();
            if (authCode != null) {
                header = buildHeader(refNum, null, null, null, null);
            } else {
                header = buildHeader(null, signingKey, verificationCertificate, userDN, caDN);
                if (eventIdentifier != null) {
                    header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
                }
            }
            if (recipientNonce != null) {
                header.setRecipNonce(recipientNonce);
            }
            if (encCertPop != null) {
                header.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, encCertPop.toASN1Object()));
            }
            PKIMessage message = new PKIMessage(header, new PKIBody(PKIBody.certconf, content));
            if (authCode != null) {
                message.setProtection(computePbmMac(DerCoder.encode(message.toASN1Object()), authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            } else if (signingKey != null) {
                protectMessage(message, signingKey);
            }
            return message;
        } catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
        }
    }

    /**
     * Decodes the last poll response received (a General Message response) for the request
     * identifier; null when none was received.
     */
    PKIMessage pollResponse(String requestID) throws EntrustPKIXCMPException {
        if (requestID == null) {
            throw new IllegalArgumentException("'requestID' cannot be null");
        }
        byte[] poll = getPollResponse();
        if (poll == null) {
            return null;
        }
        try {
            PKIMessage response = new PKIMessage(DerCoder.decode(poll));
            byte[] transaction = response.getHeader().getTransactionID();
            if (transaction != null && !requestID.equals(new String(transaction, "US-ASCII"))) {
                throw new EntrustPKIXCMPException("No poll response was received for request '" + requestID + "'");
            }
            return response;
        } catch (CodingException e) {
            throw new EntrustPKIXCMPException("Error occured while ANS1 decoding the poll response", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new EntrustPKIXCMPException("Unable to read the transaction ID of the poll response", e);
        }
    }

    /**
     * A password-based MAC: the key is derived with the extended hash of the session (as
     * {@link #computePbmMac}) or, when extended key derivation is not wanted, as RFC 4210 says:
     * the one-way function applied iteration-count times to the password and salt, the result
     * keying an HMAC.
     */
    static byte[] computePasswordBasedMac(byte[] data, byte[] password, AlgorithmID pbmAlg, boolean extendedKeyDerivation) throws EntrustPKIXCMPException {
        if (extendedKeyDerivation) {
            return computePbmMac(data, password, pbmAlg);
        }
        byte[] key = null;
        try {
            com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec params =
                new com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec(pbmAlg.getParameters());
            java.security.MessageDigest owf = params.getOwf().getMessageDigestInstance();
            owf.update(password);
            key = owf.digest(params.getSalt());
            for (int i = 1; i < params.getIterationCount(); i++) {
                key = owf.digest(key);
            }
            AlgorithmID macAlg = params.getMac();
            Mac mac = macAlg.getMacInstance();
            mac.init(new javax.crypto.spec.SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(data);
        } catch (CodingException e) {
            throw new EntrustPKIXCMPException("Invalid passwordBasedMac algorithm parameters, must be 'pbmParameters'", e);
        } catch (GeneralSecurityException e) {
            throw new EntrustPKIXCMPException("MAC creation failed", e);
        } finally {
            SecureUtils.wipe(password);
            SecureUtils.wipe(key);
        }
    }

    /**
     * The credential the certificates and keys of a completed transaction make, opened with the
     * password: the keys with their certificates (in the order returned, so the newest signing
     * and decryption keys come last), the user's CA certificate and the user's name.
     */
    static CredentialState toCredentialState(PkixCmpSession session, SecureStringBuffer password) throws UserFatalException {
        CredentialState state = new CredentialState(new SecureStringBuffer(password));
        addKeyEntries(state, session.getCertificateList());
        X509Certificate ca = session.getImmediateCaCertificate();
        state.setCaCertificate(ca);
        if (ca != null && ca.getIssuerDN_2().equals(ca.getSubjectDN_2())) {
            state.setRootCertificate(ca);
        }
        if (session.userDN != null) {
            state.setX500Name(session.userDN);
        }
        return state;
    }

    private static void addKeyEntries(CredentialState state, List records) throws UserFatalException {
        for (Iterator i = records.iterator(); i.hasNext();) {
            CertificateRecord record = (CertificateRecord) i.next();
            X509Certificate certificate = record.getCertificate();
            if (certificate == null || record.getPrivateKey() == null) {
                continue;
            }
            try {
                EntrustPrivateKey key = (EntrustPrivateKey) ConfinedPrivateKey.getExportableInstance(record.getPrivateKey().getEncoded(), certificate.getKeyUsageExtension());
                state.addKeyEntry(new KeyEntry(key, certificate));
            } catch (GeneralSecurityException e) {
                throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
            }
        }
    }

    /**
     * A PKIX-CMP key update of a logged-in user's signing (or encryption) key pair: a General
     * Message signed with the current signing key, then a key update request for a new key pair
     * that the policy names, confirmed; the new key joins the user's credential, which the
     * writer (if any) writes.
     */
    static boolean updateUserKeys(User user, AbstractCredentialReader credential, CredentialWriter writer, boolean signing)
            throws UserNotLoggedInException, UserFatalException {
        ManagerTransport transport = user.getManagerTransport();
        if (transport == null) {
            throw new UserFatalException("Keys cannot be updated while the user is offline");
        }
        X509Certificate current = signing ? user.getVerificationCertificate() : user.getEncryptionCertificate();
        ProtocolKeyTransaction session = new ProtocolKeyTransaction(transport);
        try {
            session.updateKeys(user.getSigningKey(), user.getVerificationCertificate(), user.getCertVerifier(),
                user.getUserDN(), user.getCaCertificate().getSubjectDN_2());
            EntrustPKIXCMPInjectedCertReqInfo info = new EntrustPKIXCMPInjectedCertReqInfo(new EntrustCertInfoId(signing ? "Verification" : "Encryption"));
            info.setCertificate(current);
            info.generateKeys(null, session.getClientSettings(), null, session.caProtEncCert, null);
            KeyPair protocolKey = info.getPublicKey() == null ? session.generateKeys(false, java.util.Collections.singletonList(info).iterator(), null) : null;
            session.performKeyUpdate(info, null, null, protocolKey == null ? null : protocolKey.getPublic(), protocolKey == null ? null : protocolKey.getPrivate());
            session.confirm();
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException("The " + (signing ? "signing" : "encryption") + " key pair could not be updated", e);
        }
        addKeyEntries(credential.getStatus(), session.getCertificateList());
        // a writer that has written already (some write once) is left alone
        if (writer != null && writer.getWriter().canWrite()) {
            ProfileWriter profileWriter = writer.getWriter();
            profileWriter.setCredential(credential);
            profileWriter.write(credential.getStatus().getSigningEntry(), null, false);
        }
        return true;
    }

    /**
     * Whether a certificate is due for a key update: when four fifths of its validity period
     * have passed.
     */
    static boolean keyUpdateRequired(X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }
        long start = certificate.getNotBefore().getTime();
        long lifetime = certificate.getNotAfter().getTime() - start;
        return new Date().getTime() - start >= lifetime / 5 * 4;
    }
}
