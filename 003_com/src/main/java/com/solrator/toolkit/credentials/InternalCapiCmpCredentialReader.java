/*
 * Creates a credential whose keys live in a CryptoAPI provider. After preparing the user, it
 * requires the user's profile writer to be a CAPI writer, generates a key pair under that writer's
 * label, builds the credential state, writes the credentials and then completes creation. Any
 * failure from key generation onward removes the generated keys through the same provider
 * configuration. Every failure then runs cleanUp and is rethrown wrapped in a UserFatalException.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;

public class InternalCapiCmpCredentialReader extends InternalCmpCredentialReader {

	public InternalCapiCmpCredentialReader(final SecureStringBuffer preNSSPassword, final AuthorizationCode upkAuthzCode, final KeyGenerationMode keyGenerationMode) {
        super(preNSSPassword, upkAuthzCode, keyGenerationMode);
    }

	/**
	 * No preparation is done by this reader; all work happens in createCredential.
	 */
	@Override
	void prepareCredentials(final User user, final SecureStringBuffer nssPwd) {
		
	}

	@Override
	CredentialReaderType getCredentialType() {
		// Maps the key generation mode to the reported reader type, so EXISTING_CERT reports the
		// combined creator-or-recoverer type; any mode not listed throws EntrustLogicError.
		switch(keyGenerationMode) {
			case ROLE_ID: return CredentialReaderType.CAPI_CREDENTIAL_CREATOR;
			case EXISTING_ROLE: return CredentialReaderType.CAPI_CREDENTIAL_RECOVERER;
			case EXISTING_CERT: return CredentialReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER;
			default: throw new EntrustLogicError();
		}
	}

	@Override
	void createCredential(final User user, final SecureStringBuffer nssPwd) throws UserFatalException {
		try {
			prepareUser(user);
			
	        final ProfileWriter credentialWriter = user.getCredentialWriter().getProfileWriter();
	        switch(credentialWriter.getWriterType()) {
	            case CAPI_WRITER:
	            {
	                // The cast requires a CAPI_WRITER writer to also be a CryptProviderFactory;
	                // otherwise the ClassCastException reaches the outer catch and is wrapped like
	                // any other failure.
	                final CapiCSPConfig capiConfig = ((CryptProviderFactory)credentialWriter).getCSPConfig();
	                
	                prepareUserForWriter(user);
	                credentialWriter.setCredential(this);
	                final String credentialLabel = credentialWriter.getLabel(true);
	                
	                try {
		                final CapiKeyPairGenerator kpGen = new CapiKeyPairGenerator(credentialLabel, null, capiConfig, null, nssPwd);
	                	generateKeys(nssPwd, kpGen, null);
	                	
	                	try {
	                		// Create the credential state.
	                		try {
								credentialState = new CredentialState(credentialStateType, null);
	                		} catch (KeyException e) {
	                			throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
	                		}
							
	                		credentialState.getProfile().setLabel(credentialLabel);
	                		
	                 		credentialWriter.write(null, getCredentials(), true);
	                 		// Clearing after a successful write leaves the list empty, so a later
	                 		// failure in completeCreation hands removeKeys none of the keys just
	                 		// written.
	                 		generatedKeys.clear();
	                	} catch (Exception e) {
	                		// The write failure is handled here first, then rethrown so the
	                		// enclosing handler also removes the generated keys.
	                		handleWriteFailure(e);
	                		throw e;
	                	}
	
	                	completeCreation();
	                	
	                } catch (Exception e) {
	                	// Keys are removed using the same CSP configuration they were generated in.
	                	DigitalIdentity.removeKeys(generatedKeys, capiConfig);
                        throw e;
                    }
	            }
	            break;
	            
	            default:
                    throw new UserFatalException("Unsupported credential writer; found: '" + credentialWriter.getWriterType() + ", supported: ['" 
                    		+ CredentialType.CAPI_WRITER + "']");
	        }
		    
		} catch(final Exception e) {
			// clean up
			cleanUp();
			// The unsupported-writer error is also caught here, so callers always see this single
			// wrapped message with the specific cause attached.
			throw new UserFatalException("An error occurred while creating/recovering an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI) using Entrust format", e);
		}

	}

}
