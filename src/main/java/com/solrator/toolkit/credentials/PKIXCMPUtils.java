package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * PKIXCMPUtils provides utilities to obtain
 * a GeneralMessageInfo object and send/receive
 * PKIMessage objects.
 */
public class PKIXCMPUtils 
{

    //CMP message handler used to send and receive messages
    private CmpTransactionEngine sender;
    /**
     * Passed with the authorization code only when the V2 upgrade is not requested. The
     * general-message paths never use it.
     */
    private boolean legacyFormat  = false;


    /**
     * Construct the PKIXCMPUtils object instance.
     * @param mt ManagerTransport object
     */
    public PKIXCMPUtils(ManagerTransport mt)
    {
    	sender = new CmpTransactionEngine(mt);
    	legacyFormat = false;
    }
    
    /**
     * Construct the PKIXCMPUtils object instance.
     * @param mt ManagerTransport object
     * @param enableV6 flag passed along when sending an authorization code
     */
    public PKIXCMPUtils(ManagerTransport mt, boolean enableV6)
    {
    	sender = new CmpTransactionEngine(mt);
    	// enableV6 is kept as legacyFormat.
    	legacyFormat = enableV6;
    }

    /**
     * Serialize and send the PKIMessage object. This call is blocked against simultaneous
     * calls by multiple threads.
     * 
     * @param msg to be sent
     * @throws EntrustPKIXCMPException thrown on notification of an issue with the CMP compliant object
     */
    public synchronized void send(PKIMessage msg) throws EntrustPKIXCMPException
    {
    	sender.sendMessage(msg);
    }
    
    /**
     * Receive a PKIMessage from the CMP server. This call is blocked against simultaneous
     * calls by multiple threads.
     *  
     * @return deserialized received PKIMessage
     * @throws EntrustPKIXCMPException An error occurred during communication with the CMP server
     */
    public synchronized PKIMessage receive() throws EntrustPKIXCMPException
    {
    	return sender.receiveMessage();
    }
	
	/**
	 * Each attempt first sets the protocol version on the shared sender. The GeneralMessageInfo is
	 * then built from the sender's state after the exchange.
	 */
	GeneralMessageInfo buildGeneralMessageInfo(SecureStringBuffer refNum, AuthorizationCode auth, boolean enableV2Upgrade) throws EntrustPKIXCMPException {

        if (enableV2Upgrade) {
        	
       		// With the upgrade requested, only version 7 is tried, with no fallback, and
       		// legacyFormat is not passed.
       		sender.mode = PkixCmpSession.MODE_SESSION_ONLY;
            sender.startGeneralMessage(refNum, auth.getValidatedAuthorizationCode());
        	
        } else {
	        // Copies used if the first attempt fails and is retried with version 7
	        SecureStringBuffer refNumCopy = new SecureStringBuffer(refNum);
	        // Both copies are taken before the first attempt so the retry does not depend on what
	        // that attempt does with the originals.
	        SecureStringBuffer authCodeCopy = new SecureStringBuffer(auth.getValidatedAuthorizationCode());
	    	
			sender.mode = PkixCmpSession.MODE_MINIMAL;
			
			try {
				sender.runGeneralMessage(refNum, auth.getValidatedAuthorizationCode(), this.legacyFormat);
			} catch(EntrustPKIXCMPException epce) {
				// Any EntrustPKIXCMPException at version 6 causes one retry at version 7. If the
				// retry fails, its exception propagates.
				sender.mode = PkixCmpSession.MODE_SESSION_ONLY;
				sender.runGeneralMessage(refNumCopy, authCodeCopy, this.legacyFormat);
			} finally {
				// Reached whether the attempts return normally or throw.
				refNumCopy.wipe();
				authCodeCopy.wipe();
			}
        } 

        return new GeneralMessageInfo(sender);
	}

	/**
	 * getGeneralMessageInfo constructs a new GeneralMessageInfo
	 * object by sending an AuthorizationCode which authenticates
	 * the client.
	 * 
	 * @param ssb - the client identifier associated with the AuthorizationCode
	 * @param auth - an Entrust AuthorizationCode
	 * @return A GeneralMessageInfo object obtained from the Entrust/CA.
	 * @throws EntrustPKIXCMPException Thrown when an exception occurs while processing a CMP 
	 * object.
	 */
	public GeneralMessageInfo getGeneralMessageInfo(SecureStringBuffer ssb, AuthorizationCode auth) throws EntrustPKIXCMPException {
		return buildGeneralMessageInfo(ssb, auth, false);
	}
		
	/**
	 * Same as getGeneralMessageInfo(SecureStringBuffer, AuthorizationCode), but with the
	 * V2 upgrade enabled.
	 * 
	 * @param ssb - the client identifier associated with the AuthorizationCode given to the client
	 * @param auth - an Entrust AuthorizationCode
	 * @return A GeneralMessageInfo object obtained from the Entrust/CA.
	 * @throws EntrustPKIXCMPException Thrown when an exception occurs while processing a CMP 
	 * object.
	 */
	public GeneralMessageInfo getGeneralMessageInfoWithV2Upgrade(SecureStringBuffer ssb, AuthorizationCode auth) throws EntrustPKIXCMPException {
		return buildGeneralMessageInfo(ssb, auth, true);
	}
	
	/**
	 * getGeneralMessageInfo constructs a new GeneralMessageInfo object using the provided
	 * client verification certificate and supplied ValidationInfo.
	 * @param verificationCert - the currently valid verification certificate
	 * @param vi - extra data regarding the verification certificate
	 * @param eventIdentifier - the event identifier, may be null
	 * @return A GeneralMessageInfo object obtained from the Entrust/CA.
	 * @throws EntrustPKIXCMPException Thrown when an exception occurs while processing a CMP 
	 * object.
	 */
	public GeneralMessageInfo getGeneralMessageInfo(X509Certificate verificationCert,  ValidationInfo vi, EntrustEventIdentifier eventIdentifier) throws EntrustPKIXCMPException
	{		
		// Always version 7 with no fallback. On failure, the new exception carries the original
		// message behind a prefix.
		try {
			this.sender.mode = PkixCmpSession.MODE_SESSION_ONLY;
			
			this.sender.sendGeneralMessage(verificationCert, vi, eventIdentifier, false);
			
		} catch(EntrustPKIXCMPException epce) {
			throw new EntrustPKIXCMPException("Error occurred when sending general message: " + epce.getMessage());
		}
		
		return new GeneralMessageInfo(sender);
	}
	
	/**
	 * getGeneralMessageInfo constructs a new GeneralMessageInfo object using the provided
	 * client verification certificate and supplied ValidationInfo.
	 * @param verificationCert - the currently valid verification certificate
	 * @param vi - extra data regarding the verification certificate
	 * @return A GeneralMessageInfo object obtained from the Entrust/CA.
	 * @throws EntrustPKIXCMPException Thrown when an exception occurs while processing a CMP 
	 * object.
	 */
	public GeneralMessageInfo getGeneralMessageInfo(X509Certificate verificationCert,  ValidationInfo vi) throws EntrustPKIXCMPException 
	{
		// No event identifier is sent.
		return getGeneralMessageInfo(verificationCert, vi, null);
	}
	
	/**
	 * getGeneralMessageInfo constructs a new GeneralMessageInfo object using the signing key,
	 * verification certificate and other data of a logged in user.
 	* @param user - a User object that contains information about the existing client
	 * @return A GeneralMessageInfo object obtained from the Entrust/CA.
	 * @throws EntrustPKIXCMPException Thrown when an exception occurs while processing a CMP 
	 * object.
	 */
	public GeneralMessageInfo getGeneralMessageInfo(User user) throws EntrustPKIXCMPException, UserNotLoggedInException
	{		
		//the user must be logged in
		if (user.isLoggedIn() == false) {
			// Checked before any message is built or any protocol version is set.
			throw new UserNotLoggedInException("The User must be logged in");
		}
		
        // Read before the version is chosen. It is null when the user option is absent, empty or
        // not valid Base64.
        EntrustEventIdentifier eventIdentifier = getEventIdentifier(user);
		
		if (user.isV2KeyPairUpgradeEnabled()) {
			
			// V2 key pair upgrade: version 7 only, with no fallback.
			this.sender.mode = PkixCmpSession.MODE_SESSION_ONLY;
			
			this.sender.startInitializedGeneralMessage(user.getSigningKey(), 
					user.getVerificationCertificate(), 
					user.getCertVerifier(), 
					user.getUserDN(), 
					user.getCaCertificate().getSubjectDN_2(), eventIdentifier);
			
		} else {
			this.sender.mode = PkixCmpSession.MODE_MINIMAL;

			try {
				this.sender.startInitializedGeneralMessage(user.getSigningKey(), 
						user.getVerificationCertificate(), 
						user.getCertVerifier(), 
						user.getUserDN(), 
						user.getCaCertificate().getSubjectDN_2(), eventIdentifier);
			} catch(EntrustPKIXCMPException epce) {
				// Same fallback as buildGeneralMessageInfo: exactly one retry at version 7 with
				// identical arguments.
				this.sender.mode = PkixCmpSession.MODE_SESSION_ONLY;
				
				this.sender.startInitializedGeneralMessage(user.getSigningKey(), 
						user.getVerificationCertificate(), 
						user.getCertVerifier(), 
						user.getUserDN(), 
						user.getCaCertificate().getSubjectDN_2(), eventIdentifier);
			}
		}
		return new GeneralMessageInfo(sender);
	}
	
	/**
	 * Decodes the "EventIdentifier" user option from Base64 into an id and an optional event
	 * position.
	 */
	private EntrustEventIdentifier getEventIdentifier(User user) throws UserNotLoggedInException
	{
        String eventIdValue = user.getOption("EventIdentifier");
        
        if (eventIdValue == null || eventIdValue.length() == 0) {
        	return null;
        }
                
        EntrustEventIdentifier eventIdentifier = null;
                
        try {        	
	 		// The decoded bytes must number at least 8, or 12 when bit 0 of byte 0 is set. Only
	 		// Base64Exception is caught here.
	 		byte[] eventId = Util.Base64Decode(Util.toASCIIBytes(eventIdValue));
			
	 		// little-endian id in bytes 4-7; bit 0 of byte 0 flags an event position in bytes 8-11
	 		int id = ((eventId[4]&0xff) | (eventId[5]&0xff) << 8 | (eventId[6]&0xff) << 16 | (eventId[7]<<24));
	 		
	 		// Example: bytes 4-7 of 01 02 00 00 give 0x0201 = 513. Byte 7 is not masked, so a
	 		// value of 0x80 or more yields a negative id.
	 		eventIdentifier = new EntrustEventIdentifier(BigInteger.valueOf(id));
	 		
	 		if ((eventId[0] & 0x01) == 0x01) {
	 			
		 		// Same little-endian layout and sign rule as the id, applied to bytes 8-11.
		 		id = (eventId[8]&0xff) | (eventId[9]&0xff) << 8 | (eventId[10]&0xff) << 16 | (eventId[11]<<24);
			
		 		eventIdentifier.setEventPosition(BigInteger.valueOf(id));
	 		}
 			
		} catch(Base64Exception b6e) {
		}

		// Null when the option is missing, empty or fails Base64 decoding.
		return eventIdentifier;

	}
	
	/**
	 * Computes a CMPv2 Password-Based MAC ('PBM').
	 * @param authenticatorData - the data on which the PBM is to be calculated
	 * @param password - the secret to be used for the PBM
	 * @param algId - information relating to the algorithms and parameters to be used for calculating the PBM
	 * @return A byte array containing the PBM
	 * @throws EntrustPKIXCMPException if any exceptions were encountered while computing the PBM
	 */
	public static byte[] createPasswordBasedMac(byte[] authenticatorData, byte[] password, AlgorithmID algId) throws EntrustPKIXCMPException 
	{
		// Uses the handler's default variant. createCmpRfc4210PasswordBasedMac differs only in
		// passing false as the extra argument.
		return CmpTransactionEngine.computePbmMac(authenticatorData, password, algId);
	}
	
	/**
	 * Computes a CMPv2 Password-Based MAC ('PBM') following RFC 4210.  
	 * @param authenticatorData - the data on which the PBM is to be calculated
	 * @param password - the secret to be used for the PBM
	 * @param algId - information relating to the algorithms and parameters to be used for calculating the PBM
	 * @return A byte array containing the PBM
	 * @throws EntrustPKIXCMPException if any exceptions were encountered while computing the PBM
	 */
	public static byte[] createCmpRfc4210PasswordBasedMac(byte[] authenticatorData, byte[] password, AlgorithmID algId) throws EntrustPKIXCMPException 
	{
		return CmpTransactionEngine.computePasswordBasedMac(authenticatorData, password, algId, false);
	}

	/**
	 * Sets the ApplicationName string passed to the CMP messages. 
	 * 
	 * @param applicationName the string value
	 */
	public void setApplicationName(String applicationName) 
	{
		// Set on the shared sender, so it applies to every message sent afterwards by this
		// instance.
		this.sender.setApplicationName(applicationName);
	}
}
