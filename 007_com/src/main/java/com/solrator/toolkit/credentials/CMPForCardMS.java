/*
 * Lets a card management system drive certificate initialization and recovery through a remote
 * manager, then turns the result into token objects. Each instance owns one UserKeyTransaction
 * built from a ManagerTransport, and every public method forwards to it. The initialize and
 * recover methods first pass the caller's request infos through buildCertReqMap, which checks them
 * against the session's certificate type settings and keys them by certificate definition.
 * getDigitalIdRepresentation reads the session's CA certificates, client settings and request
 * list, and flattens them into an ordered array of PKCS#11-style storage objects, optionally
 * adding a MAC object after each certificate.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.crypto.Mac;

/**
 *  This class is used by an external Card Management System
 *  and is responsible for the communication with the EASM.
 *
 */

public final class CMPForCardMS {  
	 /**
	  * The only state of this class; created once in a constructor and used by every later call,
	  * so the request maps, confirmations and digital ID representation all go through the same
	  * session.
	  */
	 private UserKeyTransaction easmSession;  
	    
	    /**
	     * Validates the caller's request infos against the session's certificate type and returns
	     * them keyed by the id of the matched definition. recovery selects the message wording and
	     * the backup-related rules; allCertificates makes every definition of the type take part,
	     * with a default entry for any the caller left out. Example: a type has server-generated A
	     * and client-generated B. In all-certificates mode, with one info for B that carries a key
	     * and proof-of-possession, the result is {B: that info, A: new CardMSCertReqInfo(A)}. In
	     * selected mode, with one info for A, the result is {A: that info} and B is skipped.
	     */
	    Map buildCertReqMap(
	        CardMSCertReqInfo infos[],
	        boolean recovery,
	        boolean allCertificates)
	    {
	        // null is always rejected, but an empty array is accepted in all-certificates mode,
	        // where every definition then receives a default entry.
	        if(infos == null || !allCertificates && infos.length == 0)
	            throw new IllegalArgumentException("Certificate request information is required");
	        HashMap hashmap = new HashMap();
	        // Without certificate type settings no definition can be matched, so the empty map is
	        // returned without looking at the infos.
	        if(easmSession.certTypeSettings == null)
	            return hashmap;
	        int i = 0;
	        // First pass: index the caller's infos by definition, skipping null elements.
	        do
	        {
	            if(i >= infos.length)
	                break;
	            CardMSCertReqInfo info = infos[i];
	            if(info != null)
	            {
	                EntrustCertInfoId requestedId = info.getCertDefnId();
	                // An id that is not found in the user's certificate type is an error rather
	                // than being ignored.
	                EntrustCertDefnSettings certDefn = easmSession.certTypeSettings.getCertdefn(requestedId);
	                if(certDefn == null)
	                    throw new IllegalArgumentException(new StringBuffer().append("Invalid certificate request information: ").append("A certificate definition identifier was injected for a certificate definition that does not exist in the user's certificate type: '").append(requestedId.toMessageString()).append("'").toString());
	                EntrustCertInfoId certDefnId = certDefn.getCertdefn();
	                // The key is the id taken from the matched definition, not the requested id,
	                // so two infos that resolve to the same definition are caught as duplicates
	                // here.
	                if(hashmap.containsKey(certDefnId))
	                    throw new IllegalArgumentException(new StringBuffer().append("Invalid certificate request information: ").append("Multiple certificate request information objects were provided for the '").append(certDefnId.toMessageString()).append("' certificate definition").append("; only a single certificate request information object is allowed for each certificate definition").toString());
	                hashmap.put(certDefnId, info);
	            }
	            i++;
	        } while(true);
	        // Second pass walks the definitions of the type rather than the infos, so the checks
	        // below run once per definition and each unmatched definition is either defaulted or
	        // skipped.
	        Iterator iterator = easmSession.certTypeSettings.getCertdefns();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            EntrustCertDefnSettings settings = (EntrustCertDefnSettings)iterator.next();
	            EntrustCertInfoId defnId = settings.getCertdefn();
	            CardMSCertReqInfo reqInfo = (CardMSCertReqInfo)hashmap.get(defnId);
	            // With allCertificates a default info holding only the definition id is stored,
	            // but the local reqInfo stays null, so the checks below still treat the definition
	            // as having no caller-supplied info; in selected mode the definition is skipped.
	            if(reqInfo == null)
	                if(allCertificates)
	                    hashmap.put(defnId, new CardMSCertReqInfo(defnId));
	                else
	                    continue;
	            // Client key generation means the caller supplies the key, so definitions with key
	            // backup or encryption usage are refused outright in every mode.
	            if(settings.isKeyClientGen())
	            {
	                if(settings.isKeyBackup())
	                    throw new IllegalArgumentException(new StringBuffer().append("A certificate was requested for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation and key back up; client generated backed up keys are ").append("not supported through the Card Management System API").toString());
	                if("encryption".equals(settings.getKeyUsage()))
	                    throw new IllegalArgumentException(new StringBuffer().append("A certificate was requested for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation and encryption key usage; client generated encryption keys are ").append("not supported through the Card Management System API").toString());
	                // A client-generated definition with no supplied info is rejected; the message
	                // names initialization or recovery according to the flag.
	                if(reqInfo == null)
	                {
	                    if(!recovery)
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting initialization for all a user's certificates, ").append("certificate request information was not provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation; certificate request information containing a public key ").append("is required for this certificate definition").toString());
	                    if(!settings.isKeyBackup())
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting recovery for all a user's certificates, ").append("certificate request information was not provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation and no key backup; certificate request information ").append("containing a public key is required for this certificate definition").toString());
	                    continue;
	                }
	                // A supplied info for a client-generated definition must carry both the public
	                // key and, below, the proof-of-possession; without either, the definition is
	                // rejected.
	                if(reqInfo.getPublicKey() == null)
	                {
	                    if(!recovery)
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting initialization, certificate request information was provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation, but it does not contain a public key; injected public key is required").toString());
	                    if(!settings.isKeyBackup())
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting recovery, certificate request information was provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation, but it does not contain a public key; injected public key is required").toString());
	                }
	                if(reqInfo.getPOPOSigningKey() == null)
	                {
	                    if(!recovery)
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting initialization, certificate request information was provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation, but it does not contain proof-of-possession of the public key; injected ").append("proof-of-possession is required").toString());
	                    if(!settings.isKeyBackup())
	                        throw new IllegalArgumentException(new StringBuffer().append("While attempting recovery, certificate request information was provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates client key generation, but it does not contain proof-of-possession of the public key; injected ").append("proof-of-possession is required").toString());
	                }
	                // Client-generated definitions skip the server-generation check that follows.
	                continue;
	            }
	            // Server key generation: an info for this definition must not hold a public key,
	            // while a missing or key-less info passes.
	            if(reqInfo != null && reqInfo.getPublicKey() != null)
	                throw new IllegalArgumentException(new StringBuffer().append("Certificate request information was provided for the '").append(defnId.toMessageString()).append("' certificate definition ").append("that indicates server key generation, including an injected public key; public key must not be injected (will be generated by server)").toString());
	        } while(true);
	        // In all-certificates mode the map has one entry per definition of the type; in
	        // selected mode it has only the named ones.
	        return hashmap;
	    }

	    /**
	     * Appends the certificate object and, when certificates are public on the token, a MAC
	     * data object computed with mac over the certificate's DER encoding; mac must be non-null
	     * in that case. The application data, definition id and container id go to the certificate
	     * object and may be null, as they are for CA certificates.
	     */
	    private static void addCertificateObjects(List list,
	    	boolean publicTokenCerts,
	    	String objectLabel,
	    	byte applicHisData[],
	    	X509Certificate x509certificate,
	    	boolean useLabelForMac,
	    	Mac mac,
	    	EntrustCertInfoId entrustcertinfoid,
	    	String containerId) {
	        // The MAC below is computed over these same bytes, so it covers exactly the encoding
	        // given to the certificate object.
	        byte encodedCert[] = DerCoder.encode(x509certificate.toASN1Object());
	        // The cast assumes the subject DN is the library's Name type; any other type fails
	        // with a ClassCastException.
	        byte encodedSubject[] = DerCoder.encode(((Name)x509certificate.getSubjectDN()).toASN1Object());
	        // Its first argument is the negation of publicTokenCerts, so it is TRUE exactly when
	        // certificates are not public.
	        P11X509CertificateObject p11x509certificateobject = new P11X509CertificateObject(
	            new Boolean(!publicTokenCerts), objectLabel,
	            encodedSubject, applicHisData, encodedCert, entrustcertinfoid,
	            containerId);
	        list.add(p11x509certificateobject);
	        if(publicTokenCerts) {
	            // doFinal also resets the Mac, so the same instance can be reused for the next
	            // certificate.
	            byte certMac[] = mac.doFinal(encodedCert);
	            // the MAC object is labelled either after the certificate object or after the MAC value itself
	            if(useLabelForMac)
	                list.add(new P11DataObject(
	                  Boolean.TRUE,
	                  new StringBuffer().append(objectLabel).append("-MAC").toString(),
	                  certMac));
	            else
	                list.add(new P11DataObject(
	                  Boolean.TRUE,
	                  new StringBuffer().append(Util.toString(certMac, "")).append("-MAC").toString(),
	                  "Entrust", null));
	        }
	    }

	    /**
	     * Builds the digital ID's token objects from the session in a fixed order: optional aux
	     * secret, password token, protected data, options, CA certificate, optional second CA
	     * certificate, intermediate certificates, then for each key its private key, data object,
	     * optional history and certificate objects. A null passwordBuffer leaves the password
	     * history out.
	     */
	    public P11StorageObject[] getDigitalIdRepresentation(
	        SecureStringBuffer passwordBuffer) 
	    {
	        LinkedList linkedlist = new LinkedList();
	        // When certificates are public, every certificate gets a MAC object keyed by a fresh
	        // random secret, which is itself written as the first object.
	        boolean flag = easmSession.getClientSettings().getPublicTokenCerts();
	        Object obj = null;
	        Mac hmac = null;
	        if(flag) {
	            // A new 16-byte secret on each call, so each representation's MACs use a different
	            // key.
	            byte auxProtSecret[] = new byte[16];
	            easmSession.random.nextBytes(auxProtSecret);
	            linkedlist.add(new P11DataObject(Boolean.TRUE, "AuxProtSecret", auxProtSecret));
	            hmac = TokenProfileReader.createMac(TokenProfileReader.createMacKey(auxProtSecret));
	        }
	        linkedlist.add(new P11DataObject(Boolean.TRUE, "Password Token", null, "Profile Version=4"));
	        String s = "";
	        // Without a password the Protected object carries an empty string; with one, the
	        // encoded history is Base64-encoded and stored as 'pwHistory=<text>'.
	        if(passwordBuffer != null) {
	            PasswordHistory passwordhistory = new PasswordHistory(passwordBuffer);
	            byte historyBytes[] = passwordhistory.encode();
	            historyBytes = Util.Base64Encode(historyBytes);
	            String history = Util.toASCIIString(historyBytes);
	            s = new StringBuffer().append("pwHistory=").append(history).toString();
	        }
	        linkedlist.add(new P11DataObject(Boolean.TRUE, "Protected", null, s));
	        // Options are written as one 'key=value' line per entry, each ending in a newline, in
	        // the map's iteration order; for example, entries a=1 and b=2 give 'a=1\nb=2\n'.
	        ProfileOptions profileoptions = new ProfileOptions();
	        profileoptions.initialize(easmSession);
	        StringBuffer stringbuffer = new StringBuffer();
	        Iterator iterator = profileoptions.getOptionMap().entrySet().iterator();
	        do
	        {
	            if(!iterator.hasNext())
	                break;
	            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
	            stringbuffer.append(entry.getKey());
	            stringbuffer.append('=');
	            stringbuffer.append(entry.getValue());
	            stringbuffer.append('\n');
	        } while(true);
	        linkedlist.add(new P11DataObject(Boolean.TRUE, "Options", null, stringbuffer.toString()));
	        // CA certificates name their MAC object after the label and carry no definition id or
	        // container id.
	        addCertificateObjects(linkedlist, flag, "CA Certificates", null, easmSession.getCaCert(), true, hmac, null, null);
	        // The second CA certificate is optional and gets its own 'ROOT CA' object only when
	        // present.
	        X509Certificate x509certificate = easmSession.getSecondCaCert();
	        if(x509certificate != null)
	            addCertificateObjects(linkedlist, flag, "ROOT CA", null, x509certificate, true, hmac, null, null);
	        // Intermediate certificates take their application data from KeyInfo.applicationData
	        // and pass useLabelForMac false, so each MAC object is named after its own MAC value
	        // instead of the label they all share.
	        List list = easmSession.getExtraCerts();
	        if(list != null) {
	            X509Certificate intermediateCert;
	            // The add call sits in the loop's update part, so it runs after next() has set
	            // intermediateCert for that pass.
	            for(Iterator certIterator = list.iterator(); certIterator.hasNext(); addCertificateObjects(linkedlist, flag, "Intermediate CA Certificates", Util.toASCIIBytes(KeyInfo.applicationData(intermediateCert)), intermediateCert, false, hmac, null, null))
	                intermediateCert = (X509Certificate)certIterator.next();
	        }
	        // One random 16-byte value per call, turned into text and used as the last part of
	        // every key's container id, so all keys written by one call share it and differ only
	        // in the id parts taken from their attributes.
	        byte randomBytes[] = new byte[16];
	        easmSession.random.nextBytes(randomBytes);
	        String randomHex = Util.toString(randomBytes, "");
	        List requestList = easmSession.getRequestList();
	        // Walks the request list from its last element to its first, so key objects appear in
	        // the reverse order of the list.
	        for(ListIterator listiterator = requestList.listIterator(requestList.size()); listiterator.hasPrevious();) {
	            KeyInfo keyinfo = (KeyInfo)listiterator.previous();
	            KeyInfoAttributes keyinfoattributes = keyinfo.getAttributes();
	            String keyType = keyinfoattributes.getKeyType();
	            String keysLabel = TokenWriter.getKeysLabel(keyType);
	            String applicationString = keyinfo.getApplicationData();
	            byte applicationData[] = Util.toASCIIBytes(applicationString);
	            Boolean highUsageFlag = Boolean.TRUE;
	            Boolean lowUsageFlag = Boolean.TRUE;
	            Integer integer = keyinfo.getAttributes().getKeyUsageFlags();
	            // Without a value both flags stay TRUE; bit 4 alone decides the high flag, and bit
	            // 1 or bit 2 the low flag. Example: 5 keeps both TRUE, 2 gives high FALSE and low
	            // TRUE, and 0 gives both FALSE.
	            if(integer != null) {
	                int i = integer.intValue();
	                if((i & 4) == 0)
	                    highUsageFlag = Boolean.FALSE;
	                if((i & 1) == 0 && (i & 2) == 0)
	                    lowUsageFlag = Boolean.FALSE;
	            }
	            // The form is '4|leading|middle|trailing|random', the same '4|' shape that
	            // CapiContainerName parses as its V2 form; one id is given to both the private key
	            // and its certificate object.
	            String containerId = new StringBuffer().append("4|").append(keyinfoattributes.getLeadingIdPart()).append("|").append(keyinfoattributes.getMiddleIdPart()).append("|").append(keyinfoattributes.getTrailingIdPart()).append("|").append(randomHex).toString();
	            linkedlist.add(new P11PrivateKeyObject(keysLabel, applicationData, Boolean.TRUE, highUsageFlag, lowUsageFlag, Boolean.FALSE, keyinfoattributes.getCertDefnId(), keyinfo.getPrivateKey(), containerId));
	            String dataLabel = TokenProfileReader.getDataObjectLabel(applicationString);
	            linkedlist.add(new P11DataObject(Boolean.TRUE, dataLabel, "Entrust", keyinfoattributes.getProfileData()));
	            // Only encryption keys get a Certificate History object, which holds the same
	            // application data bytes.
	            if(keyType.equals("Encryption"))
	                linkedlist.add(new P11DataObject(Boolean.TRUE, "Certificate History", applicationData));
	            // Key-only entries have no certificate, so the certificate objects are left out
	            // for them.
	            if(keyinfoattributes.isKeyOnly())
	                continue;
	            String certificatesLabel = TokenWriter.getCertificatesLabel(keyType);
	            // Only Verification and Encryption certificates name their MAC object after the
	            // label; the others name it after the MAC value.
	            boolean useLabelForMac = "Verification".equals(keyType) || "Encryption".equals(keyType);
	            addCertificateObjects(linkedlist, flag, certificatesLabel, applicationData, keyinfo.getCertificate(), useLabelForMac, hmac, keyinfoattributes.getCertDefnId(), containerId);
	        }

	        // The array keeps the insertion order built above.
	        return (P11StorageObject[])linkedlist.toArray(new P11StorageObject[linkedlist.size()]);
	    }
	    
	    public EntrustCertTypeSettings getCertPolicySettings() {
	    	return easmSession.getCertTypeSettings();
	    }
	    
	    public ClientSettings getClientSettings() {
	    	return easmSession.getClientSettings();
	    }

	    /** This method calculates a <b>proof-of-possession</b> input over the specified public key.
	     * 
	     * @param publicKey The public key over which to generate the <b>proof-of-possession</b>.
	     * 
	     * @param authorizationCode The user's authorization code.
	     * 
	     * @return The generated <b>proof-of-possession</b> input.
	     */
	    
	    public POPOSigningKeyInput generatePOPOSigningKeyInput(
	        PublicKey publicKey,
	        AuthorizationCode authorizationCode)
	    {
	        // The session receives the code's validated form and a null third argument; its
	        // checked exception becomes an unchecked SecurityException, so callers are not forced
	        // to catch it.
	        try
	        {
	            return easmSession.createPOPOSigningKeyInput(publicKey, authorizationCode.getValidatedAuthorizationCode(), null);
	        }
	        catch(EntrustPKIXCMPException entrustpkixcmpexception)
	        {
	            throw new SecurityException("Unable to calculate a password based MAC: Please ensure that the Entrust provider is installed");
	        }
	    }

	    /** This method sends the error message to the EASM.
	     * 
	     * @param message
	     *            The string to place into the EASM log.
	     */
	    
	    public void error(String message) {
	        easmSession.sendErrorMessage(message);
	    }

	    /** This method is used to confirm the certification of
	     *  certificates on a smart card.
	     */
	    
	    public void confirmation()
	        throws EntrustPKIXCMPException
	    {
	        easmSession.sendConfirmation();
	    }

	    /**
	     *   This method initiates <b>PKIX-CMP</b> recovery of the
	     *   certificates and keys specified in the request information.
	     * 
	     * @param infos
	     *            An array of <i>CardMSCertReqInfo</i> elements.
	     * 
	     * @param certificate
	     *            The certificate passed to the recovery.
	     * 
	     * @exception IllegalArgumentException
	     *                if the request information is invalid
	     */
	    
	    public void recoverSelected(
	        CardMSCertReqInfo infos[],
	        X509Certificate certificate)
	        throws EntrustPKIXCMPException
	    {
	        // Selected recovery: infos must be non-null and non-empty, and only the named
	        // definitions go into the map.
	        Map map = buildCertReqMap(infos, true, false);
	        easmSession.recover(map, certificate);
	    }

	    /**
	     *  This method initiates <b>PKIX-CMP</b> recovery of
	     *  <i>all</i> certificates and keys of the user's certificate type.
	     * 
	     * @param infos
	     *            A non-null array of <i>CardMSCertReqInfo</i> elements;
	     *            the array may be empty.
	     * 
	     * @param certificate
	     *            The certificate passed to the recovery.
	     * 
	     * @exception IllegalArgumentException
	     *                if the request information is invalid
	     */
	    
	    public void recoverAll(
	        CardMSCertReqInfo infos[],
	        X509Certificate certificate)
	        throws EntrustPKIXCMPException
	    {
	        // Recovery of every definition; an empty array is allowed, but each client-generated
	        // definition still needs its own info.
	        Map map = buildCertReqMap(infos, true, true);
	        easmSession.recover(map, certificate);
	    }

	    /**
	     * This method initiates <b>PKIX-CMP</b> initialization of the
	     * certificates and keys specified in the request information.
	     *	
	     *   @param infos
	     *            A non-empty array of <i>CardMSCertReqInfo</i> elements.
	     *	
	     *   @param certificate
	     *            The certificate passed to the initialization.
	     *    
	     * @exception IllegalArgumentException
	     *                if the request information is invalid
	     */
	    
	    public void initializeSelected(
	        CardMSCertReqInfo infos[],
	        X509Certificate certificate)
	        throws EntrustPKIXCMPException
	    {
	        // Selected initialization: each named client-generated definition needs a public key
	        // and proof-of-possession, and server-generated ones must not carry a key.
	        Map map = buildCertReqMap(infos, false, false);
	        easmSession.initialize(map, certificate);
	    }

	    /**
	     * This method initiates <b>PKIX-CMP</b> initialization of
	     * <i>all</i> certificates and keys of the user's certificate type.
	     * 
	     * @param infos
	     *            A non-null array of <i>CardMSCertReqInfo</i> elements;
	     *            the array may be empty.
	     * 
	     * @param certificate
	     *            The certificate passed to the initialization.
	     * 
	     * @exception IllegalArgumentException
	     *                if the request information is invalid
	     */
	    
	    public void initializeAll(
	        CardMSCertReqInfo infos[],
	        X509Certificate certificate)
	        throws EntrustPKIXCMPException
	    {
	        // Initialization of every definition; server-generated definitions the caller left out
	        // get default entries, while client-generated ones left out cause an exception.
	        Map map = buildCertReqMap(infos, false, true);
	        easmSession.initialize(map, certificate);
	    }

	    /** This method sends general messages to the EASM.
	     *  
	     * @param referenceNumber
	     *            The user's reference number.
	     * 
	     * @param authorizationCode
	     *            The user's Authorization Code.
	     *            
	     * @throws EntrustPKIXCMPException
	     */
	    
	    public void generalMessage(
	        SecureStringBuffer referenceNumber,
	        AuthorizationCode authorizationCode)
	        throws EntrustPKIXCMPException
	    {
	        // Both values are checked before any session call, so nothing is sent when either is
	        // null.
	        if(referenceNumber == null)
	            throw new IllegalArgumentException("The user's reference number is required");
	        if(authorizationCode == null)
	            throw new IllegalArgumentException("The user's authroization code is required");
	        else
	            easmSession.sendGeneralMessages(referenceNumber, authorizationCode.getValidatedAuthorizationCode());
	    }
	    	    
	    /**
	     * This constructor creates a connection to the EASM from the
	     * supplied address and port.
	     * 
	     * @param address
	     *            The address of the EASM.
	     * 
	     * @param port
	     *            The port of the EASM.
	     * 
	     * @exception
	     *            IllegalArgumentException if the address is null.
	     */
	    public CMPForCardMS(String address, int port)
	    {
	    	
	        // Only the address is checked; the port goes to ManagerTransport as given.
	        if(address == null)
	            throw new IllegalArgumentException("The EASM IP address is requried");
	        else
	        {
	            easmSession = new UserKeyTransaction(new ManagerTransport(address, port));
	            return;
	        }
	    
	    }

	    /**
	     * This constructor uses an existing connection with the EASM.
	     * 
	     *   @param transport The connection with the EASM.
	     *            
	     */
	   
	    public CMPForCardMS(ManagerTransport transport)
	    {
	        // The caller's transport is used for the new session as it is.
	        if(transport == null)
	            throw new IllegalArgumentException("The connection with the EASM is required");
	        else
	        {
	            easmSession = new UserKeyTransaction(transport);
	            return;
	        }
	    }
}
