package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;

/**
 * This class implements a CredentialReader for Crypto API (Microsoft Store) Digital Identities.
 * 
 */
public final class CapiCredentialReader extends CredentialReader
{
    /**
     * Constructs a CapiCredentialReader instance which can be used to read all the data
     * from the specified CAPIIdentity. The typical use case would be to obtain the
     * CAPIIdentities using the CAPIIdentities class and then to read the
     * Digital Identity data from those CAPIIdentities.
     * 
     * For example:
     * <pre>
     * {@code 
     * CapiIdentity[] capiIds = CapiIdentities.getIdentities();
     * CredentialReader[] credReaders = null;
     * 
     * if (capiIds != null && capiIds.length > 0){
     *    
     *     credReaders = new CredentialReader[capiIds.length];
     *     
     *     for (int i=0; i < capiIds.length; i++){
     *         credReaders[i] = new CapiCredentialReader(capiIds[i]);
     *     }
     * }
     * }
     * </pre>
     * 
     * @param identityToRead - A CAPIIdentity containing the data to read 
     */
    public CapiCredentialReader(CapiIdentity identityToRead)
    {
        // Both constructors only choose the source for CapiReaderImpl. All reading is delegated to
        // impl.
        this.verifier = new CapiCredentialReader2(identityToRead);
    }
    
    /**
     * Constructs a CapiCredentialReader instance which can be used to read all the data
     * from the specified certContexts with a private key.
     * 
     *  An example use case would be to read Digital Identity data from a certContext which are not present
     *  in the MY store. A Certificate context can be obtained by using the CertStore utility class.
     * 
     * @param certContexts - A CertContext array containing the data to read. The CertContexts are expected to have a private key associated with it.
     */
    public CapiCredentialReader(CertContext[] certContexts)
    {
        // Each context is expected to have a private key. This constructor does not check that; it
        // only passes the array on.
        this.verifier = new CapiCredentialReader2(certContexts);
    }

    @Override
    public String getType()
    {
        // This is the fixed type string for this reader class, and it differs from the writer's.
        return "CapiCredentialReader";
    }
}
