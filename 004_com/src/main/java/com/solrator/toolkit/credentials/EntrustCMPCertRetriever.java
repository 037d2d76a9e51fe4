package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertConfirmContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustProofOfRA;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * A front end over CmpTransactionEngine. rootSubjectName is the recipient used by
 * generalMessage(Name).
 */
public class EntrustCMPCertRetriever {

	private Name rootSubjectName;

	private CmpTransactionEngine cmpEngine;

	/**
	 * Construct this object with a CRSUser (if this user is not logged on when
	 * it is used, an exception will be thrown). Uses CMP version 2.
	 */
	public EntrustCMPCertRetriever(final ManagerTransport transport, final User user) {
		// Defaults to CMP version 2.
		this(transport, user, 2);
	}

	/**
	 * Construct this object with a CRSUser (if this user is not logged on when
	 * it is used, an exception will be thrown).
	 * 
	 * @param transport
	 *            specifies the transport for the messages
	 * @param user
	 *            PKI subject for proof-of-RA messages
	 * @param pkixVersion
	 *            the CMP version to use
	 */
	public EntrustCMPCertRetriever(final ManagerTransport transport, final User user, final int pkixVersion) {
		// The engine is created before the login check. If the user is not logged in, the
		// constructor fails with IllegalArgumentException.
		cmpEngine = new CmpTransactionEngine(transport, user, pkixVersion, false);
		try {
			rootSubjectName = user.getCaCertificate().getSubjectDN_2();
		} catch (UserNotLoggedInException e) {
			throw new IllegalArgumentException(
					"The RA user must be logged in");
		}
	}

	
	public EntrustCMPCertRetriever(final ManagerTransport transport, final ValidationInfo validationInfo, final int pkixVersion) {
		cmpEngine = new CmpTransactionEngine(transport, validationInfo, pkixVersion, false);
		
		// A null validationInfo leaves rootSubjectName null. generalMessage(Name) then passes a
		// null recipient.
		if (validationInfo != null) {
			rootSubjectName = validationInfo.getRootOfTrust().getSubjectDN_2();
		}
	}

	/**
	 * This method sends a PKIMessage returned by a generateXX method. The
	 * message must use the same CMP version as the transaction.
	 * 
	 * @param cmpMessage
	 *            the PKIMessage to be sent
	 */
	public PKIMessage sendMessage(final PKIMessage cmpMessage)
			throws EntrustPKIXCMPException {
		if (cmpMessage == null) {
			throw new IllegalArgumentException(
					"The CMPMessage cannot be null");
		}
		PKIHeader header = cmpMessage.getHeader();
		if (header == null) {
			throw new EntrustPKIXCMPException(
					"The CMP Message must contain a header");
		}
		PKIBody body = cmpMessage.getBody();
		if (body == null) {
			throw new EntrustPKIXCMPException(
					"The CMP Message must contain a body");
		}
		int pvno = header.getPvno();
		// The version is fixed when the engine is built. Every message sent must carry that same
		// pvno.
		if (pvno != cmpEngine.getPkixVersion()) {
			throw new EntrustPKIXCMPException("The message being sent is a "
					+ PKIBody.typeName[body.getType()]
					+ " message and is using CMP version " + pvno + "."
					+ " The initial message in the transaction used CMP version "
					+ cmpEngine.getPkixVersion() + ".  All messages in a CMP message sequence must use the same Version.");
		}
		// The engine takes over this message's transaction ID and nonces before sending. This
		// keeps its transaction state in line with the message actually sent, so the order
		// matters.
		cmpEngine.transactionId = header.getTransactionID();
		cmpEngine.senderNonce = header.getSenderNonce();
		cmpEngine.recipientNonce = header.getRecipNonce();

		return cmpEngine.transact(cmpMessage);
	}

	/**
	 * Package-level send without the header checks or the state copy done in sendMessage.
	 */
	PKIMessage transact(PKIMessage pkiMessage) throws EntrustPKIXCMPException {
		return cmpEngine.transact(pkiMessage);
	}
	
	/**
	 * This method sends a CertConfirm to the server
	 * 
	 * @param certConf
	 *            if null no new certConf is built and null is returned, if non
	 *            null a new certConf is sent
	 * @param responseTo
	 *            the message that contained the CP this confirmation responds
	 *            too
	 * @param password
	 *            the user's password
	 * @param cmpAuthorizationCode
	 *            the authorization code used in computing the pbmac
	 * @param validationInfo
	 *            the validation information to use in verifying the protection
	 *            of the response
	 * @return the PKIMessage returned by the server (usually PKI Confirm)
	 */
	public PKIMessage confirmation(final CertConfirmContent certConf,
			final byte[] responseTo, final SecureStringBuffer password,
			final AuthorizationCode cmpAuthorizationCode,
			final ValidationInfo validationInfo) throws EntrustPKIXCMPException {
		if (certConf == null) {
			// A null certConf makes the engine confirm() and returns null without any server
			// response.
			cmpEngine.confirm();
			return null;
		}
		// The signing key and certificate are passed as null. The password and authorization code
		// are supplied instead.
		return cmpEngine.confirmation(certConf, null, null, null, null,
				responseTo, password, cmpAuthorizationCode, validationInfo);
	}

	/**
	 * This method sends a CertConfirm to the server
	 * 
	 * @param certConf
	 *            if null no new certConf is built and null is returned, if non
	 *            null a new certConf is sent
	 * @param privateKey
	 *            the private key to use in certConf protection (signature
	 *            protection)
	 * @param protectionCertificate
	 *            the X.509 certificate associated with the private key
	 * @param responseTo
	 *            the message that contained the CP this confirmation responds
	 *            too
	 * @param validationInfo
	 *            the validation information to use in verifying the protection
	 *            of the response
	 * @return the PKIMessage returned by the server (usually PKI Confirm)
	 */
	public PKIMessage confirmation(final CertConfirmContent certConf,
			final PrivateKey privateKey,
			final X509Certificate protectionCertificate,
			final byte[] responseTo, final ValidationInfo validationInfo)
			throws EntrustPKIXCMPException {
		if (certConf == null) {
			cmpEngine.confirm();
			return null;
		}
		// The password and authorization code are passed as null. The private key and certificate
		// are supplied instead.
		return cmpEngine.confirmation(certConf, privateKey,
				protectionCertificate, null, null, responseTo, null, null,
				validationInfo);
	}

	/**
	 * This method performs the consistency checks on the Message sent checking
	 * the transaction and sender nonces, and also that the sent and received
	 * nonces match.
	 * 
	 * @param request
	 *            the request message
	 * @param response
	 *            the response message
	 * @param cmpAuthorizationCode
	 *            the authorization code used when sending the request, may be
	 *            null
	 * @param certVerifier
	 *            the verifier used for the response
	 * @exception EntrustPKIXCMPException
	 *                if the inconsistency is found
	 */
	public void checkResponse(final PKIMessage request,
			final PKIMessage response,
			final AuthorizationCode cmpAuthorizationCode,
			final CertVerifier certVerifier) throws EntrustPKIXCMPException {
		if (request == null) {
			throw new IllegalArgumentException(
					"Cannot check a response without a request");
		}
		if (response == null) {
			throw new IllegalArgumentException(
					"Cannot check response without a response");
		}
		// A null authorization code is passed on as null. Otherwise the validated form is passed.
		cmpEngine.checkResponse(request, response,
				(cmpAuthorizationCode == null ? null
						: cmpAuthorizationCode
								.getValidatedAuthorizationCode()),
				certVerifier);
	}

	/**
	 * Resets the connection.
	 */
	public void resetConnection() {
		cmpEngine.clearSession();
	}

	/**
	 * Sends error to other side.
	 * 
	 * @param message
	 *            a one line description of the error that occurred
	 */
	public void error(final String message) {
		cmpEngine.sendError(message);
	}

	PKIMessage pollResponse(String requestID) throws EntrustPKIXCMPException {
		return cmpEngine.pollResponse(requestID);
	}
	
	/**
	 * Sends a general message using the user's reference number and
	 * authorization code.
	 * 
	 * @param referenceNumber
	 *            the user reference number
	 * @param authCode
	 *            the user authorization code
	 */
	public GeneralMessageInfo generalMessage(
			final SecureStringBuffer referenceNumber,
			final AuthorizationCode authCode)
			throws EntrustPKIXCMPException {
		if (referenceNumber == null) {
			throw new IllegalArgumentException(
					"The user's reference number is required; 'referenceNumber' cannot be null");
		}
		if (authCode == null) {
			throw new IllegalArgumentException(
					"The user's authorization code is required; 'authorizationCode' cannot be null");
		}

		// Both arguments were checked above, so the engine always receives a validated
		// authorization code.
		cmpEngine.startGeneralMessage(referenceNumber, authCode
				.getValidatedAuthorizationCode());
		return new GeneralMessageInfo(cmpEngine);
	}

	/**
	 * Send a general message with a sender name that is verified with Proof of
	 * RA. The recipient is the root of trust.
	 * 
	 * @param sender
	 *            the sender
	 */
	public GeneralMessageInfo generalMessage(final Name sender)
			throws EntrustPKIXCMPException {
		// The recipient is the root of trust's subject, or null when built from a null
		// ValidationInfo.
		cmpEngine.generalMessage(sender, rootSubjectName, null);
		return new GeneralMessageInfo(cmpEngine);
	}

	/**
	 * Adds a Proof of RA general info to a message, replacing any Proof of RA
	 * already present in its header.
	 * 
	 * @param cmpMessage
	 *            the message to send a proof of ra for
	 */
	public void addProofOfRA(final PKIMessage cmpMessage)
			throws EntrustPKIXCMPException {		
		//remove if previously there
		PKIHeader header = cmpMessage.getHeader();
		// Removing the old Proof of RA first means the header ends up holding only the one the
		// engine adds.
		if (header != null) {
			header.removeGeneralInfo(EntrustProofOfRA.oid);
		}

		cmpEngine.addProofOfRA(cmpMessage.getHeader(), cmpMessage.getBody());
	}

	/**
	 * Adds the Entrust Request Signed Response Message InfoTypeAndValue to the
	 * header
	 * 
	 * @param cmpMessage
	 *            the message to add it to
	 * @param requestSigningAlgorithmID
	 *            the algorithm to use to sign the response
	 * 
	 * @throws EntrustPKIXCMPException
	 */
	public void addEntrustRequestSignedResponse(
			final PKIMessage cmpMessage, AlgorithmID requestSigningAlgorithmID)
			throws EntrustPKIXCMPException {
		// The OID is built on each call. The value is the algorithm's ASN.1 form, or null when no
		// algorithm is given.
		ObjectID entrustRequestSignedOid = new ObjectID(
				"2.16.840.1.114027.50.23", "entrustRequestSignedMessage");
		InfoTypeAndValue entrustRequestSignedItv = new InfoTypeAndValue(
				entrustRequestSignedOid, requestSigningAlgorithmID == null ? null
						: requestSigningAlgorithmID.toASN1Object());

		// The message must already have a header.
		cmpMessage.getHeader().addGeneralInfo(entrustRequestSignedItv);

		// Records in the engine that a signed response was requested.
		cmpEngine.setSignedResponseRequested(true);
	}

	/**
	 * Protects the PKIMessage with a MAC computed from the authorization code
	 * using the protection algorithm of the message header.
	 * 
	 * @param cmpMessage
	 *            the message to protect
	 * @param cmpAuthorizationCode
	 *            the authorization code to use in the mac
	 */
	public static byte[] setAuthCodeProtection(
			final PKIMessage cmpMessage,
			final AuthorizationCode cmpAuthorizationCode)
			throws EntrustPKIXCMPException {
		if (cmpMessage == null | cmpAuthorizationCode == null) {
			throw new EntrustPKIXCMPException(
					"The PKIMessage and AuthorizationCode must bet set!");
		}

		PKIHeader cmpHeader = cmpMessage.getHeader();

		if (cmpHeader == null) {
			throw new EntrustPKIXCMPException(
					"The PKIMessage header must not be null!");
		}		
		// Clear the protection before encoding, so any previous protection value is not part of
		// the bytes being MACed.
		cmpMessage.setProtection(null);

		byte[] encodedMessage = DerCoder.encode(cmpMessage.toASN1Object());
		// The authorization code is MACed as US-ASCII bytes. The algorithm comes from the header's
		// protection algorithm.
		byte[] newProtection = PkixCmpSession.computePbmMac(encodedMessage,
				cmpAuthorizationCode.getValidatedAuthorizationCode().toUSASCIIByteArray(),
				cmpHeader.getProtectionAlg());
		cmpMessage.setProtection(newProtection);
		
		return newProtection;
	}

	/**
	 * Signs the PKIMessage with the given key using the protection algorithm
	 * of the message header.
	 * 
	 * @param cmpMessage
	 *            the message to protect
	 * @param cmpSigningKey
	 *            the private key to sign with
	 */
	public static byte[] setSignatureProtection(
			final PKIMessage cmpMessage, final PrivateKey cmpSigningKey)
			throws EntrustPKIXCMPException {	
		if (cmpMessage == null | cmpSigningKey == null) {
			throw new EntrustPKIXCMPException(
					"The PKIMessage and CMP signing key must bet set!");
		}
		PKIHeader cmpHeader = cmpMessage.getHeader();
		if (cmpHeader == null) {
			throw new EntrustPKIXCMPException(
					"The PKIMessage header must not be null!");
		}

		// Signature protection needs an algorithm in the header, so it is checked before signing.
		if (cmpHeader.getProtectionAlg() == null) {
			throw new EntrustPKIXCMPException(
					"The PKIHeader must have a protection algorithm set!");
		}
		return PkixCmpSession.protectMessage(cmpMessage, cmpSigningKey);
	}

	/**
	 * This method generates an Initialization request message.
	 * 
	 * @param referenceNumber
	 *            the CRS registration reference number
	 * @param cmpAuthorizationCode
	 *            the CRS authorization code for this registration request
	 * @param certTemplates
	 *            a map of certificate descriptions that specifiy the
	 *            viable certificate templates and required fields for the
	 *            types of certificate required for a CA
	 * @param p10PublicKey
	 *            the public key to be used in the certification request
	 * @return a PKIMessage
	 */
	public PKIMessage generateIR(final SecureStringBuffer referenceNumber,
			final AuthorizationCode cmpAuthorizationCode,
			final Map certTemplates, final PublicKey p10PublicKey)
			throws EntrustPKIXCMPException {
		// cmpAuthorizationCode must be non-null, because it is dereferenced here.
		return cmpEngine.buildInitializationRequest(referenceNumber,
				cmpAuthorizationCode.getValidatedAuthorizationCode(),
				certTemplates, p10PublicKey);
	}

	/**
	 * This method generates an Initialization request message.
	 * 
	 * @param referenceNumber
	 *            the CRS registration reference number
	 * @param cmpAuthorizationCode
	 *            the CRS authorization code for this registration request
	 * @param certReq
	 *            a single certificate request to be included in the body
	 * @param p10PublicKey
	 *            the public key to be used in the certification request
	 * @return a PKIMessage
	 */
	public PKIMessage generateSingleIR(
			final SecureStringBuffer referenceNumber,
			final AuthorizationCode cmpAuthorizationCode,
			final EntrustP10CertReqInfo certReq, final PublicKey p10PublicKey)
			throws EntrustPKIXCMPException {
		if (certReq == null) {
			throw new EntrustPKIXCMPException("The certificate request information cannot be null");
		}
		// The single request is wrapped in a map keyed by its certificate definition id, the same
		// shape generateIR takes.
		Map certTemplates = new HashMap();
		certTemplates.put(certReq.getCertDefnId(), certReq);
		
		return cmpEngine.buildInitializationRequest(referenceNumber, cmpAuthorizationCode
				.getValidatedAuthorizationCode(), certTemplates, p10PublicKey);
	}


	PKIMessage buildRequest(PrivateKey caKey, X509Certificate caCert, Map certTemplates,
			PublicKey p10PublicKey, boolean isRecoveryOnly, boolean isProofOfRASigned) throws EntrustPKIXCMPException {
		// The Proof of RA info must be removed before signing, because the signature covers the
		// header. The message is then signed with caKey instead.
		PKIMessage pkiMessage = cmpEngine.buildGeneralMessage(certTemplates, caKey, caCert, p10PublicKey, isRecoveryOnly);
		if (!isProofOfRASigned) {
			pkiMessage.getHeader().removeGeneralInfo(EntrustProofOfRA.oid);
			setSignatureProtection(pkiMessage, caKey);
		}
		return pkiMessage;
	}
	
	public POPOSigningKey generatePOPOSigningKey(PublicKey publicKey, PrivateKey privateKey, AuthorizationCode validatedAuthorizationCode, Principal subjectName) throws EntrustPKIXCMPException {
		// A null authorization code is passed to the engine as null.
		return cmpEngine.createPopSigningKey(publicKey, privateKey, validatedAuthorizationCode == null ? null : validatedAuthorizationCode.getValidatedAuthorizationCode(), subjectName);
	}
}
