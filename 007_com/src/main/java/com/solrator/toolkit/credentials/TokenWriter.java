/*
 * Writes a credential's digital identity onto a PKCS#11 token through JNIPKCS11, and writes an APF
 * file as well when an auxiliary profile is in use. apply must run first to set the credential,
 * and it accepts only delegate states 4, 5 and 6. process calls writeIdentity, which copies token
 * settings from the credential cast to WriterSettings, opens or reuses the session and fills in
 * protection data. writeIdentity then calls writeFreshIdentities for an open-state credential on a
 * token with no "Password Token" object, and writeIdentities otherwise. Keys that writeIdentities
 * relabels "DELETE THIS" are destroyed later by markPending, which also closes the shared session
 * held in the session field.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class TokenWriter extends CredentialHandler
{
	/**
	 * Loaded from WriterSettings. Values above 3 add key attributes on the token and add key
	 * attributes and certificates to the APF file.
	 */
	int profileVersion;
	private boolean includeIntermediates;
	private boolean keyHistoryEnabled;
	boolean auxProfileEnabled;
	boolean publicCACerts;
	boolean publicUserCerts;
	/**
	 * Key entries for the APF file; writeIdentities appends a copy of each Entrust key it imports
	 * to the token, and writeApfFile writes the list out.
	 */
	List apfKeyInfo;	
	CredentialSession credential;
	/**
	 * SECRET_LENGTH random bytes, or the secret read from a loaded credential. It is stored as the
	 * "AuxProtSecret" token object and in the APF file, and reset wipes it.
	 */
	byte[] auxSecret;
	/**
	 * Serialised by mapToString into the "Protected" token object; writeIdentity and
	 * writeIdentities both put a "pwHistory" entry into it.
	 */
	Map protectedData;
	Map passwordToken;
	int protectionAlgorithm;
	String macAlgorithm;
	private SecureRandom secureRandom;
	int hashCount;
	private String entrustUser;
	byte[] entrustSalt;
	private String entrustPath;
	/**
	 * 1 when an auxiliary profile is present or enabled; process writes the APF file only when it
	 * is 1.
	 */
	int hasAuxProfile;
	long sessionHandle;
	long slotId;
	/**
	 * Open PKCS#11 session, or 0 when there is none. openTokenSession opens a session only when
	 * this is 0, and the error path of writeIdentity and markPending close it and set it back to
	 * 0.
	 */
	long session;
	JNIPKCS11 jnip11;
	PKCS11LibraryConnection p11LibConn;

	static final int SALT_LENGTH = 8;
	static final int SECRET_LENGTH = 16;

	/**
	 * Builds an APFFile from the current MAC algorithm, protection id, hash count and aux secret,
	 * adds the "Password Token" settings and key info, and writes it as entrustUser + ".apf" under
	 * entrustPath. Any exception becomes a UserFatalException, and the APFFile is wiped
	 * afterwards.
	 */
	private void writeApfFile() throws UserFatalException
	{
		APFFile file = null;
		try {
			file = new APFFile();
			file.init(macAlgorithm, protectionAlgorithm, hashCount);
			file.setAuxSecret(auxSecret);
			file.putInt("Password Token", "Protection", protectionAlgorithm);
			DigitalIdentity di = credential.getStore();
			file.putInt("Password Token", "Profile Version", profileVersion);
			file.putString("Password Token", "MAC Algorithm", macAlgorithm);
			file.putInt("Password Token", "HashCount", hashCount);
			APFWriter.writeKeyInfo(file, apfKeyInfo);
			// Profile versions 4 and up also carry per-key attributes and the identity's
			// certificate list.
			if (profileVersion > 3)
			{
				APFWriter.writeKeyAttributes(file, apfKeyInfo);
				APFWriter.writeCertificates(file, di.getCertificates());
			}

			// Write the APF file
			FileOutputStream outputStream = null;
			try 
			{
				outputStream = new FileOutputStream(new File(entrustPath, (entrustUser + ".apf")));
				file.writeStream(outputStream);
			}
			finally 
			{
				// Close failures, including a stream that never opened, are swallowed so that they
				// cannot replace the result of the write.
				try 
				{
					outputStream.close();
				} 
				catch (Exception e) {}
			}
		}
		catch (Exception ex)
		{
			throw new UserFatalException("An error occured while writing to an Entrust Digital Identity in APF format", ex);
		}
		finally 
		{
			file.wipe();
			file = null;
		}
	}

	/**
	 * Serialises the map as one "key=value" line per entry, each ending in '\n', in the map's
	 * iteration order; for example {Protection=3} becomes "Protection=3\n".
	 */
	private String mapToString(Map map)
	{
		StringBuffer sb = new StringBuffer();
		Iterator entries = map.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			sb.append(entry.getKey());
			sb.append('=');
			sb.append(entry.getValue());
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Updates a token that already holds a profile. It rewrites the identity and settings objects
	 * and the CA certificates, then walks the active entries backwards, writing keys and
	 * certificates that are not yet on the token. It then walks the whole history backwards to
	 * retire archived keys. Entrust keys are imported to the token and replace the key in their
	 * entry.
	 */
	private void writeIdentities(TokenProfileReader reader) throws UserFatalException
	{
		if (entrustUser != null)
		{
			reader.writeString(entrustUser, false, "Entrust User");
		}
		if (entrustPath != null)
		{
			try 
			{
				// Canonicalised before it is stored, so the token holds a resolved path; a failure
				// aborts the whole write.
				entrustPath = (new File(entrustPath)).getCanonicalPath();
			} 
			catch(Exception ex)
			{
				throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", ex);                    
			}
			reader.writeString(entrustPath, false, "Entrust Path");
		}
		// write the protected area
		// work out pwHistory from the current secret
		byte[] bytes = credential.getStore().getSecret().getBytes();
		// pwHistory is the Base64 of the store's current secret, wrapped as a PEM string.
		PEMString pwHistory = new PEMString(Util.toASCIIString(Util.Base64Encode(bytes)));
		protectedData.put("pwHistory", pwHistory.getPemString());
		reader.writeString(mapToString(protectedData), true, "Protected");
		DigitalIdentity identity = credential.getStore();
		reader.writeString(mapToString(identity.getState().getOptions()), true, "Options");
		reader.writeString(mapToString(passwordToken), true, "Password Token");
		// The aux secret object is created only when the token has none, so an existing
		// "AuxProtSecret" is never overwritten here.
		if ((hasAuxProfile == 1) || (auxSecret != null))
		{
			if (jnip11.getByteArrayHandle(session, true, "AuxProtSecret") == 0)
			{
				jnip11.setByteArrayObject(session, true, "AuxProtSecret", auxSecret);
			}
		}
		reader.writeString(Integer.toString(hasAuxProfile), true, "HasAuxProf");
		// !publicCACerts passes true, the same flag given to the "Protected" and "Options"
		// objects, unless CA certificates are configured as public.
		reader.replaceCertificate(identity.getEncryptionCertificate(), !publicCACerts, "CA Certificates", null, true);
		X509Certificate verification = identity.getVerificationCertificate();
		if (verification != null) 
		{
			reader.replaceCertificate(verification, !publicCACerts, "ROOT CA", null, true);
		}                        
		List intermediates = identity.getCertificates();
		// Intermediates are handled only when includeIntermediates is set. Each one is written
		// only if no certificate with its id is found, so repeated runs do not duplicate them.
		if (includeIntermediates && intermediates != null)
		{
			for (Iterator j = intermediates.iterator(); j.hasNext();)
			{
				X509Certificate intermediate = (X509Certificate)j.next();
				String id = CertKeyEntry.getId(intermediate);
				if (reader.findCertificate(!publicCACerts, "Intermediate CA Certificates", id, false, false) == null)
					reader.writeCertificate(intermediate, !publicCACerts, "Intermediate CA Certificates", id, false);
			}
		}
		List currentEntries = identity.getActiveEntries();
		EntrustPrivateKey entkey = null;
		boolean protectTransfer = credential.getUser().getClientSettings().getProtectKeyTransfer();
		// Walks the active entries from the last one back to the first.
		for (ListIterator it = currentEntries.listIterator(currentEntries.size()); it.hasPrevious();)
		{
			CertKeyEntry entry = (CertKeyEntry)it.previous();
			KeyAttributes2 attr = entry.getAttributes();
			String pid = entry.getPid();
			String role = attr.getRole();
			// test to see if the key's certificate is already on the token
			long handle = 0;
			try 
			{
				// The cast chooses the path. A TokenPrivateKey is already on the token, while a
				// ClassCastException sends an EntrustPrivateKey to the import branch. In that
				// branch handle stays 0, so its certificate is always written below.
				TokenPrivateKey tkey = (TokenPrivateKey)entry.getKey();            
				// A handle of 0 means the token holds no certificate with this pid.
				handle = jnip11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(pid));
				// write the key if it doesn't have a certificate
				if( handle == 0 ) 
					reader.writeKey(tkey, getKeysLabel(role), pid);
			}
			catch(ClassCastException ex2) 
			{
				try 
				{
					entkey = (EntrustPrivateKey)entry.getKey();
					// A copy of the entry goes into apfKeyInfo. The loop then starts just before
					// that copy, walks backwards and marks the nearest earlier entry with the same
					// role as replaced; a null role marks nothing.
					apfKeyInfo.add(new CertKeyEntry(entry));
					for (ListIterator k = apfKeyInfo.listIterator(apfKeyInfo.size()-1); k.hasPrevious();)
					{
						KeyAttributes2 kattr = ((CertKeyEntry)k.previous()).getAttributes(); 
						if ((role != null) && role.equals(kattr.getRole()))
						{
							kattr.setReplaced( Boolean.TRUE );
							break;
						}
					}
					TokenPrivateKey newkey = reader.importKey(entkey, getKeysLabel(role), pid, attr.getFlags(), protectTransfer, true);
					// The entry now points at the token key, so later passes treat it as a
					// TokenPrivateKey.
					entry.setKey(newkey);
				}
				catch(ClassCastException cce)
				{
					throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or EntrustPrivateKeys: " + cce.toString());                    
				}                                                  						
			} 

			//	if a certificate does not exist on the token write one
			if( handle == 0 )
			{
				String certsType = getCertificatesLabel(role);
				// Verification and Encryption certificates are written as pairs. Other roles go
				// under the generic "Certificates" label from getCertificatesLabel.
				boolean isPair = ("Verification".equals(role) || "Encryption".equals(role));
				if (isPair) reader.updateCertificate(!publicUserCerts, certsType, null, true);
				reader.writeCertificate(entry.getCertificate(), !publicUserCerts, getCertificatesLabel(role), pid, isPair);
				// store away pid in certificate history object
				if ("Encryption".equals(role))
				{
					// Any existing "Certificate History" object is destroyed first, so the new
					// object holding this encryption pid replaces it.
					long histHandle = jnip11.getStringHandle(session, true, "Certificate History");
					if (histHandle != 0) 
					{
						jnip11.destroyObject( session, histHandle );
					}
					jnip11.setStringObject(session, true, "Certificate History", pid);
				}
				if (profileVersion > 3) reader.writeKeyAttributes(attr, pid);
			}
		}
		// Second pass over all entries, last to first, acting only on archived ones.
		List historyEntries = identity.getEntries();
		for (ListIterator it = historyEntries.listIterator(historyEntries.size()); it.hasPrevious();)
		{
			CertKeyEntry entry = (CertKeyEntry)it.previous();
			KeyAttributes2 attr = entry.getAttributes();
			if (!attr.isArchived()) continue;
			// i) a key is a candidate for deletion unless it is an encryption key
			//    or has flags outside the mask 3
			int ok = 1;
			if ("Encryption".equals(attr.getRole()))
				ok = 0;
			else 
			{
				Integer flagInteger = attr.getFlags();
				if (flagInteger != null)
				{
					int flagValue = flagInteger.intValue();
					int testVal = 3;
					// Flags from 0 to 3 leave ok at 1. For example, flags 5 gives 5|3 = 7, which
					// is not 3, so ok becomes 0. A null flag leaves ok at 1.
					ok = (flagValue | testVal) == testVal ? 1 : 0;
				}
			}

			String pid = entry.getPid();
			// ii) private keys already on the token are relabelled for deletion
			try 
			{
				// Only keys already on the token can be relabelled. For other key types the
				// ClassCastException is swallowed and the entry goes straight to the certificate
				// check.
				TokenPrivateKey key = (TokenPrivateKey)entry.getKey();
				if (ok != 0)
				{
					// Keys are only relabelled here; markPending later destroys every private key
					// with this label.
					jnip11.setNewLabel(session, key.getObjectHandle(), "DELETE THIS");
					if (profileVersion > 3) 
					{
						reader.removeKeyAttributes(pid);
					}
					// Removing through the iterator drops the entry from the identity's list
					// without breaking the backward walk.
					it.remove();
				}
			}
			catch (ClassCastException e) {}

			// iii) test to see if the certificate is already on the token...
			long handle = jnip11.getCertificateHandle(session, !publicUserCerts, null, Util.toASCIIBytes(pid));                

			if (handle != 0)
				{
				String role = attr.getRole();
				String certsType = getCertificatesLabel(role);
				boolean isPair = ("Verification".equals(role) || "Encryption".equals(role));
				reader.updateCertificate(!publicUserCerts, certsType, pid, isPair);
            }
            // On newer profiles, attributes are refreshed only for keys that are kept (ok == 0).
            if (profileVersion > 3 && ok == 0) 
            {
                reader.updateKeyAttributes(attr, pid);
            }
        }
    }

    /**
     * Populates a token that has no "Password Token" object. It creates the user, salt, path and
     * settings objects directly and writes the CA certificates without lookups. It then writes
     * every entry from last to first: non-archived entries get key, certificate and attributes,
     * and archived entries are imported only when keyHistoryEnabled is set.
     */
    void writeFreshIdentities(TokenProfileReader reader) throws UserFatalException 
    {
        jnip11.setStringObject(session, false, "Entrust User", entrustUser);
        // entrustSalt is generated in writeIdentity only for fresh tokens, which is the only case
        // that calls this method.
        jnip11.setByteArrayObject(session, false, "Entrust Salt", Util.Base64Encode(entrustSalt));

		try 
		{
			// A null path also ends up here as a UserFatalException, because new File(null)
			// throws.
			entrustPath = (new File(entrustPath)).getCanonicalPath();
		}
		catch(Exception ex)
		{
			throw new UserFatalException("Unable to convert the 'Entrust Path' into canonical format", ex);                    
		}

        jnip11.setStringObject(session, false, "Entrust Path", entrustPath);
        String protectedArea = mapToString(protectedData);
        jnip11.setStringObject(session, true, "Protected", protectedArea);
        DigitalIdentity identity = credential.getStore();
        String options = mapToString(identity.getState().getOptions());
        jnip11.setStringObject(session, true, "Options", options);
        String passwd = mapToString(this.passwordToken);
        jnip11.setStringObject(session, true, "Password Token", passwd);
        jnip11.setByteArrayObject(session, true, "AuxProtSecret", auxSecret);
        jnip11.setStringObject(session, true, "HasAuxProf", Integer.toString(hasAuxProfile));
        reader.writeCertificate(identity.getEncryptionCertificate(), !publicCACerts, "CA Certificates", null, true);
        X509Certificate verification = identity.getVerificationCertificate();
        if (verification != null) 
		{
            reader.writeCertificate(verification, !publicCACerts, "ROOT CA", null, true);
        }                
        List intermediates = identity.getCertificates();
        if (includeIntermediates && intermediates != null) 
		{
            for (Iterator j = intermediates.iterator(); j.hasNext(); ) 
			{
                X509Certificate intermediate = (X509Certificate)j.next();
                String id = CertKeyEntry.getId(intermediate);
                reader.writeCertificate(intermediate, !publicCACerts, "Intermediate CA Certificates", id, false);
            }
        }
        List list = identity.getEntries();
        EntrustPrivateKey entkey = null;
        boolean protecKeyTransf = credential.getUser().getClientSettings().getProtectKeyTransfer();
        for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); ) 
		{
            CertKeyEntry entry = (CertKeyEntry)it.previous();
            KeyAttributes2 attr = entry.getAttributes();
            String pid = entry.getPid();
            String role = attr.getRole();
            // current keys are always written
            if (!attr.isArchived()) 
			{
                try 
				{
                    reader.writeKey((TokenPrivateKey)entry.getKey(), getKeysLabel(role), pid);
                }
                catch(ClassCastException ex2) 
				{
                    try 
					{
                        entkey = (EntrustPrivateKey)entry.getKey();
                        TokenPrivateKey newkey = reader.importKey(entkey, getKeysLabel(role), pid, attr.getFlags(), protecKeyTransf, true);
                        entry.setKey(newkey);
                    }
                    catch(ClassCastException cce)
					{
                        throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's current keys must be either TokenPrivateKeys or EntrustPrivateKeys: " + cce.toString());                    
                    }                                                  
                }                                                  
                String certsType = getCertificatesLabel(role);
                boolean isPair = ("Verification".equals(role) || "Encryption".equals(role));
                reader.writeCertificate(entry.getCertificate(), !publicUserCerts, certsType, pid, isPair);
                // check the role and write the current id to object
                if ("Encryption".equals(role))
                    jnip11.setStringObject(session, true, "Certificate History", pid);
                if (profileVersion > 3) 
                {                                          
                    reader.writeKeyAttributes(attr, pid);
                }
            }
            else if (keyHistoryEnabled) 
			{
                // user wants to write out an archive key
                try 
				{
                    // History keys must be Entrust keys; any other type is reported as a logic
                    // error.
                    entkey = (EntrustPrivateKey)entry.getKey();
                    try 
					{
                        TokenPrivateKey newkey = reader.importKey(entkey, getKeysLabel(role), pid, attr.getFlags(), protecKeyTransf, false);
                        entry.setKey(newkey);
                        try 
						{
                            if (profileVersion > 3) 
                            {                            
                                reader.writeKeyAttributes(attr, pid);
                            }                     
                        }
                        catch(UserFatalException ex) 
						{
                            // writing the attributes failed, remove the key from the token again
                            try 
							{
                                jnip11.destroyObject( session, newkey.getObjectHandle() );
                                // The entry reverts to the Entrust key, so no imported key is left
                                // without attributes; a failed destroy is ignored.
                                entry.setKey(entkey);
                            }
                            catch(UserFatalException ex2) {}
                        }
                    }
                    catch(UserFatalException ex) 
					{
                        // the key is skipped
                    }                                                 
                }
                catch(ClassCastException ex2) 
				{
                    throw new RuntimeException("Logic Error: When writing an Entrust Digital Identity to a token, the user's history keys must be EntrustPrivateKeys: " + ex2.toString());                    
				}                                                  
            }
        }
    }
        
    /**
     * Copies the token settings from the credential, which must implement WriterSettings, opens
     * the session and prepares the protection data. A loaded credential supplies its existing
     * profile data, and an open-state credential gets new data. It then dispatches to the fresh or
     * update writer. On any exception it wipes auxSecret, rolls back a fresh write, closes the
     * session and rethrows as UserFatalException. The reader is disposed in every case.
     */
    void writeIdentity(CertKeyEntry entry) throws UserFatalException
	{
        WriterSettings writerSettings = (WriterSettings)this.credential;
        p11LibConn = writerSettings.getP11LibConn();
        jnip11       = writerSettings.getJNIP11();
        slotId      = writerSettings.getSlotId();
        sessionHandle = writerSettings.getSessionHandle();
        publicUserCerts = writerSettings.isPublicUserCerts();
        publicCACerts = writerSettings.isPublicCACerts();
        apfKeyInfo = writerSettings.getAPFKeyInfo();
        profileVersion = writerSettings.getEntrustProfileVersion();
		boolean openState = credential.isOpenState();
		boolean freshToken = false;
		TokenProfileReader reader = null;
        try 
		{
			reader = openTokenSession(entry);
			// A credential that is not open is a TokenCredentialLoader, which supplies the aux
			// secret and the protected and password-token maps. Constructor values for algorithm,
			// hash count, path and user take precedence over the loader's, and defaults fill in
			// what is still missing.
			if (!openState) 
			{
				TokenCredentialLoader writeCred = (TokenCredentialLoader)credential;
				this.auxSecret = writeCred.getAuxProtSecret();
				this.protectedData = writeCred.getProtectedEntries();
				this.passwordToken = writeCred.getPasswordTokenEntries();
				this.hasAuxProfile = writeCred.getHasAuxProf();
				// An aux secret is generated only when the loader had none, so an existing secret
				// is kept.
				if (this.auxProfileEnabled)
				{
					this.hasAuxProfile = 1;
					if (this.auxSecret == null) 
					{
						if (secureRandom == null) 
						{
							// make sure secure random number generator gets initialized
							secureRandom = Entrust.getDefaultSecureRandomInstance();
						}
						auxSecret = new byte[SECRET_LENGTH];
						secureRandom.nextBytes(auxSecret);
					}
				}
				if (macAlgorithm == null)
				{
					macAlgorithm = writeCred.getMacAlgorithm();
					protectionAlgorithm = writeCred.getProtection();
					if (macAlgorithm == null)
					{
						// Default used when neither the constructor nor the loader supplied an
						// algorithm; the protection id is derived from it.
						macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
						protectionAlgorithm = EntrustProfileProtectionAlgorithms.getProtectionId(macAlgorithm);
					}
				}
				if (hashCount == 0)
				{
					hashCount = writeCred.getHashCount();
					if (hashCount == 0) 
					{
						// 0 means unset. For example, constructor 0 and loader 0 give a hash count
						// of 2.
						hashCount = 2;
					}
				}
				if (entrustPath == null)
				{
					this.setEntrustPath( writeCred.getEntrustPath() );
				}
				if (entrustUser == null)
				{
					entrustUser = writeCred.getEntrustUser();
				}
			} 
			else 
			{
				// Only a token with no "Password Token" object gets a new salt and aux secret and
				// is written by writeFreshIdentities.
				freshToken = (reader.findObject(true, "Password Token", false) == null);
				if (macAlgorithm == null) 
				{
					macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
					protectionAlgorithm = EntrustProfileProtectionAlgorithms.getProtectionId(macAlgorithm);
				}
				if (hashCount == 0) 
				{
					hashCount = 2;
				}
				this.protectedData = new HashMap();
				DigitalIdentity di = credential.getStore();
				String pwHistory = Util.toASCIIString(Util.Base64Encode(di.getSecret().getBytes()));
				this.protectedData.put("pwHistory", pwHistory);
				this.passwordToken = new HashMap();
				// shove the protection algorithm into the map
				this.passwordToken.put("Protection", new Integer(protectionAlgorithm));
				this.passwordToken.put("Profile Version", new Integer(this.profileVersion));
				// For an open credential, hasAuxProfile simply mirrors auxProfileEnabled.
				this.hasAuxProfile = 1;
				if (!auxProfileEnabled) 
				{
					this.hasAuxProfile = 0;
				}
				// if a fresh token then overwrite any existing data with our own random data...
				if (freshToken) 
				{
					if (secureRandom == null) 
					{
						// make sure secure random number generator gets initialized
						secureRandom = Entrust.getDefaultSecureRandomInstance();
					}
					entrustSalt = new byte[SALT_LENGTH];
					secureRandom.nextBytes(entrustSalt);
					auxSecret = new byte[SECRET_LENGTH];
					secureRandom.nextBytes(auxSecret);
				}
			}
			if (publicUserCerts || publicCACerts)
			{
				reader.setAuxSecret(auxSecret);
			}

			if (openState && freshToken)
			{
				writeFreshIdentities(reader);
			}
			else 
			{
				writeIdentities(reader);
			}
        }
		catch(Exception e) 
		{
			// Wiping the aux secret means a failed write leaves no copy in this writer. Closing
			// and zeroing the session makes the next openTokenSession open a new one.
			this.reset();
            if (openState && freshToken) 
			{
                reader.rollback();
            }
            try
			{
                jnip11.closeSession(session);
            } 
			catch (Exception ex2) {}
			session = 0;
			throw new UserFatalException("An error occured while writing to an Entrust Digital Identity on a Cryptoki device", e);
		}
		finally
		{
			if (reader != null) reader.dispose();
			reader = null;
		}
	}

	/**
	 * Stores the absolute form, which is not yet canonical; both token writers canonicalise it
	 * later. Null stays null, and apply rejects that for states 4 and 5.
	 */
	private void setEntrustPath(String entrustPath)
	{
		if (entrustPath != null)
		{
			this.entrustPath = new File(entrustPath).getAbsolutePath();
		} 
		else
		{
			this.entrustPath = entrustPath;
		}
	}

	/**
	 * Creates a reader over the store's entries, the APF key info and the given entry, which is
	 * null when called from getKeyGenerator. It reuses the shared session when one is open.
	 * jnip11, slotId, p11LibConn, sessionHandle and apfKeyInfo must already be loaded from
	 * WriterSettings.
	 */
	private TokenProfileReader openTokenSession(CertKeyEntry entry) throws UserFatalException
	{
		TokenProfileReader reader = new TokenProfileReader();
		List historyEntries = this.credential.getStore().getEntries();
		reader.setEntries(historyEntries, apfKeyInfo, entry);
		if( session == 0 )
		{
			session = jnip11.openSession(slotId, true);
		}
		reader.setSession(p11LibConn, jnip11, slotId, session, sessionHandle);
		return reader;
	}

	final void setIncludeIntermediates(boolean includeIntermediates)
	{
		this.includeIntermediates = includeIntermediates;
	}

	final void setKeyHistoryEnabled(boolean keyHistoryEnabled)
	{
		this.keyHistoryEnabled = keyHistoryEnabled;
	}

	final void setAuxProfileEnabled(boolean auxProfileEnabled)
	{
		this.auxProfileEnabled = auxProfileEnabled;
	}

	/**
	 * Wipes the secret and then nulls it, so repeated calls do nothing.
	 */
	void reset()
	{
		if (this.auxSecret != null)
		{
			SecureUtils.wipe(this.auxSecret);
			this.auxSecret = null;
		}
	}

	int getState()
	{
		return 2;
	}

	/**
	 * Second phase after a write: destroys every private key that writeIdentities labelled "DELETE
	 * THIS" and ignores failures. It then always closes the session, sets it to 0 and calls
	 * consumePending.
	 */
	final void markPending()
	{
		try
		{
			long[] handles = jnip11.getPrivateKeyHandles(session, "DELETE THIS");
			for(int i = 0; i < handles.length; i++)
			{
				long handle = handles[i];
				jnip11.destroyObject(session, handle);
			}
		}
		catch(Exception ex) {}
		finally
		{
			try 
			{
				jnip11.closeSession(session);
			} 
			catch (Exception ex2) {}
			session = 0;
			super.consumePending();
		}
	}

	/**
	 * The APF file is written only after the token write succeeds, and only if writeIdentity left
	 * hasAuxProfile at 1.
	 */
	final void process(CertKeyEntry entry) throws UserFatalException
	{
		writeIdentity(entry);
		if (hasAuxProfile == 1)
			writeApfFile();
	}

    /**
     * Maps a key role to a certificate label; for example "Encryption" gives "User Certificate",
     * and null or unknown roles give "Certificates".
     */
    static String getCertificatesLabel(String keyRole)
	{
        if ("Verification".equals(keyRole))
            return "Signing Certificate";
        if ("Encryption".equals(keyRole))
            return "User Certificate";
        return "Certificates";
    }
    /**
     * Maps a key role to a key label; for example "Verification" gives "Signing Key", and null or
     * unknown roles give "Keys".
     */
    static String getKeysLabel(String keyRole)
	{
        if ("Verification".equals(keyRole))
            return "Signing Key";
        if ("Encryption".equals(keyRole))
            return "Private Keys";
        return "Keys";
    }

	/**
	 * Loads the same session settings as writeIdentity, except the certificate visibility flags
	 * and profile version. It returns a reader opened with no entry, which relies on
	 * TokenProfileReader being a KeyGenerationUtil.
	 */
	KeyGenerationUtil getKeyGenerator() throws UserFatalException
	{
		WriterSettings writerSettings = (WriterSettings)this.credential;
		p11LibConn = writerSettings.getP11LibConn();
		jnip11       = writerSettings.getJNIP11();
		slotId      = writerSettings.getSlotId();
		sessionHandle = writerSettings.getSessionHandle();
		apfKeyInfo = writerSettings.getAPFKeyInfo();
		return openTokenSession(null);
	}

	/**
	 * Unwraps the credential with self() and checks its state. State 6 is accepted as it is,
	 * states 4 and 5 also need entrustUser and entrustPath from the constructor, and any other
	 * state is rejected; for example, state 2 throws the combination error.
	 */
	void apply( CredentialSession credential ) throws UserFatalException
	{
		CredentialSession delegate = credential.self();
		int state = delegate.getState();
		if (state != 6)
		{
			if (state != 4 && state != 5)
			{
				throw new UserFatalException("Invalid credential-reader credential-writer combination; a TokenWriter cannot be used to write a Digital Identity that was read using the credential-reader");
			}
			if(this.entrustUser == null || this.entrustPath == null)
			{
				throw new UserFatalException("The values 'Entrust User' and 'Entrust Path' are required by the TokenWriter when a Digital Identity is being created/recovered");
			}
		}
		this.credential = delegate;
	}

	boolean isComplete()
	{
		return true;
	}

	/**
	 * Changes the token user's PIN in a separate short session rather than the shared one. When
	 * the protected authentication path flag is set, nulls are passed so that the token collects
	 * the PINs itself. A failure message containing CKR_PIN_INCORRECT becomes
	 * UserBadPasswordException, and other failures are wrapped. The session is closed in every
	 * case.
	 */
	void authenticate(SecureStringBuffer currentPassword, SecureStringBuffer newPassword) throws UserBadPasswordException, UserFatalException
	{
		WriterSettings writerSettings = (WriterSettings)this.credential;
		JNIPKCS11 jnip11       = writerSettings.getJNIP11();
		long slotId      = writerSettings.getSlotId();
		long session = 0;
		try 
		{
			session = jnip11.openSession(slotId, true);
			// 256 is the protected authentication path token flag
			if( !jnip11.getTokenInfo( slotId ).isFlagSet(256L) )
			{
				jnip11.setPin(session, currentPassword.toString(), newPassword.toString());
			} 
			else 
			{
				jnip11.setPin(session, null, null);
			}
		}
		catch(UserFatalException ex) 
		{
			if( ex.getMessage().indexOf("CKR_PIN_INCORRECT") != -1 )
			{
				throw new UserBadPasswordException("Incorrect Password!");
			}
			throw new UserFatalException("Unable to change the Normal User's PIN on the token", ex);
		}
		finally 
		{
			try 
			{
				jnip11.closeSession(session);
			} 
			catch (Exception ex2) {}
		}
	}

	/**
	 * Aux profile and key history start enabled and intermediates disabled. A null macAlgorithm or
	 * a hashCount of 0 tells writeIdentity to take the value from the credential or a default.
	 */
	TokenWriter( String entrustPath, String entrustUser, String macAlgorithm, int protection, int hashCount )
	{
		this.setEntrustPath(entrustPath);
		this.entrustUser = entrustUser;
		this.macAlgorithm = macAlgorithm;
		this.protectionAlgorithm = protection;
		this.hashCount = hashCount;
		this.auxProfileEnabled = true;
		this.keyHistoryEnabled = true;
		this.includeIntermediates = false;
	}
}
