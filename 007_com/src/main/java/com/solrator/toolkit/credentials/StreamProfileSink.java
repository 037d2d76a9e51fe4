/*
 * Writes one credential session's digital identity to an output stream as a password-protected
 * profile. apply must run first: it checks the session state, fills in a missing MAC algorithm,
 * protection and iteration count from the profile that was read or from built-in defaults,
 * confirms the writer is still writable and keeps the session. process then builds an APFFile in
 * memory from the session's store, covering the salt, password token and CRC, options and subject
 * name with their MACs, current keys, the latest verification key, key history and CA
 * certificates. It then writes and closes the stream. process clears writable before writing, so a
 * later apply refuses a second write.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A credential handler that writes a credential into a stream in Entrust
 * Profile file format.
 */
class StreamProfileSink extends CredentialHandler 
{
    /**
     * Created lazily in process from the provider's default instance and reused for both the salt
     * and the random seed.
     */
    private SecureRandom secureRandom;
    /**
     * Set by apply; process reads the password and the store from it, so process depends on apply
     * having run.
     */
    private CredentialSession session;
    /**
     * True until process starts writing; apply rejects the writer once it is false.
     */
    boolean writable;
    /**
     * Zero means unset, and apply then takes the read profile's hash count or 10000.
     */
    int iterationCount;
    String macAlgorithm;
    int protection;
    OutputStream outputStream;

    /**
     * Written into the password token and also folded into its CRC.
     */
    private static final int PROFILE_VERSION = 4;
    
    int getState() {
	return 0;
    }

    void process(KeyInfo keyInfo) throws UserFatalException {

	// Create new profile
	APFFile apf = new APFFile();
	try {

	    // Generate a random password salt.
	    byte[] ucSaltVal = new byte[8];
	    if (secureRandom == null) {
		secureRandom = Entrust.getDefaultSecureRandomInstance();
	    }
	    // The 8-byte salt becomes a 12-character Base64 string.
	    secureRandom.nextBytes(ucSaltVal);
	    // The salt is stored Base64 encoded in the profile.
	    String strSaltVal = Util.toASCIIString(Util.Base64Encode(ucSaltVal));
 
	    // Set up the profile protection and the password.
	    apf = new APFFile();
	    // Configured before the token and any MAC below are computed.
	    apf.setProtection(macAlgorithm, protection, iterationCount);
            apf.setPassword(session.getPassword().toUTF8ByteArray(), strSaltVal);

            
	    // Begin filling in the profile file information.
            DigitalIdentity store = session.getStore();
	    String token;
	    apf.putString("Password Token", "SaltValue", strSaltVal);

	    token = apf.computeToken();

	    apf.putString("Password Token", "Token", token);
	    apf.putInt("Password Token", "Protection", protection);
	    apf.putInt("Password Token", "Profile Version", PROFILE_VERSION);
	    apf.putString("Password Token", "MAC Algorithm", macAlgorithm);
	    apf.putInt("Password Token", "HashCount", iterationCount);
	    // The CRC covers the salt, token, protection, version, MAC algorithm and iteration count,
	    // the same values stored just above.
	    apf.putString("Password Token", "CRC", APFFile.computeCrc(strSaltVal, token, protection, PROFILE_VERSION, macAlgorithm, iterationCount));
	    byte[] rngSeed = new byte[20];
	    secureRandom.nextBytes(rngSeed);
	    apf.putBytes("Protected","randomSeed", rngSeed);
	    apf.putBytes("Protected", "pwHistory", store.getSecret().toByteArray());


            Iterator optionsIterator =
                store.getState().getOptions().entrySet().iterator();
            
            while (optionsIterator.hasNext()) {
                Map.Entry nextOption =
                    (Map.Entry) optionsIterator.next();

                apf.putString("Options",
                              (String) nextOption.getKey(),
                              (String) nextOption.getValue());
            }
            
            // Computed after the loop, so the MAC covers every option written.
            apf.putString("Password Token", "Options MAC", apf.computeMac("Options"));
            

            // set the subject name
            Name subjectName = store.getSubjectName();
            if (subjectName != null) {
                apf.putString("User X.500 Name",
                              "X500name",
                              subjectName.getRFC2253String());
                // The name MAC is written only when a subject name exists.
                apf.putString("Password Token",
                              "User X.500 Name MAC",
                              apf.computeMac("User X.500 Name"));
            }

            
	    List entries = store.getEntries();


            
            // The returned entry supplies the user certificate; a null return leaves that section
            // unwritten.
            KeyInfo mostRecentEntry = APFWriter.writeCurrentKeys(apf, entries);                
            
            if (mostRecentEntry != null) {
                apf.putCertificate("User Certificate",
                      "Certificate",
                      mostRecentEntry.getCertificate());
            }

            // Write the most recent verification key and its certificate.
            for (ListIterator cursor =
		     entries.listIterator(entries.size());
		 cursor.hasPrevious();) {

                // Walks the list backwards, so the last Verification entry is written and the
                // break skips any earlier ones.
                KeyInfo entry = (KeyInfo) cursor.previous();
                if ("Verification".equals(
						entry.getAttributes().getPurpose())) {
                        byte[] key = null;
                        try {
                                key =
                                    CredentialHandler.
                                    extractKeyData(entry.getKey());
                                apf.putBytes("Digital Signature", "Key", key);

                        }
                        catch (KeyException e) {
                            throw new UserFatalException(
                                  "Unable to write keys to the Digital " +
                                  "Identity store", e);
                        }
                        finally {              
                            // Raw key bytes are wiped whether or not storing them succeeded.
                            SecureUtils.wipe(key);
                            key = null;
                        } 
                        apf.putCertificate("Digital Signature","Certificate",entry.getCertificate());

                    break;
                }
            }

	    APFWriter.writeKeyHistory(apf, entries);

            X509Certificate cert =
                store.getVerificationCertificate();

	    if (cert != null) {
		apf.putCertificate("ROOT CA","Certificate", cert);
	    }


            cert = store.getEncryptionCertificate();
            
            
            // The encryption certificate is wrapped alone in a DER SEQUENCE before storage.
            ConstructedType certs = new SEQUENCE();
            certs.addComponent(cert.toASN1Object());
	    apf.putBytes("CA Certificates", "Certificate", DerCoder.encode(certs));
            

	    APFWriter.writeCaCertificates(apf, store.getCertificates());

            
            // Cleared before writing, so even a failed write leaves the writer unusable for a
            // second attempt.
            this.writable = false;
            try {
	       // On failure the stream is closed, ignoring any close error, and the original exception
	       // is rethrown to the outer handler.
	       apf.writeStream(outputStream);
            }
            catch (Exception e) {
                // close the stream!
                try  {
                    outputStream.close();
                } catch (Exception ignore) {}
                throw e;

            }
	    outputStream.close();



        } catch (Exception ex) {
            // Every failure in the body, including the UserFatalException from the key step, is
            // wrapped again here.
            throw new UserFatalException("An error occured while writing to an " +
				     "Entrust file-based Digital Identity store" +
				     "(EPF)", ex);
        
        }
        finally {
            if (apf != null) {
                // Runs on success and failure so the in-memory profile is destroyed before the
                // call returns.
                apf.destroy();
            }
            apf = null;
        }


    }





    // Common operations

    /**
     * Prepares this credential-writer for writing.
     * If the specified credential is not valid for this credential-writer, an
     * exception is thrown.
     */
    final void apply(CredentialSession credential) throws UserFatalException 
    {
 
	// Read before the session is replaced by self(), so the check uses the state of the session
	// passed in.
	int state = credential.getState();
        // Retrieve a reference to the Credential handler
        credential = credential.self();
	// State 12 needs client settings whose source is not 0 and that permit non-roaming use.
	if (state == 12) {

            ClientSettings clientSettings =
                credential.getUser().getClientSettings();
        

            if (0 ==
                clientSettings.getClientSettingsSource()) {

                throw new UserFatalException("Valid client settings are " +
                                             "required to write a Roaming " +
                                             "Digital Identity to a stream, " +
                                             "as permission to use " +
                                             "non-roaming is controlled " +
                                             "through client settings.");
            } else if (!clientSettings.getPermitNonRoaming()) { 
                throw new UserFatalException("The client settings do not " +
                                             "permit the use of " +
                                             "non-Roaming Digital Identities.");
            }

        }

	// States 0, 1 and 12 take settings from the profile that was read, states 2, 3 and 7 use
	// defaults, and any other state is rejected.
	if (state != 0 && state != 1
            && state != 12) {
	    if (state != 2 &&
	        state != 3 &&
	        state != 7) {
		throw new UserFatalException("Invalid credential-reader; a " +
			"StreamProfileWriter cannot be used to write a Digital " +
			"Identity that was read using the credential-reader");
	    }
	    // Only a null algorithm is replaced, with pbeWithSHA1AndCAST5-CBC, and protection is
	    // replaced along with it; values given to the constructor are kept.
	    if (macAlgorithm == null) {
		macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
		protection = EntrustProfileProtectionAlgorithms.a(
                    macAlgorithm);
	    }
	    if (iterationCount == 0) {
		iterationCount = 10000;
	    }
	}
	else {
	    // Take the protection settings from the EPF credential that was read.
	    EpfCredentials epf = (EpfCredentials)credential;

	    // Example: with no algorithm from the constructor and none in the read profile, both fall
	    // back to pbeWithSHA1AndCAST5-CBC; an algorithm from the constructor keeps the
	    // constructor's protection even if the read profile differs.
	    if (macAlgorithm == null) {
		macAlgorithm = epf.getMacAlgorithm();
		protection = epf.getProtection();

		if (macAlgorithm == null) {
		    macAlgorithm = "pbeWithSHA1AndCAST5-CBC";

                    
		    protection =
                        EntrustProfileProtectionAlgorithms.a(macAlgorithm);
		}
	    }

	    if (iterationCount == 0) {
		iterationCount = epf.getHashCount();
		// A zero hash count in the read profile also falls back to 10000.
		if (iterationCount == 0) {
		    iterationCount = 10000;
		}
	    }
	}


	// Checked after the defaults are filled in, so a writer that has already written still fails
	// here.
	if (!isComplete()) {
	    throw new UserFatalException("The specified credential-writer " +
		"cannot do a write operation (some credential-writers can " +
		"only write once)");
	}
	// Stored only when every check passes, so a rejected apply leaves any earlier session in
	// place.
	this.session = credential;
    }

    /**
     * Indicates whether this writer can still write.
     */
    final boolean isComplete() {
	return writable;
    }

    /**
     * Supply any necessary authentication data (passwords, etc.) required by
     * this credential handler. This writer needs none.
     */
    final void authenticate(SecureStringBuffer password, SecureStringBuffer token)
    {
    }


    /**
     * Construct a <code>StreamProfileSink</code> object using the specified
     * output stream.
     *
     * @param outputStream An <code>OutputStream</code> to which the credential
     *  is written.
     * @param macAlgorithm Specifies which algorithm to use to protect mac's and tokens.
     * @param protection The protection scheme to use to protect keys and history
     * @param iterationCount PKCS #5 iteration count used during the credential generation
     *
     */
    StreamProfileSink(OutputStream outputStream, String macAlgorithm, int protection,
                      int iterationCount)  {

        // A null macAlgorithm or zero iterationCount lets apply choose the values later.
        this.outputStream = outputStream;
	this.macAlgorithm = macAlgorithm;
	this.protection = protection;
        this.iterationCount = iterationCount;
        this.writable = true;

    }

    StreamProfileSink()  {
        // Leaves outputStream null, and process writes to that field, so it must be set before
        // process runs.
        this.writable = true;
    }

}
