/*
 * Runs the client side of PKIX-CMP exchanges for a protocol entity that holds two credentials: a
 * client-generated signing/verification pair and an encryption/decryption pair. The build methods
 * produce initialization, key-recovery and key-update requests, plus confirmation and error
 * messages. The response handlers turn the server's replies into CertificateRecord entries in
 * certificateList. Request information is passed in a Map keyed by the two static
 * EntrustCertInfoId values. protectionKeyBytes links the parts: it is cleared whenever a new
 * request is built and set when an encrypted certificate is decrypted, and later confirmation and
 * error messages are then MAC-protected with it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.OptionalValidity;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implementation of the PKIX-CMP protocol transactions that pertain to administering an Entrust protocol entity and its corresponding key and certificate pairs.
 */
final class ProtocolKeyTransaction extends PkixCmpSession {
    /**
     * Map key that selects the injected request information for the encryption/decryption
     * credential; installCertificates and the key-recovery handler also stamp it on the records
     * they create for that credential.
     */
    private static final EntrustCertInfoId encryptionCertInfoId;
    /**
     * Map key for the signing/verification credential; buildKeyUpdateRequest compares an incoming
     * definition id against this and encryptionCertInfoId to decide which request to build.
     */
    private static final EntrustCertInfoId verificationCertInfoId;
    /**
     * Key material returned by the most recent certificate decryption; while non-null,
     * buildConfirmation and buildErrorMessage use it ahead of authCode and signatures to protect
     * outgoing messages. Each request builder resets it, so one transaction's key never protects
     * the next.
     */
    private byte[] protectionKeyBytes;

    static {
        encryptionCertInfoId = new EntrustCertInfoId("Encryption");
        verificationCertInfoId = new EntrustCertInfoId("Verification");
    }

    /**
     * Passes the transport to the session base and selects the minimal mode for this session.
     */
    ProtocolKeyTransaction(ManagerTransport mgrTransport) {
        super(mgrTransport);
        mode = MODE_MINIMAL;
    }

    /**
     * Sets the same minimal mode when no transport is supplied.
     */
    ProtocolKeyTransaction() {
        mode = MODE_MINIMAL;
    }

    /**
     * Starts a General Message transaction for an initialized user with the given signing key and verification certificate.
     */
    void updateKeys(PrivateKey signingKey, X509Certificate verificationCertificate, ValidationInfo validationInfo, Name issuerDN, Name subjectDN) throws EntrustPKIXCMPException {
        // The trailing null is the last argument of the inherited General Message start;
        // completing that exchange is what moves the session into a state that performKeyUpdate
        // accepts.
        startInitializedGeneralMessage(signingKey, verificationCertificate, validationInfo, issuerDN, subjectDN, null);
    }

    /**
     * Peform an Key-Update transaction.
     * 
     * @param info
     *            The new certificate definition information.
     * @param signingKey
     *            The signing private key. Used together with the verification certificate in place of the cached ones when both are given.
     * @param verificationCertificate
     *            The verification certificate. Used together with the signing key in place of the cached ones when both are given.
     * @param subjectPublicKey
     *            The client protocol encryption public key sent with the request.
     * @param protocolEncryptionKey
     *            The client protocol encryption private key used to decrypt the response.
     */
    void performKeyUpdate(EntrustPKIXCMPInjectedCertReqInfo info, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey subjectPublicKey, PrivateKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        // Request information is checked before the state check, so a missing argument is reported
        // even on a session that is not ready.
        if (info == null) {
            // certificate request information was not provided but is required
            throw new IllegalArgumentException("Certificate request information is required but was not provided");
        }
        // Only STATE_ESTABLISHED or STATE_INITIALIZED pass; any other state means the preceding
        // General Message exchange has not completed.
        if ((state != STATE_ESTABLISHED) && (state != STATE_INITIALIZED)) {
            // a general-msg transaction must be performed first
            throw new IllegalStateException("Before a Key-Update transaction can be done, a General Message transaction for an initialized user must be successfully completed");
        }

        // use the given signing key and certificate in place of the cached ones
        if ((signingKey != null) && (verificationCertificate != null)) {
            // A replacement key and certificate are only taken as a pair; if either is null, both
            // cached fields stay in use. Once replaced, they also serve the confirmation and error
            // messages that follow, because those read the same fields.
            this.signingKey = signingKey;
            this.verificationCertificate = verificationCertificate;
        }

        // client sends a PKIMessage/[Pop'ed CertReq]
        PKIMessage certRep = null;
        // Kept outside the try blocks because the response handling below needs the sent request
        // to match request ids against the reply.
        PKIMessage certReq = null;
        // A failure while building or sending only clears the session. No error message is sent to
        // the server, since it may never have received a request.
        try {
            certReq = buildKeyUpdateRequest(info, this.signingKey, this.verificationCertificate, subjectPublicKey);
            sendMessage(certReq);
        } catch (EntrustPKIXCMPException e) {
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
        }

        // An initialized session moves to polling while it waits for the reply; an established
        // session keeps its state.
        if (state != STATE_ESTABLISHED) {
            state = STATE_POLLING;
        }

        // receive and handle the response
        try {
            certRep = receiveMessage();
            // The map holds a single entry keyed by the request's own definition id, so the
            // response handler can only resolve the one credential that was requested.
            Map injectedCertReqInfoMap = new HashMap();
            injectedCertReqInfoMap.put(info.getCertDefnId(), info);
            processCertRepWithInfo(certReq, certRep, validationInfo, injectedCertReqInfoMap, protocolEncryptionKey);
        } catch (EntrustPKIXCMPException e) {
            // When the failure came from the security manager, no error reply is attempted. In
            // every failure case the session is cleared before the wrapped exception is thrown.
            if (!e.causedBySecurityManagerError()) {
                sendError(e.getMessageChain());
            }
            clearSession();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
        }
    }

    @Override
    int getTransactionType() {
        // Fixed transaction-type code that the session base uses to tell this transaction kind
        // apart.
        return 6;
    }

    @Override
    PKIMessage buildInitializationRequest(SecureStringBuffer refNumber, SecureStringBuffer secret, Map injectedCertReqInfoMap, PublicKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        // create a new NONCE
        try {
            // pick a new senderNonce
            senderNonce = generateNonce();
            // A fresh request starts with no recipient nonce; it is filled from the server's
            // reply.
            recipientNonce = null;

            // pick a new transactionID
            byte[] buf = new byte[SEED_LENGTH];
            random.nextBytes(buf);
            // The random bytes are read as a signed BigInteger, its absolute value is written in
            // decimal, and the digits become the ASCII transaction id. For example, bytes FF 01
            // give -255, so the id is "255".
            transactionId = Util.toASCIIBytes(new BigInteger(buf).abs().toString());
            // A header built with a reference number and no signing key means password-based MAC
            // protection, matching the MAC computed at the end of this method.
            PKIHeader header = buildHeader(refNumber, null, null, null, null);
            // Cleared so that a key decrypted during an earlier transaction cannot protect
            // messages in this one.
            protectionKeyBytes = null;

            // An initialization request always carries both requests: the signing request with id
            // 0 and the encryption request with id 1.
            CertReqMsg[] certReqMsgs = new CertReqMsg[2];
            // Missing signing information aborts the request; unlike encryption information, it
            // must always supply both halves of the key pair.
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(verificationCertInfoId);
            if (certReqInfo == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the signing/verification key/certificate was not provided but is required");
            } else {
                // certReqId must be 0
                certReqMsgs[0] = buildSigningCertRequest(0, secret, null, certReqInfo, protocolEncryptionKey);
            }
            certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(encryptionCertInfoId);
            if (certReqInfo == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the decryption/encryption key/certificate was not provided but is required");
            }
            // certReqId must be 1
            if ((certReqInfo.getPublicKey() == null) && (protocolEncryptionKey == null)) {
                // a client protocol encryption key is required due to injected certificate request information not providing a public encryption key
                throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
            }
            // The request id is 1. Either the injected public key or the protocol encryption key
            // must be present, because with neither the server has nothing to certify or return a
            // key under.
            certReqMsgs[1] = buildEncryptionCertRequest(1, certReqInfo, protocolEncryptionKey);

            PKIBody body = new PKIBody(PKIBody.ir, certReqMsgs);
            PKIMessage message = new PKIMessage(header, body);
            // The MAC input is the DER encoding of the whole message before any protection is
            // attached. Setting protection first would put the MAC into its own input.
            byte[] pbmBase = DerCoder.encode(message.toASN1Object());
            // The shared secret also went into the signing request's proof of possession above, so
            // the MAC and the proof of possession depend on the same secret.
            byte[] pbmSecret = secret.toUSASCIIByteArray();
            byte[] pbmMAC = computePbmMac(pbmBase, pbmSecret, header.getProtectionAlg());
            message.setProtection(pbmMAC);
            return (message);
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to generate the initialization request", e);
        }
    }

    @Override
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNumber, SecureStringBuffer secret, Map injectedCertReqInfoMap, PublicKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        // create a new NONCE
        try {
            // pick a new senderNonce
            senderNonce = generateNonce();
            recipientNonce = null;

            // pick a new transactionID
            byte[] buf = new byte[SEED_LENGTH];
            // Same transaction-id derivation as the initialization request: random bytes turned
            // into a non-negative decimal ASCII string.
            random.nextBytes(buf);
            transactionId = Util.toASCIIBytes(new BigInteger(buf).abs().toString());
            PKIHeader header = buildHeader(refNumber, null, null, null, null);
            protectionKeyBytes = null;

            CertReqMsg[] certReqMsgs = null;

            // Recovery returns keys encrypted to the client, so a protocol encryption key is
            // needed whether or not key backup is on.
            if (protocolEncryptionKey == null) {
                // a client protocol key is required during key-recovery
                throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
            }

            EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(verificationCertInfoId);
            if (certReqInfo == null) {
                throw new EntrustPKIXCMPException("Certificate request information for the signing/verification key/certificate was not provided but is required");
            }

            // With key backup allowed, the server holds the decryption key history, so only the
            // signing request (id 0) is sent. Without backup, an encryption request (id 1) follows
            // it, and its absence in the map is an error.
            if (clientSettings.getKeyBackupAllowed()) {
                certReqMsgs = new CertReqMsg[1];
                // certReqId must be 0
                certReqMsgs[0] = buildSigningCertRequest(0, secret, null, certReqInfo, protocolEncryptionKey);
            } else {
                certReqMsgs = new CertReqMsg[2];
                // certReqId must be 0
                certReqMsgs[0] = buildSigningCertRequest(0, secret, null, certReqInfo, protocolEncryptionKey);
                certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(encryptionCertInfoId);
                if (certReqInfo == null) {
                    throw new EntrustPKIXCMPException("Certificate request information for the decryption/encryption key/certificate was not provided but is required");
                }
                // certReqId must be 1
                certReqMsgs[1] = buildEncryptionCertRequest(1, certReqInfo, protocolEncryptionKey);
            }

            // The body is tagged as a key-recovery request; handleResponse later expects the reply
            // body to be key-recovery content.
            PKIBody body = new PKIBody(PKIBody.krr, certReqMsgs);
            PKIMessage message = new PKIMessage(header, body);
            byte[] pbmBase = DerCoder.encode(message.toASN1Object());
            byte[] pbmSecret = secret.toUSASCIIByteArray();
            byte[] pbmMAC = computePbmMac(pbmBase, pbmSecret, header.getProtectionAlg());
            message.setProtection(pbmMAC);
            return (message);
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to generate the key-recovery request", e);
        }
    }

    PKIMessage buildKeyUpdateRequest(EntrustPKIXCMPInjectedCertReqInfo certReqInfo, PrivateKey signingKey, X509Certificate verificationCertificate, PublicKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        // create a new NONCE
        try {
            // pick a new senderNonce
            senderNonce = generateNonce();
            recipientNonce = null;

            // pick a new transactionID
            byte[] buf = new byte[SEED_LENGTH];
            random.nextBytes(buf);
            transactionId = Util.toASCIIBytes(new BigInteger(buf).abs().toString());
            // Unlike the other two builders, the header carries the signing key, certificate and
            // the user and CA names, so the message is signed rather than MAC-protected.
            PKIHeader header = buildHeader(null, signingKey, verificationCertificate, userDN, caDN);
            protectionKeyBytes = null;

            // build the body
            CertReqMsg[] certReqMsgs = new CertReqMsg[1];
            EntrustCertInfoId certInfoId = certReqInfo.getCertDefnId();
            if (verificationCertInfoId.isEquivalent(certInfoId)) {
                // No secret is given for the proof of possession; the subject name comes from the
                // current verification certificate instead.
                certReqMsgs[0] = buildSigningCertRequest(0, null, verificationCertificate.getSubjectDN_2(), certReqInfo, protocolEncryptionKey);
            } else if (encryptionCertInfoId.isEquivalent(certInfoId)) {
                // The public-key check below runs after this request is built. A failing check
                // still discards it, because the exception leaves the method before the body is
                // assembled.
                certReqMsgs[0] = buildEncryptionCertRequest(0, certReqInfo, protocolEncryptionKey);
                if ((certReqInfo.getPublicKey() == null) && (protocolEncryptionKey == null)) {
                    // a client protocol encryption key is required due to injected certificate request information not providing a public encryption key
                    throw new EntrustPKIXCMPException("A client protocol encryption key was not provided but is required");
                }
            } else {
                // Any definition id other than the two static ones is refused, so no request is
                // sent for an unknown credential.
                throw new EntrustPKIXCMPException("Key management request information was provided with an unknown certificate definition identifier '" + certInfoId.toMessageString() + "'");
            }

            PKIBody body = new PKIBody(PKIBody.kur, certReqMsgs);
            PKIMessage message = new PKIMessage(header, body);
            // Protected with the same signing key that was placed in the header.
            protectMessage(message, signingKey);
            return (message);
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to generate the key-update request", e);
        }
    }

    @Override
    PKIMessage buildConfirmation() throws EntrustPKIXCMPException {
        try {
            // The header is chosen by what the session cached earlier. A reference number means a
            // MAC header; otherwise the header is signature-style and may then be switched to a
            // MAC algorithm.
            PKIHeader header = null;
            // put the cached reference number in the message header
            if (refNum != null) {
                // => use PBM protection
                header = buildHeader(refNum, null, null, null, null);
            } else {
                // => use signature protection
                header = buildHeader(null, signingKey, verificationCertificate, userDN, caDN);
                // Once a certificate decryption has produced protection key bytes, the signature
                // header's algorithm is replaced with a MAC one, so it agrees with the MAC applied
                // further down.
                if (protectionKeyBytes != null) {
                    byte[] buf = new byte[PROTECTION_SALT_LENGTH];
                    header.setProtectionAlg(createPbmProtection(buf));
                }
            }

            // A confirmation has an empty body; only its header and protection matter.
            PKIBody body = new PKIBody(PKIBody.conf, null);
            PKIMessage message = new PKIMessage(header, body);
            byte[] pbmMAC;
            // Protection priority: decrypted protection key bytes first, then the cached
            // authorization code, then a signature with the cached signing key. Each MAC is
            // computed over the DER encoding before protection is set.
            if (protectionKeyBytes != null) {
                byte[] pbmBase = DerCoder.encode(message.toASN1Object());
                pbmMAC = computePbmMac(pbmBase, protectionKeyBytes, header.getProtectionAlg());
                message.setProtection(pbmMAC);
            } else if (authCode != null) {
                byte[] pbmBase = DerCoder.encode(message.toASN1Object());
                byte[] pbmSecret = authCode.toUSASCIIByteArray();
                pbmMAC = computePbmMac(pbmBase, pbmSecret, header.getProtectionAlg());
                message.setProtection(pbmMAC);
            } else {
                protectMessage(message, signingKey);
            }
            return (message);

        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
        }
    }

    @Override
    PKIMessage buildErrorMessage(String errorMessage) throws EntrustPKIXCMPException {
        try {
            // Header selection follows the same rules as buildConfirmation.
            PKIHeader header = null;
            // put the cached reference number in the message header
            if (refNum != null) {
                // => use PBM protection
                header = buildHeader(refNum, null, null, null, null);
            } else {
                // => use signature protection
                header = buildHeader(null, signingKey, verificationCertificate, userDN, caDN);
                if (protectionKeyBytes != null) {
                    byte[] buf = new byte[PROTECTION_SALT_LENGTH];
                    header.setProtectionAlg(createPbmProtection(buf));
                }
            }

            // Errors are always reported with rejection status, a fixed error code and the
            // caller's text as detail.
            ErrorMsgContent content = new ErrorMsgContent(new PKIStatusInfo(PKIStatusInfo.PKIStatus.rejection));
            content.setErrorCode(SENTINEL_VALUE);
            content.addErrorDetails(errorMessage);

            PKIBody body = new PKIBody(PKIBody.error, content);
            PKIMessage message = new PKIMessage(header, body);
            byte[] pbmMAC;
            // Same protection priority as the confirmation: protection key bytes, then authCode,
            // then signature.
            if (protectionKeyBytes != null) {
                byte[] pbmBase = DerCoder.encode(message.toASN1Object());
                pbmMAC = computePbmMac(pbmBase, protectionKeyBytes, header.getProtectionAlg());
                message.setProtection(pbmMAC);
            } else if (authCode != null) {
                byte[] pbmBase = DerCoder.encode(message.toASN1Object());
                byte[] pbmSecret = authCode.toUSASCIIByteArray();
                pbmMAC = computePbmMac(pbmBase, pbmSecret, header.getProtectionAlg());
                message.setProtection(pbmMAC);
            } else {
                protectMessage(message, signingKey);
            }
            return (message);

        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to generate the error", e);
        }
    }

    /**
     * Builds the signing-key request with the given id. Both halves of the injected key pair must
     * be present because the private key signs the proof of possession. authCode and subjectDN are
     * only passed on to that proof; the initialization and recovery requests supply the secret,
     * and key update supplies the subject name.
     */
    private CertReqMsg buildSigningCertRequest(int certReqIdUniqueValue, SecureStringBuffer authCode, Principal subjectDN, EntrustPKIXCMPInjectedCertReqInfo certReqInfo, PublicKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        try {
            CertTemplate certTemplate = new CertTemplate();
            // Version field value 2 in the certificate template.
            certTemplate.setVersion(2);

            PublicKey tmpPublicKey = certReqInfo.getPublicKey();
            if (tmpPublicKey == null) {
                throw new EntrustPKIXCMPException("The verification public key was not provided by is required");
            }
            PrivateKey tmpPrivateKey = certReqInfo.getPrivateKey();
            if (tmpPrivateKey == null) {
                throw new EntrustPKIXCMPException("The signing private was not provided by is required");
            }

            certTemplate.setPublicKey(tmpPublicKey);
            
            OptionalValidity optionalValidity = certReqInfo.getOptionalValidity();
            // A validity is only copied when it has an end date; a validity with only a start is
            // dropped and the server's default applies.
            if ((optionalValidity != null) && (optionalValidity.getNotAfter() != null)) {
                certTemplate.setValidity(optionalValidity);
            }
            // The signing certificate is limited to digital signatures; the encryption request
            // below asks for key encipherment instead.
            try {
                // digital signature
                certTemplate.addExtension(new KeyUsage(KeyUsage.digitalSignature));
            } catch (X509ExtensionException e) {
                // Will never happen
                throw new RuntimeException("Logic error:" + e.toString());
            }

            // build the certificate request
            CertRequest certReq = new CertRequest(BigInteger.valueOf(certReqIdUniqueValue), certTemplate);
            // The signing request is built without publication and without archiving of the
            // private key, which stays client-side.
            Controls controls = new Controls(new PKIPublicationInfo(false));
            controls.addControl(new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.FALSE));

            // The protocol encryption public key travels with the request so the server can
            // encrypt anything it returns to the client.
            if (protocolEncryptionKey != null) {
                controls.addControl(new ProtocolEncrKey(protocolEncryptionKey));
            }

            // When the info carries an existing certificate, its identity is attached, linking the
            // new certificate to the one it replaces.
            X509Certificate existingCertificate = certReqInfo.getCertificate();
            if (existingCertificate != null) {
                controls.addControl(new OldCertId(existingCertificate));
            }

            certReq.setControls(controls);
            CertReqMsg certReqMsg = new CertReqMsg(certReq);
            // This request is the only one given a proof of possession. installCertificates relies
            // on that: a request with a proof of possession is treated as the signing request, and
            // one without as the encryption request.
            certReqMsg.setPOP(createProofOfPossession(tmpPublicKey, tmpPrivateKey, authCode, subjectDN));
            return (certReqMsg);
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Error occured while generating a certificate request that corresponds to the signing key-pair", e);
        }
    }

    /**
     * Builds the encryption request without a proof of possession. When key backup is allowed, the
     * public and private keys may both be absent, leaving key generation to the server; otherwise
     * both must be injected.
     */
    private CertReqMsg buildEncryptionCertRequest(int certReqIdUniqueValue, EntrustPKIXCMPInjectedCertReqInfo certReqInfo, PublicKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        CertTemplate certTemplate = new CertTemplate();
        certTemplate.setVersion(2);

        PublicKey tmpPublicKey = certReqInfo.getPublicKey();
        PrivateKey tmpPrivateKey = certReqInfo.getPrivateKey();

        boolean needsBackup = clientSettings.getKeyBackupAllowed();
        if (!needsBackup) {
            if (tmpPublicKey == null) {
                throw new EntrustPKIXCMPException("The encryption public key was not provided by is required");
            }
            if (tmpPrivateKey == null) {
                throw new EntrustPKIXCMPException("The decryption private was not provided by is required");
            }
        }

        // The public key is only set when one was injected; an empty template key lets the server
        // generate the pair.
        if (tmpPublicKey != null) {
            certTemplate.setPublicKey(tmpPublicKey);
        }

        OptionalValidity optionalValidity = certReqInfo.getOptionalValidity();
        if ((optionalValidity != null) && (optionalValidity.getNotAfter() != null)) {
            certTemplate.setValidity(optionalValidity);
        }
        try {
            // key encipherment
            certTemplate.addExtension(new KeyUsage(KeyUsage.keyEncipherment));
        } catch (X509ExtensionException e) {
            // Will never happen
            throw new RuntimeException("Logic error:" + e.toString());
        }

        // build the certificate request
        CertRequest certReq = new CertRequest(BigInteger.valueOf(certReqIdUniqueValue), certTemplate);
        // Unlike the signing request, publication is requested, and the archive flag follows the
        // backup setting, so a backup-allowed client asks the server to archive the decryption
        // key.
        Controls controls = new Controls(new PKIPublicationInfo(true));
        controls.addControl(new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.valueOf(needsBackup)));

        if (protocolEncryptionKey != null) {
            controls.addControl(new ProtocolEncrKey(protocolEncryptionKey));
        }

        X509Certificate existingCertificate = certReqInfo.getCertificate();
        if (existingCertificate != null) {
            controls.addControl(new OldCertId(existingCertificate));
        }

        certReq.setControls(controls);
        CertReqMsg certReqMsg = new CertReqMsg(certReq);
        return (certReqMsg);
    }

    @Override
    void handleResponse(PKIMessage certReq, PKIMessage certRep, SecureStringBuffer authCode, Map injectedCertReqInfoMap, PrivateKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        // Validates that the reply matches the request before the bodies are cast. The casts
        // assume a key-recovery request body of CertReqMsg[] and a key-recovery response body.
        checkResponseType(certReq, certRep, authCode, null);

        CertReqMsg[] certReqMsgs = (CertReqMsg[]) certReq.getBody().getValue();
        KeyRecRepContent keyRecRepContent = (KeyRecRepContent) certRep.getBody().getValue();
        extractKeyRecoveryCertificates(certReqMsgs, keyRecRepContent, injectedCertReqInfoMap, protocolEncryptionKey);
    }

    /**
     * Pairs each sent request with its response and converts each pair into a CertificateRecord
     * added to a fresh certificateList. The first failure aborts the whole call with a message
     * naming the request id and credential type.
     */
    @Override
    void installCertificates(CertReqMsg[] certReqMsgs, CertRepMessage certRepMsg, Map injectedCertReqInfoMap, PrivateKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        try {
            int certRepIndex;
            CertResponse[] certResponses = certRepMsg.getResponse();
            int certReqCount = certReqMsgs.length;
            int certRepCount = certResponses.length;

            // Counts must match exactly; an extra or missing response fails before any record is
            // created.
            if (certReqCount != certRepCount) {
                throw new EntrustPKIXCMPException(
                // a certResponse for every certReq sent and vice versa expected
                        "Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: found = " + certRepCount + ", expected = " + certReqCount);
            }
            certificateList = new LinkedList<CertificateRecord>();

            // handle each certificate returned
            for (int certReqIndex = 0; certReqIndex < certReqCount; ++certReqIndex) {
                CertResponse certResponse = null;
                CertReqMsg certReqMsg = certReqMsgs[certReqIndex];
                BigInteger certReqId = certReqMsg.getCertReq().getCertReqId();
                // Responses are first assumed to be in request order. On a mismatch the whole
                // array is searched. For example, with request ids [0,1] and response ids [1,0],
                // request 0 finds its response at index 1 instead of index 0.
                if (certReqId.compareTo(certResponses[certReqIndex].getCertReqId()) == 0) {
                    certResponse = certResponses[certReqIndex];
                } else {
                    // find corresponding response
                    for (certRepIndex = 0; certRepIndex < certRepCount; ++certRepIndex) {
                        if (certReqId.compareTo(certResponses[certRepIndex].getCertReqId()) == 0) {
                            certResponse = certResponses[certRepIndex];
                            break;
                        }
                    }
                    if (certResponse == null) {
                        throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " + certReqId);
                    }
                }

                EntrustCertInfoId certKeyTypeId = null;
                boolean isSigningCert = false;
                // The credential type comes from the sent request, not from the response: only
                // signing requests were given a proof of possession.
                if (certReqMsg.getPOP() != null) {
                    isSigningCert = true;
                    certKeyTypeId = verificationCertInfoId;
                } else {
                    certKeyTypeId = encryptionCertInfoId;
                }

                EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(certKeyTypeId);
                if (certReqInfo == null) {
                    throw new EntrustPKIXCMPException("Unable to locate injected certificate request information that corresponds to response '" + certReqId + "' (" + "the " + certKeyTypeId.getName().toLowerCase()
                            + " certificate");
                }

                // The record starts without a certificate; certificate and key are filled in only
                // after every check below passes.
                CertificateRecord certKeyEntry = new CertificateRecord(null, certKeyTypeId);

                try {
                    checkStatus(certResponse.getStatus());

                    // extract the certified keys and certificates
                    PrivateKey decPrivateKey;
                    X509Certificate decCertificate;
                    CertifiedKeyPair certifiedKeyPair = certResponse.getCertifiedKeyPair();
                    CertOrEncCert certOrEncCert;
                    try {
                        // A response without a certified key pair makes this call throw a
                        // NullPointerException, which is reported as a missing certificate.
                        certOrEncCert = certifiedKeyPair.getCertOrEncCert();
                    } catch (NullPointerException e) {
                        throw new EntrustPKIXCMPException("The response does not contain a certificate", e);
                    }

                    // process the certificate depending on whether or not it is
                    // an encryption certificate
                    if (isSigningCert) {
                        // A signing response must leave the private key to the client, and the
                        // certificate must arrive in plain form; it is then paired with the
                        // injected signing private key.
                        decPrivateKey = certReqInfo.getPrivateKey();
                        if (decPrivateKey == null) {
                            throw new EntrustPKIXCMPException("Unable to find the client generated signing private key");
                        } else if (certifiedKeyPair.getPrivateKey() != null) {
                            throw new EntrustPKIXCMPException("A server generated signing private key was recieved; this is incorrect, signing/verification keys must always be client generated");
                        } else if (certOrEncCert.getType() != CertOrEncCert.certificate) {
                            throw new EntrustPKIXCMPException("The verification certificate was received in encrypted format, expected plaintext format");
                        }
                        decCertificate = (X509Certificate) certOrEncCert.getValue();
                    } else {
                        // Without key backup, the client's own decryption key is used and the
                        // server must return the certificate encrypted. Decrypting it through
                        // decryptCertificate also records the protection key bytes for the
                        // confirmation.
                        if (!clientSettings.getKeyBackupAllowed()) {
                            // cannot expect the private key to be returned
                            decPrivateKey = certReqInfo.getPrivateKey();
                            if (decPrivateKey == null) {
                                throw new EntrustPKIXCMPException("Unable to find the client generated decryption private key");
                            } else if (certifiedKeyPair.getPrivateKey() != null) {
                                throw new EntrustPKIXCMPException("A server generated decryption private key was recieved; this is incorrect, encryption/decryption keys must be client generated when key backup is disabled");
                            } else if (certOrEncCert.getType() == CertOrEncCert.encryptedCert) {
                                // good, no private key returned and the certificate is encrypted
                                try {
                                    decCertificate = decryptCertificate((EncryptedValue) certOrEncCert.getValue(), decPrivateKey);
                                } catch (EntrustPKIXCMPException e) {
                                    // rethrow
                                    throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", e);
                                }
                            } else {
                                throw new EntrustPKIXCMPException("The encryption certificate was received in plain-text format, expecting encrypted format");
                            }
                        } else {
                            // With key backup, the certificate arrives in plain form and the
                            // server-generated private key comes encrypted, so it is unwrapped
                            // with the protocol encryption private key.
                            if (certOrEncCert.getType() == CertOrEncCert.certificate) {
                                // => the certificate is plain-text and the
                                // server-generated private key is expected
                                decCertificate = (X509Certificate) certOrEncCert.getValue();
                                EncryptedValue encPrivateKey = certifiedKeyPair.getPrivateKey();
                                if (encPrivateKey == null) {
                                    throw new EntrustPKIXCMPException("The private decryption key was not contianed in the response, however, it was expected");
                                }
                                try {
                                    decPrivateKey = decryptPrivateKey(encPrivateKey, protocolEncryptionKey);
                                } catch (EntrustPKIXCMPException e) {
                                    // rethrow
                                    throw new EntrustPKIXCMPException("Failed to decrypt the encrypted server-generated private key", e);
                                }
                            } else {
                                throw new EntrustPKIXCMPException("The encryption certificate was received in encrypted format, expecting plain-text format");
                            }
                        }
                    }
                    certKeyEntry.setCertificate(decCertificate);
                    certKeyEntry.setPrivateKey(decPrivateKey);

                    // save the certificate and private key
                    certificateList.add(certKeyEntry);
                } catch (EntrustPKIXCMPException e) {
                    // rethrow
                    throw new EntrustPKIXCMPException("There is a problem with certificate response '" + certReqId + "', corresponding to the '" + certKeyTypeId.getName().toLowerCase() + "' certificate'", e);
                }
            }

            // After all records are built, the CA certificates from the response determine the
            // immediate CA.
            selectImmediateCa(certRepMsg.getCaPubs());
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
        }
    }

    /**
     * Turns a key-recovery reply into records: every entry of the key pair history becomes an
     * encryption record in response order, and the new signing certificate is appended last.
     * Leading history entries beyond the requested count are treated as extras recovered from
     * backup.
     */
    private void extractKeyRecoveryCertificates(CertReqMsg[] certReqMsgs, KeyRecRepContent keyRecRep, Map injectedCertReqInfoMap, PrivateKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        try {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo;

            checkStatus(keyRecRep.getStatus());

            CertifiedKeyPair[] certifiedKeyPairs = keyRecRep.getKeyPairHist();
            X509Certificate newSigCert = keyRecRep.getNewSigCert();
            int certifiedKeyPairCount = 0;
            if (certifiedKeyPairs != null) {
                certifiedKeyPairCount = certifiedKeyPairs.length;
            }
            // The total counts the history entries plus one for a new signing certificate. For
            // example, 3 history entries and a signing certificate give 4.
            int certTotal = certifiedKeyPairCount;
            if (newSigCert != null) {
                ++certTotal;
            }

            int certReqCount = certReqMsgs.length;
            // The total may exceed the request count, since history may carry older keys, but may
            // never fall short. At least one history entry is required even when the total is
            // enough.
            if (certTotal < certReqCount) {
                throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as were requested: found = " + certifiedKeyPairCount + ", expected = " + certReqCount);
            }
            if (certifiedKeyPairCount < 1) {
                throw new EntrustPKIXCMPException("The response must contain at least on encryption key/certificate");
            }

            // the leading key pairs beyond the number of requested
            // certificates are extra entries from the key history
            certificateList = new LinkedList<CertificateRecord>();

            CertificateRecord verificationCertificateRecord = null;
            EntrustCertInfoId certKeyTypeId;
            PrivateKey tmpPrivateKey = null;
            // The recovery reply must carry a new signing certificate; it is paired with the
            // injected signing private key and kept aside so it can be appended after the
            // encryption records.
            if (newSigCert != null) {
                certKeyTypeId = verificationCertInfoId;
                certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(certKeyTypeId);
                if (certReqInfo == null) {
                    throw new EntrustPKIXCMPException("Unable to find the signing certificate request information");
                }
                tmpPrivateKey = certReqInfo.getPrivateKey();
                if (tmpPrivateKey == null) {
                    throw new EntrustPKIXCMPException("Unable to find the client-generated signing private key");
                }
                verificationCertificateRecord = new CertificateRecord(null, certKeyTypeId);
                verificationCertificateRecord.setCertificate(newSigCert);
                verificationCertificateRecord.setPrivateKey(tmpPrivateKey);
            } else {
                throw new EntrustPKIXCMPException("The verification certificate was not received");
            }

            certKeyTypeId = encryptionCertInfoId;
            // Without key backup, tmpPrivateKey is replaced by the injected decryption key. With
            // backup it still holds the signing key from above until a decrypted history key
            // replaces it.
            boolean keyBackedupAllowed = clientSettings.getKeyBackupAllowed();
            if (!keyBackedupAllowed) {
                certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfoMap.get(certKeyTypeId);
                if (certReqInfo == null) {
                    throw new EntrustPKIXCMPException("Unable to find the encryption certificate request information");
                }
                tmpPrivateKey = certReqInfo.getPrivateKey();
                if (tmpPrivateKey == null) {
                    throw new EntrustPKIXCMPException("Unable to find the client-generated decryption private key");
                }
            }
            
            // shift is the number of extra history entries. For example, without backup, 2
            // requests and a total of 4 give shift 2, so entries 0 and 1 are extras and entry 2 is
            // the requested key. With backup, 1 request and a total of 4 make all 3 entries
            // extras.
            int shift = certTotal - certReqCount;
            for (int i = 0; i < certifiedKeyPairCount; ++i) {
                CertificateRecord certKeyEntry = new CertificateRecord(null, certKeyTypeId);

                // Extras must be plain-text certificates that each carry their own encrypted
                // private key.
                boolean isExtra = i < shift;

                X509Certificate decCertificate;
                EncryptedValue encCertificate;
                EncryptedValue encPrivateKey;

                // extract the certificate
                CertOrEncCert certOrEncCert = certifiedKeyPairs[i].getCertOrEncCert();
                // Plain certificates are used as is; an encrypted one must be a requested entry
                // and is decrypted with the current tmpPrivateKey, which also sets
                // protectionKeyBytes.
                if (certOrEncCert.getType() == CertOrEncCert.certificate) {
                    decCertificate = (X509Certificate) certOrEncCert.getValue();
                } else {
                    if (isExtra) {
                        throw new EntrustPKIXCMPException("An encryption certificate being recovered from backup was received in encrypted format, expected plain-text format");
                    } else if (tmpPrivateKey == null) {
                        throw new EntrustPKIXCMPException("The encryption certificate for a key-backup user was received in encrypted format, expected plain-text format");
                    }
                    encCertificate = (EncryptedValue) certOrEncCert.getValue();

                    // decrypt the certificate
                    try {
                        decCertificate = decryptCertificate(encCertificate, tmpPrivateKey);
                    } catch (EntrustPKIXCMPException e) {
                        // rethrow
                        throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", e);
                    }
                }

                certKeyEntry.setCertificate(decCertificate);

                // extract the private key
                try {
                    encPrivateKey = certifiedKeyPairs[i].getPrivateKey();
                    // A private key is accepted only on an extra entry or for a backup-allowed
                    // client; it is decrypted with the protocol encryption key and becomes
                    // tmpPrivateKey for this and later entries.
                    if (encPrivateKey != null) {
                        // => there is an encrypted private key in this certifiedKeyPair
                        if (isExtra || keyBackedupAllowed) {
                            try {
                                // decrypt the private key; it is also used for the following entries
                                tmpPrivateKey = decryptPrivateKey(encPrivateKey, protocolEncryptionKey);
                            } catch (EntrustPKIXCMPException e) {
                                // rethrow...
                                throw new EntrustPKIXCMPException("Invalid private key received", e);
                            }
                        } else {
                            // => a requested certificate without key backup must not come with a private key
                            throw new EntrustPKIXCMPException("A private key was found in the response, but not expected");
                        }
                    } else {
                        // An entry without a private key is only allowed when it is requested and
                        // backup is off; it then takes whatever tmpPrivateKey currently holds.
                        if (isExtra || keyBackedupAllowed) {
                            // => extra entries and key-backup users require a private key in the response
                            throw new EntrustPKIXCMPException("A private key was not found in the response, but required");
                        }
                        // => the previously found private key is used
                    }
                } catch (EntrustPKIXCMPException e) {
                    // rethrow
                    throw new EntrustPKIXCMPException("A error occured while parsing the private key that corresponds to certificate '" + decCertificate.getSerialNumber() + "'", e);
                }

                // Each record gets the key that tmpPrivateKey holds after this entry has been
                // processed.
                certKeyEntry.setPrivateKey(tmpPrivateKey);

                // save the certificate and private key
                certificateList.add(certKeyEntry);
            }

            // last cert, is verification cert
            certificateList.add(verificationCertificateRecord);

            // save the server CA certificates
            selectImmediateCa(keyRecRep.getCaCerts());
        } catch (EntrustPKIXCMPException e) {
            // rethrow
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
        }
    }

    @Override
    KeyPair generateKeys(boolean createDecryptKey, Iterator certReqInfoIterator, KeyGenerationUtil delegate) throws EntrustPKIXCMPException {
        EntrustAsymKeyType encKeyType = null;
        EntrustAsymKeyType recoveryKeyType = null;
        EntrustAsymKeyType strongestCredKeyType = null;
        
        // When a decryption key is wanted, a known recovery key type decides the type outright.
        // Otherwise the stronger of the existing encryption key type and the user's encryption key
        // type is used.
        if (createDecryptKey) {
            recoveryKeyType = getStrongestRecoveryKeyType();
            // if the recovery key type is known, go with that
            if (recoveryKeyType != null) {
                strongestCredKeyType = recoveryKeyType;
            } else {
                // use the existing encryption key type if it's the strongest type so far
                EntrustAsymKeyType existingCredKeyType = getEncryptionKeyType(clientSettings);
                strongestCredKeyType = chooseStrongerKeyType(strongestCredKeyType, existingCredKeyType);

                // the user's encryption key type may be stronger than the existing key type, if so, use its key type instead
                EntrustAsymKeyType userCredKeyType = getUserEncKeyType(clientSettings);
                strongestCredKeyType = chooseStrongerKeyType(strongestCredKeyType, userCredKeyType);
            }
        }

        // check to see if a key generated now should supercede the key type previously chosen because of other encryption credentials
        if (certReqInfoIterator != null) {
            // Each injected request without a public key needs a generated key, so its candidate
            // type also competes for the strongest. Entries that carry a public key, or are null,
            // are skipped.
            while (certReqInfoIterator.hasNext()) {
                // a cert is being requested
                EntrustPKIXCMPInjectedCertReqInfo certReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) certReqInfoIterator.next();

                if (certReqInfo != null && certReqInfo.getPublicKey() == null) {
                    // no public key was provided, see if the current encryption key type is stronger than others
                    encKeyType = null;
                    // Under key-generation policy level one, the existing encryption key type is
                    // only a candidate when it is an EC type; otherwise, or when that yields
                    // nothing, the user's encryption key type is used.
                    if (supportsKeyGenPolicyLevelOne()) {
                        EntrustAsymKeyType tmpKeyType = getEncryptionKeyType(clientSettings);
                        if (tmpKeyType != null && tmpKeyType.isEcKeyType()) {
                            // only consider the existing encryption key type if it is an EC key type
                            encKeyType = tmpKeyType;
                        } else {
                            encKeyType = null;
                        }
                    }
                    if (encKeyType == null) {
                        encKeyType = getUserEncKeyType(clientSettings);
                    }
                    // go with the stronger key type
                    strongestCredKeyType = chooseStrongerKeyType(strongestCredKeyType, encKeyType);
                }
            }
        }

        // if a new key pair doesn't need to be created, just return the default value (null)
        if (strongestCredKeyType == null) {
            return null;
        }

        // otherwise, make a new key pair of the strongest type
        try {
            // A supplied delegate takes over generation and receives the chosen type with the
            // "encryption" label; otherwise the inherited generator is used. Generation failures
            // are wrapped as CMP exceptions.
            if (delegate != null) {
                // try to use the key generation delegate to generate the new key pair
                return delegate.generateKeyPair(new KeyGenerationParams(strongestCredKeyType, "encryption"));
            } else {
                return generateKeyPair(strongestCredKeyType);
            }
        } catch (KeyGenerationException e) {
            throw new EntrustPKIXCMPException("Unable to generate protocol encryption key-pair", e);
        }
    }

    /**
     * Decrypts an encrypted certificate and, as a side effect, replaces protectionKeyBytes with
     * the bytes the decryption yields. That switches later confirmation and error messages to MAC
     * protection with those bytes.
     */
    private X509Certificate decryptCertificate(EncryptedValue encryptedValue, PrivateKey protocolEncryptionKey) throws EntrustPKIXCMPException {
        CertDecryptResult certDecryptResult = new CertDecryptResult(false, true);
        decryptValue(encryptedValue, protocolEncryptionKey, certDecryptResult);
        protectionKeyBytes = certDecryptResult.getProtectionKeyBytes();
        return certDecryptResult.getCertificate();
    }

    @Override
    final EntrustEventInfo getEventInfo() {
        // This transaction attaches no event information.
        return null;
    }
}
