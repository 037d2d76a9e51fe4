package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * This class implements a CredentialWriter for Crypto API (Microsoft Store) Digital Identities.
 * 
 */
public class CapiCredentialWriter extends CredentialWriter
{
    /**
     * This is a shared trace log. CertIdentityCertFilter and InternalCapiCmpCredentialReader also
     * log through it.
     */
    static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.credentials.CapiCredentials", "CapiCredentials");
    
    public CapiCredentialWriter()
    {
        // The no-arg writer writes extra certificates to the My store and passes no CSP
        // configuration. It matches new CapiCredentialWriter(true).
        this.writer = new CapiWriterImpl(true,null,true);
    }
    
    /**
     * Create a CAPI Credential writer and set if it should write extra certificates to the
     * "My" certificate store.
     * @param writeExtraCertificatesToMyStore
     */
    public CapiCredentialWriter(boolean writeExtraCertificatesToMyStore)
    {
        // This delegates with no CSP configuration, so passing true here behaves like the no-arg
        // constructor.
        this(writeExtraCertificatesToMyStore, null);
    }
    
    /**
     * Create a CAPI Credential writer and set if it should write extra certificates to the
     * "My" certificate store. Also, passes in the private key CSP's configuration.
     * @param writeExtraCertificatesToMyStore
     * @param encryptionCSPConfiguration
     */
    public CapiCredentialWriter(boolean writeExtraCertificatesToMyStore,CapiCSPConfig encryptionCSPConfiguration)
    {
        // Every constructor assigns a CapiWriterImpl to impl, which is what the casts in the
        // accessors below rely on.
        this.writer = new CapiWriterImpl(writeExtraCertificatesToMyStore,encryptionCSPConfiguration,true);
    }
    
    @Override
    public String getType()
    {
        return "CapiCredentialWriter";
    }
     
    /**
     * Allows the identity which is specified by the specified CapiIdentity to be deleted from CAPI.
     * 
     * @param identityToDelete - CapiIdentity to be deleted
     * @throws CapiException
     */
    public static void eraseIdentity(CapiIdentity identityToDelete) throws CapiException
    {
        // This is static because deletion needs no writer settings. It goes straight to
        // CapiWriterImpl.
        CapiWriterImpl.eraseIdentity(identityToDelete);
    }

    /**
     * 
     *  Indicates whether or not the writer writes extra certificates in the CAPI identity
     *  to the CA certificate store.
     * 
     * @return True if certificates will be written to the CA store else false. 
     */
    public boolean getWriteCACertificates()
    {
        // This cast cannot fail, because every constructor of this class stores a CapiWriterImpl
        // in impl.
        return ((CapiWriterImpl) writer).getWriteCACertificates();
    }
    
    /**
     * return whether certs are written to cert store
     * @return true/false
     */
    public boolean isWriteToCertStoreEnabled()
    {
        return ((CapiWriterImpl) writer).isWriteToCertStoreEnabled();
    }
    
    /**
     * enable/disable writing certificates to the certificate store
     * @param b true/false
     */
    public void setWriteToCertStoreEnabled(boolean b)
    {
        ((CapiWriterImpl) writer).setWriteToCertStoreEnabled(b);
    }
    
    /**
     * Whether to force secure key imports for the exchange and signing keys.
     * 
     * @param isForceSecureKeyImport True to force secure key store imports
     */
    public void setForceSecureKeyImport(boolean isForceSecureKeyImport)
    {
        ((CapiWriterImpl) writer).setForceSecureKeyImport(isForceSecureKeyImport);
    }

    /**
     * Whether secure key imports are forced.
     * @return
     */
    public boolean getForceSecureKeyImport()
    {
        return ((CapiWriterImpl)writer).getForceSecureKeyImport();
    }
    
    /**
     * Enables or disables silent deletion.
     * @param silent
     */
    public void setSilentDeleteEnabled(boolean silent)
    {
        ((CapiWriterImpl)writer).setSilentDeleteEnabled(silent);
    }
    
    /**
     * return isSilentEnabled
     * @return
     */
    public boolean isSilentDeleteEnabled()
    {
        return ((CapiWriterImpl)writer).isSilentDeleteEnabled();
    }
    
    /**
     * Whether to delete keys and certificates that are not assigned to the new imported identity.
     * 
     * @param deleteUnusedAssets True to delete them and false to keep them in CAPI.
     */
    public void setDeleteUnusedKeysAndCerts(boolean deleteUnusedAssets)
    {
        ((CapiWriterImpl)writer).setDeleteUnusedKeysAndCerts(deleteUnusedAssets);
    }
    
    /**
     * Whether keys and certificates that are not assigned to the new imported identity will get deleted or not.
     * @return
     */
    public boolean isDeleteUnusedKeysAndCertsEnabled()
    {
        return ((CapiWriterImpl)writer).isDeleteUnusedKeysAndCertsEnabled();
    }
}
