/*
 * Builds and processes certificate-management messages that an RA user sends for end users:
 * initialization and key recovery requests, each with one certificate request for each non-null
 * value of a caller-supplied map. Each request carries a signed proof-of-RA and is protected with
 * a password-based value. The constructor captures the RA user's signing key and verification
 * certificate, which request building depends on. On the way back, handleCertResponse and
 * handleRecoveryResponse match each returned plaintext certificate to its request entry by
 * certificate definition and store it there. They fail if any entry of the map passed in is left
 * without a certificate.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustNewCertDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRA;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRAInfo;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Relies on its parent classes for the nonce, transaction-ID, random, header, status and
 * CA-certificate helpers it calls, such as createHeader, checkStatus and findCaCertificate.
 */
final class CertificateRequestMessages extends UserKeyTransaction {

    /**
     * Certificate matching signingKey; together they sign the proof-of-RA and decide whether
     * requests are marked RA-verified. Both are set only by the constructor, which rejects either
     * being null.
     */
    private X509Certificate verificationCertificate;
    private PrivateKey signingKey;

    /**
     * Digest used when building the proof-of-RA information; a provider without it makes
     * addProofOfRA fail with a wrapped EntrustPKIXCMPException.
     */
    private final static AlgorithmID proofOfRaHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;

    /**
     * Signs a digest of the header and body with the RA key and appends the result to the header's
     * general info under the proof-of-RA OID. It must run after the body is complete and before
     * the message is encoded for protection; otherwise the proof would not cover the final body or
     * would be left out of the protected bytes.
     */
    protected void addProofOfRA(PKIHeader header, PKIBody body) throws EntrustPKIXCMPException {
        // Add the proof of ra information into the GeneralInfo field
        if (signingKey != null && verificationCertificate != null) {
        try {
            EntrustProofOfRAInfo eprai;

            try {
                eprai = new EntrustProofOfRAInfo(verificationCertificate,
                                                 proofOfRaHashAlgorithm, header, body);
            }
            catch (NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException("No JCA implementation found for the proof of RA hash algroithm '" + proofOfRaHashAlgorithm + "'", e);
            }

            EntrustProofOfRA epra;
            AlgorithmID signingAlgorithm = null;
            try {
                // The signature algorithm is derived from the key; it is assigned before the
                // constructor call so a failure message can name it, though it stays null if
                // signatureAlgorithmFor itself throws.
                signingAlgorithm = BaseTransaction.signatureAlgorithmFor(signingKey);
                epra = new EntrustProofOfRA(eprai, signingKey,
                                            signingAlgorithm);
            }
            catch (NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException("No JCA implementation found for the proof of RA signing algroithm '" + signingAlgorithm + "'", e);
            }
            catch (InvalidKeyException e) {
                throw new EntrustPKIXCMPException("RA signing key is not valid", e);
            }
            catch (SignatureException e) {
                throw new EntrustPKIXCMPException("Failed while signing proof of RA information", e);
            }

            header.addGeneralInfo(new InfoTypeAndValue(EntrustProofOfRA.oid, epra.toASN1Object()));
        }
        catch (EntrustPKIXCMPException e) {
            // Every failure above, already wrapped with its specific cause, gets a second wrapper
            // so callers see one generation-failure message.
            throw new EntrustPKIXCMPException("Generation of proof of RA failed", e);
        }
    }
    }

    /**
     * Walks every request entry and fails on the first one still lacking a user certificate; an
     * empty map passes. Values must be EntrustP10CertReqInfo or the cast throws
     * ClassCastException.
     */
    private void checkAllCertificatesReceived(Map requests) throws EntrustPKIXCMPException {
        for (Iterator i = requests.values().iterator(); i.hasNext();) {
            EntrustP10CertReqInfo info = (EntrustP10CertReqInfo) i.next();
            if (info.getUserCertificate() == null) {
                throw new EntrustPKIXCMPException("A certificate was not received but requested for the '" +
                        info.getCertDefnId().toMessageString() + "' certificate definition");
            }
        }
    }

    /**
     * Routes one received certificate to its request entry. The certificate's CertId looks up the
     * server's returned definition list, whose type-and-definition gives the map key. A null
     * certificate is skipped, and an unknown certificate or a missing type-and-definition is an
     * error. A certificate for a definition that was not requested is dropped, and a later call
     * for the same definition overwrites the earlier certificate.
     */
    private void assignCertificate(X509Certificate cert, EntrustCertDefnList returnedCertInfo, Map requests) throws EntrustPKIXCMPException {
        if (cert == null) {
            return;
        }

        EntrustNewCertDefn info = returnedCertInfo.getReturnedCertInfo(new CertId(cert));
        if (info == null) {
            throw new EntrustPKIXCMPException("The certificate '" + cert.getSerialNumber() +
                                              "' was received for which an EntrustCertDefnList entry does not exist");
        }

        EntrustCertTypeAndDefn typeAndDefn = info.getTypeAndDefn();
        if (typeAndDefn == null) {
            throw new EntrustPKIXCMPException("The certificate '" + cert.getSerialNumber() +
                                              "' was received for which the certificate-type and certificate-definition is unknown");
        }

        EntrustP10CertReqInfo request = (EntrustP10CertReqInfo) requests.get(typeAndDefn.getCertDefnId());
        if (request == null) {
            // no certificate was requested for this definition; ignore it
            return;
        }

        request.setUserCertificate(cert);
    }

    /**
     * Extracts the user certificates from a recovery response message and populates the requested certificate information.
     */
    void handleRecoveryResponse(PKIMessage request, PKIMessage response, SecureStringBuffer kek, Map requests) throws EntrustPKIXCMPException {

        // Validates the response against the request and kek before any body is read; no
        // ValidationInfo is supplied.
        checkInitResponse(request, response, kek, (ValidationInfo) null);

        CertReqMsg requestContent[] = (CertReqMsg[]) request.getBody().getValue();
        KeyRecRepContent responseContent = (KeyRecRepContent) response.getBody().getValue();
        // The definition list comes from the response header and is what maps each certificate
        // back to its definition.
        EntrustCertDefnList returnedCertInfo = getCertDefnList(response.getHeader());

        try {

            checkStatus(responseContent.getStatus());

            CertifiedKeyPair cert[] = responseContent.getKeyPairHist();
            X509Certificate signingCertificate = responseContent.getNewSigCert();

            int historySize = 0;
            if (cert != null)
                historySize = cert.length;
            // Counts every certificate the response can supply: the key-pair history plus the new
            // signing certificate when present. For example, two requests with one history entry
            // and a signing certificate give 2 and pass; without the signing certificate the count
            // is 1 and the method throws. More certificates than requests is allowed because
            // unrequested ones are dropped in assignCertificate.
            int certsSize = historySize;
            if (signingCertificate != null)
                certsSize++;

            int requestSize = requestContent.length;
            if (requestSize > certsSize) {
                throw new EntrustPKIXCMPException("Wrong number of user certificates received in the response; expecting at least one certificate for every certificate request sent: found = " + certsSize + ", expected = " + requestSize);
            }

            this.requestList = new ArrayList(certsSize);

            // The new signing certificate is assigned before the history, so a history entry for
            // the same definition replaces it.
            assignCertificate(signingCertificate, returnedCertInfo, requests);

            for (int i = 0; i < historySize; i++) {

                CertOrEncCert coec = cert[i].getCertOrEncCert();

                // only plaintext certificates are accepted
                if (coec.getType() != 0) {
                    throw new EntrustPKIXCMPException("The certificate was received in encrypted format, expected plaintext format; " +
                                                      "Proof-of-possession checking MUST be disabled at the Security Manager, this error indicates that it is enabled");
                }

                X509Certificate thisCert = (X509Certificate)coec.getValue();
                assignCertificate(thisCert, returnedCertInfo, requests);

            }

            // Completeness can only be checked once all certificates are placed; the CA
            // certificate is then looked for among the returned CA certificates.
            checkAllCertificatesReceived(requests);
            findCaCertificate(responseContent.getCaCerts());

        }
        catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
        }
    }

    /**
     * Extracts the user certificates from an certification request message and populates the requested certificate information.
     */
    void handleCertResponse(CertReqMsg request[], CertRepMessage response, Map requests) throws EntrustPKIXCMPException {

      // Every EntrustPKIXCMPException below, including the per-response wrappers, is wrapped once
      // more with a common message.
      try {

        CertResponse responseContent[] = response.getResponse();

        int requestSize = request.length;
        int responseSize = responseContent.length;

        // Only the counts are compared here; individual responses are matched to requests by
        // certReqId in the loop.
        if (requestSize != responseSize) {
            throw new EntrustPKIXCMPException("Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: found = "
                                              + responseSize + ", expected = " + requestSize);

        }

        this.requestList = new ArrayList(responseSize);

        for (int i = 0; i < requestSize; i++) {

            CertResponse thisResponse = null;

            BigInteger requestCertReqId = request[i].getCertReq().getCertReqId();
            // Responses are normally in request order, so index i is tried first; on a mismatch
            // all responses are scanned and the first with an equal certReqId is taken. For
            // example, with request IDs 0 and 1 and responses ordered 1, 0: at i = 0 the IDs 0 and
            // 1 differ, and the scan finds the match at j = 1.
            if (requestCertReqId.compareTo(responseContent[i].getCertReqId()) != 0) {
                // cert response is not ordered correctly; search for it below
                for (int j = 0; j < responseSize; j++) {
                    if (requestCertReqId.compareTo(responseContent[j].getCertReqId()) == 0) {
                        thisResponse = responseContent[j];
                        break;
                    }
                }
                if (thisResponse == null) {
                    throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " +
                                                      requestCertReqId);
                }
            }
            else {
                // cert responses are ordered correctly; no search required
                thisResponse = responseContent[i];
            }

            try {

                checkStatus(thisResponse.getStatus());

                CertifiedKeyPair certifiedKeyPair = thisResponse.getCertifiedKeyPair();
                CertOrEncCert coec = null;
                try {
                    // A response without a certified key pair makes this call throw
                    // NullPointerException, which is turned into a checked error saying the
                    // certificate is missing.
                    coec = certifiedKeyPair.getCertOrEncCert();
                }
                catch (NullPointerException e) {
                    throw new EntrustPKIXCMPException("The response does not contain a certificate", e);
                }

                // Requests are sent with the archive option that declines server-generated keys,
                // so a returned private key does not fit the request and is rejected.
                if (certifiedKeyPair.getPrivateKey() != null) {
                    throw new EntrustPKIXCMPException("A private key was recieved but not expected; "+
                                                      "all private keys are client generated");
                }

                if (coec.getType() != 0) {
                    throw new EntrustPKIXCMPException("The certificate was received in encrypted format, expected plaintext format; " +
                                              "Proof-of-possession checking MUST be disabled at the Security Manager, this error indicates that it is enabled");
                }

                X509Certificate contentCert = (X509Certificate) coec.getValue();
                EntrustCertInfoId certInfoId = null;
                try {
                    // The definition is read back from request i's own control, not from the
                    // response, so each request must carry the type-and-definition control added
                    // by buildRequestMessage. Any failure here is treated as a programming error
                    // and raised unchecked.
                    EntrustCertTypeAndDefn certTypeAndDefn = new EntrustCertTypeAndDefn(request[i].getCertReq().getControls().getControl(EntrustCertTypeAndDefn.oid).getValue() );
                    certInfoId = certTypeAndDefn.getCertDefnId();
                }
                catch (Exception e) {
                    // this is a logical coding error
                    throw new RuntimeException("Logic error: Unable to extract EntrustCertTypeAndDefn control from the request '" +
                                               requestCertReqId + "'");
                }
                // The definition must be known to the manager policy and present as a key in
                // requests. Both checks throw RuntimeException rather than
                // EntrustPKIXCMPException, so the outer wrappers do not catch them.
                EntrustCertDefnSettings certDefnPolicy = ManagerPolicy.getCertdefn(certInfoId);
                if (certDefnPolicy == null) {
                    throw new RuntimeException("Logic error: Response '" + requestCertReqId +
                                               "' corresponds to an unknown certificate-definition policy '" +
                                               certInfoId.toMessageString() + "'");
                }

                EntrustP10CertReqInfo requestInfo = (EntrustP10CertReqInfo) requests.get(certDefnPolicy.getCertdefn());
                if (requestInfo == null) {
                    throw new RuntimeException("Logic error: Response '" + requestCertReqId +
                                               "' corresponds to an certificate-definition policy ('" +
                                               certInfoId.toMessageString() +
                                               "') for which a certificate was not requested");
                }

                requestInfo.setUserCertificate(contentCert);

            }
            catch (EntrustPKIXCMPException e) {
                throw new EntrustPKIXCMPException("There is a problem with certificate response '" +
                                                  requestCertReqId + "'", e);
            }
        }

        // Completeness and the CA certificate lookup run only after every response has been
        // processed.
        checkAllCertificatesReceived(requests);
        findCaCertificate(response.getCaPubs());

      }
      catch (EntrustPKIXCMPException e) {
        throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", e);
      }

    }

    /**
     * Builds one protected request covering all non-null values of requests. A fresh random nonce
     * and transaction ID are made on each call and the recipient nonce is cleared, so each message
     * starts a new transaction. The flag selects the body type and whether the client protocol
     * encryption key goes into the header. Any EntrustPKIXCMPException is rewrapped with a message
     * naming the kind of request that failed.
     */
    private PKIMessage buildRequestMessage(SecureStringBuffer pwd, SecureStringBuffer ackpwd, Map requests, boolean forInitialization) throws EntrustPKIXCMPException {

        try {

          senderNonce = new byte[16];
          random.nextBytes(senderNonce);

          recipientNonce = null;
          byte transactionIdBytes[] = new byte[4];
          random.nextBytes(transactionIdBytes);
          // The 4 random bytes are read as a signed BigInteger, made non-negative and written as
          // decimal ASCII digits. For example, bytes FF FF FF FE give -2, then 2, then the
          // one-byte ID "2"; the largest result is 2147483648, ten digits.
          transactionId = Util.toASCIIBytes(new BigInteger(transactionIdBytes).abs().toString());

          // The header is built from pwd with no sender certificate or names; its protection
          // algorithm is reused later for the password-based protection.
          PKIHeader header = createHeader(pwd, (X509Certificate) null, (Name) null, (Name) null);
          if (!forInitialization) {
            try {
              // Only the recovery path sends the client protocol encryption key, decoded from its
              // DER form before being added to the general info.
              ASN1Object clientEncryptionKey = DerCoder.decode(clientEncryptionKeyDer);
              header.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, clientEncryptionKey));
            }
            catch (CodingException e) {
                throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", e);
            }
          }

          // PKIBody
          ArrayList certTemplateList = new ArrayList(requests.size());
          Iterator i = requests.values().iterator();
          // certReqId advances only for entries actually added, so IDs run 0, 1, ... in iteration
          // order. A map with values A, null, B gives A ID 0 and B ID 1; handleCertResponse later
          // matches responses by these IDs.
          int certReqId = 0;
          while (i.hasNext()) {

              EntrustCertTypeAndDefn controls0;

              EntrustP10CertReqInfo requestInfo = null;
              try {
                  // A value of the wrong type is reported as an IllegalArgumentException, which is
                  // unchecked and so escapes the rewrapping below.
                  requestInfo = (EntrustP10CertReqInfo) i.next();
              }
              catch (java.lang.ClassCastException e) {
                  throw new IllegalArgumentException("Injected key information must be a Map containing EntrustP10CertReqInfo objects as values: " + e.toString());
              }

              if (requestInfo == null)
                  continue;

              CertTemplate certTemplate = new CertTemplate();
              // Version value 2 is the X.509 v3 encoding, which the extensions set next require.
              certTemplate.setVersion(2);
              certTemplate.setPublicKey(requestInfo.getPublicKey());
              certTemplate.setExtensions(requestInfo.getX509Extensions());

              // now check to ensure this is a valid certificate definition for this type
              EntrustCertDefnSettings certDefnPolicy = ManagerPolicy.getCertdefn(requestInfo.getCertDefnId());
              // A definition unknown to the manager policy is rejected before anything is sent.
              if (certDefnPolicy == null) {
                  throw new IllegalArgumentException("Injected key information indicates an a certificate definition that does not belong to the user's certificate type");
              }

              CertRequest certRequest = new CertRequest(BigInteger.valueOf(certReqId),certTemplate);
              // This control carries the definition and certificate type; handleCertResponse reads
              // it back from the request to route the returned certificate.
              controls0 = new EntrustCertTypeAndDefn(requestInfo.getCertDefnId());
              controls0.setCertTypeId(CertResponseSettings.getCertType());
              Controls controls = new Controls(new AttributeTypeAndValue(EntrustCertTypeAndDefn.oid,controls0.toASN1Object()));
              // Archive option choice 2 with FALSE asks the server not to generate and archive a
              // key, consistent with the client-generated public keys placed in the template.
              controls.addControl(new PKIArchiveOptions(2, Boolean.FALSE));
              certRequest.setControls(controls);
              CertReqMsg certReqMsg = new CertReqMsg(certRequest);

              // With RA credentials present, proof of possession uses choice 0 (raVerified, with
              // no content), relying on the proof-of-RA in the header instead of a per-key
              // signature.
              if (signingKey != null && verificationCertificate != null) {
                certReqMsg.setPOP(new ProofOfPossession(0, null));
              }

              certTemplateList.add(certReqMsg);

              certReqId++;
          }

          // construct the body object
          PKIBody body = null;
          // Body type 0 carries an initialization request and 9 a key recovery request, matching
          // the two error messages below.
          if (forInitialization) {
              body = new PKIBody(0, (CertReqMsg[])certTemplateList.toArray(new CertReqMsg[certTemplateList.size()]));
          }
          else {
              body = new PKIBody(9, (CertReqMsg[])certTemplateList.toArray(new CertReqMsg[certTemplateList.size()]));
          }

          // finally construct the PKIMessage
          PKIMessage message = new PKIMessage(header, body);

          // The proof-of-RA is computed over the final header and body and must be added before
          // the DER encoding below so the protection covers it.
          addProofOfRA(header, body);

          byte[] encodedMessage = DerCoder.encode(message.toASN1Object());
          // Protection is a password-based value over the whole encoded message, keyed with ackpwd
          // rather than pwd.
          byte[] pwbased = pwbased(encodedMessage, ackpwd.toUSASCIIByteArray(), header.getProtectionAlg());
          message.setProtection(pwbased);

          return message;

        }
        catch (EntrustPKIXCMPException e) {
            if (forInitialization) {
                throw new EntrustPKIXCMPException("Unable to generate the initialization request", e);
            }
            else {
                throw new EntrustPKIXCMPException("Unable to generate the key recovery request", e);
            }
        }
    }

    /**
     * Key recovery variant: adds the client protocol encryption key to the header and uses body
     * type 9.
     */
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer pwd, SecureStringBuffer ackpwd, Map requests, X509Certificate certificate) throws EntrustPKIXCMPException {
        return buildRequestMessage(pwd, ackpwd, requests, false);
    }

    /**
     * Initialization variant: uses body type 0 and adds no client protocol encryption key.
     */
    PKIMessage buildInitializationRequest(SecureStringBuffer pwd, SecureStringBuffer ackpwd, Map requests, X509Certificate certificate) throws EntrustPKIXCMPException {
        return buildRequestMessage(pwd, ackpwd, requests, true);
    }

    /**
     * Takes the RA user whose credentials sign every request. The user must be logged in and hold
     * both a signing key and a verification certificate; otherwise an IllegalArgumentException is
     * thrown and no instance is created.
     */
    CertificateRequestMessages(ManagerTransport transport,
                               User delegationUser) {
        super(transport);

        if (delegationUser == null) throw new IllegalArgumentException("An RA user is required (cannot be null)");

        // populate the delegation user data
        try {
            this.signingKey = delegationUser.getSigningKey();
            this.verificationCertificate = delegationUser.getVerificationCertificate();
        }
        catch (UserNotLoggedInException e) {
            throw new IllegalArgumentException("The RA user must be logged in");
        }

        if (signingKey == null || verificationCertificate == null) {
            throw new IllegalArgumentException("The RA user does not have a signing/verification key/certificate");
        }

    }

    // DER-encoded public key sent as the client protocol encryption key (placeholder)
    private static byte[] clientEncryptionKeyDer = {};

}
