/*
 * Deletes a token private key together with its stored entry and its certificate, turning any
 * failure into a KeyException. delete opens its own session on the key's slot and reads the key
 * ID, which it uses as the label for the entry and the certificate. It unlocks a TokenEntryReader
 * with the auxiliary protection secret, removes the entry, destroys the certificate and then the
 * key, and always closes the session.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.utils.Util;

import java.security.KeyException;

/**
 * Provides a means to delete keys from PKCS#11 tokens
 */
public abstract class TokenPrivateKey
extends TokenKey
implements EntrustPrivateKey
{
	private static final long serialVersionUID = 0;

	public TokenPrivateKey(PKCS11LibraryConnection pkcs11Library, long slotID, long keyHandle, long sessionHandle)
	{
		super(pkcs11Library, slotID, keyHandle, sessionHandle);
	}


	@Override
	public final String getType()
	{
		return("TokenPrivateKey");
	}
	
	public final void delete()
	throws KeyException
	{
		try {
			JNIPKCS11 jniPKCS11 = getPKCS11LibraryConnection().getJNIPKCS11();
			long sessionHandle = jniPKCS11.openSession(getSlotID(), true);
			
			try {
				long keyHandle = getObjectHandle();
				// The same label locates both the entry to remove and the certificate to destroy.
				String certAndCaLabel = jniPKCS11.getKeyID(sessionHandle, keyHandle);
				TokenEntryReader entryReader = new TokenEntryReader();				
				
				entryReader.initialize(getPKCS11LibraryConnection(), jniPKCS11, getSlotID(), sessionHandle, 0L);
				byte[] aux_prot_key = entryReader.readAuxProtSecret(true, "AuxProtSecret", false);
				
				try{
					// The secret is applied before removeEntry, so the reader is unlocked before
					// any entry is changed.
					entryReader.applyAuxProtSecret(aux_prot_key);
					
					if (InternalTokenWriter.getEnableKCN()) {
						entryReader.setLabel("Entrust KCN-" + certAndCaLabel, false);
					}
					
				} catch (Exception e) {
					throw e;
				}
				
				entryReader.removeEntry(certAndCaLabel);

				// The true lookup is tried first; the false lookup runs only when the first
				// returns 0, so at most one certificate is destroyed.
				long certHandle = jniPKCS11.getCertificateHandle(sessionHandle, true
					, null, Util.toASCIIBytes(certAndCaLabel));
				if(certHandle != 0) //- Delete the matching certificate too.
				{
					try{
						jniPKCS11.destroyObject(sessionHandle, certHandle);
					} catch (Exception e) {
						throw e;
					}
				}
				else    //- Try again with the other certificate kind
				{
					certHandle = jniPKCS11.getCertificateHandle(sessionHandle, false
						, null, Util.toASCIIBytes(certAndCaLabel));
					try{
						if(certHandle != 0) //- Delete the matching certificate too.
						{
							jniPKCS11.destroyObject(sessionHandle, certHandle);
						}
					} catch (Exception e) {
						throw e;
					}
				}
				// The key goes last, so if an earlier step throws, the key stays on the token.
				jniPKCS11.destroyObject(sessionHandle, keyHandle);
			} finally {
				jniPKCS11.closeSession(sessionHandle);
			}		
		} catch(Exception e) {
			throw new KeyException("Failed while attempting to delete a key from a PKCS11 device", e);
		}
	}	
}
