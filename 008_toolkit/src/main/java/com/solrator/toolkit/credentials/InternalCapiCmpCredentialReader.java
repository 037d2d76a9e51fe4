package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.KeyException;

/**
 * A credential reader which creates or recovers an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI).
 * 
 */
public class InternalCapiCmpCredentialReader extends AbstractCredentialReader
{
    /*
     * Builds an InternalCapiCmpCredentialReader instance for the given reader operation.
     */
    public InternalCapiCmpCredentialReader(SecureStringBuffer p12FileLocation,AuthorizationCode lookupKey, ReaderOperation readerOperation)
    {
        // The reader operation chosen here decides the credential type in determineCredentialType.
        super(p12FileLocation, lookupKey, readerOperation);
    }

    /**
     * Nothing happens here. Key generation and writing are handled entirely in writeCredentials.
     */
    void processUser(User user,SecureStringBuffer pwd) 
    {
    	// Do nothing.
    }
    
    @Override
    CredentialType determineCredentialType() {
    	CredentialType credType = null; 


        // based on the readerOperation set the type with appropriate CredentialType enumeration value
        switch (readerOperation)
        {
        // Each of the three reader operations maps to exactly one CAPI credential type.
        case CREATE :
        	credType = CredentialType.CAPI_CREDENTIAL_CREATOR;
        	break;
        case RECOVER:
            credType = CredentialType.CAPI_CREDENTIAL_RECOVERER;
            break;
        case AUTO_DETECT:
            credType = CredentialType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER;
            break;
        default:
            // Any other operation is treated as a programming error, not as bad user input.
            throw new EntrustLogicError();
        }
        
        return credType;
    }
    
    void writeCredentials(User user, SecureStringBuffer pwd) throws UserFatalException
    {
        try
        {
            // The user is loaded before its credential writer handle is read.
            loadUser(user);
            // get the handle containing the reference information for the writer
            CredentialWriterHandle handle = user.getCredentialWriter().getImpl();
            
            String keyContainerName = null;
            KeyGenerationUtil kpGen  = null;
            
            // Only a CAPI writer is handled. Any other writer type goes to the default branch.
            switch (handle.getWriterType()) 
	        {
	            case CAPI_WRITER:
	                
	                // obtain the config for CAPI CSP 
	                CapiCSPConfig cspConfig = ((CapiWriterImpl)handle).getCSPConfig(); 
	                
	                prepareUser(user);
	
	                // notify the writer that you are creating the identity
	                handle.setReader(this);
	                // get the last keyContainerName
	                keyContainerName = handle.getKeyContainerName(true);
	            
                    // keyContainerName becomes the identity part of each generated container name.
                    // No prefix and no key store are passed.
                    try
                    {
                        //create these key pair on MSCAPI
                        CapiKeyPairGenerator capiKeyPairGen = new CapiKeyPairGenerator(keyContainerName, null,cspConfig, null, pwd);
                        kpGen = capiKeyPairGen;

                        // generate the key pairs
                        generateKeys(pwd, kpGen, null);
                        
                        try
                        {
                            // protect the private keys in memory
                            try
                            {
                                // The private keys are wrapped before the container name is
                                // applied to their key container.
                                protectedKeyStore = new ProtectedKeyStore(privateKeys, null);
                            }
                            catch (KeyException ex)
                            {
                                throw new UserFatalException("Unable to protect the user's private-keys in memory",ex);
                            }
                            
                            // apply the key container name to the protected keys
                            protectedKeyStore.getKeyContainer().setContainerName(keyContainerName);
                            
                            // now ask the writer to write the identity
                            handle.write(null, getIdentityData(), true);
                            // The keys are cleared only after a successful write, so the handler
                            // below can still release them on failure.
                            generatedKeys.clear();
                        }
                        catch (Exception ex)
                        {
                            // The error is reported here and then rethrown, so the generated keys
                            // are released by the catch below.
                            reportError(ex);
                            throw ex;
                        }
                        
                        // completeWrite runs only when the write returned without an exception.
                        completeWrite();
                        break;
                    }
                    catch (Exception ex)
                    {
                        // release the generated keys before giving up
                        DigitalIdentity.releaseKeys(generatedKeys, CapiCredentialWriter.traceLog);
                        // Rethrowing lets the outer catch run cleanup and wrap the error.
                        throw ex;
                    }
	                
                default:
                    // An unsupported writer also passes through the outer catch and is wrapped
                    // like any other failure.
                    throw new UserFatalException("Unsupported credential writer; found: '" + handle.getWriterType()
                            +", supported: ['"+WriterType.CAPI_WRITER+"']");
	        }
        }
        catch (Exception e)
        {
            // Every failure, including an unsupported writer, runs cleanup. Each one then surfaces
            // as a single UserFatalException with the cause attached.
            cleanup();
            throw new UserFatalException(
                    "An error occurred while creating/recovering an Entrust Digital Identity in Microsoft CryptoAPI (MSCAPI) using Entrust format", e);
        }
    }

   
}
