package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to represent a MicroSoft CAPI certificate chain context
 */
public class CertChainContext extends CapiHandle
{
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();
    
    /**
     * Holds certificates that carry only their encoded bytes, filled through addCertToChain.
     */
    private List<CertContext>   certChain = new ArrayList<CertContext>();

    static void reportOpenHandles(boolean dumpOpenHandles)
    {
        dumpOpenHandles(dumpOpenHandles, openHandles, "CertChainContext");
    }


    /**
     * Constructs a new <code>CertChainContext</code> object
     *
     * @param handle the JNI wrapped CAPI certificate chain handle that this object
     *               represents
     */
    CertChainContext(long handle)
    {
        super(handle);
        
        registerHandle(openHandles, this);
    }


    /**
     * Closes the native JNI wrapped CAPI handle this object represents. After
     * calling this method other methods which require the handle will report
     * an error. Once close() is called the object can no longer be used.
     * 
     */
    public void close()
    {
        // Zero means already closed, so a second close does nothing.
        if (0 != this.getHandle())
        {    
            JniCapi.freeCertificateChain(this);
                
            unregisterHandle(openHandles, this, true);
        }
    }
    
    
    /**
     * Adds certificates to the certificate chain 
     *
     * @param certHandle native CAPI JNI wrapped handle for the certificate being added to the chain 
     */
    protected void addCertToChain(long certHandle)
    {
        // Once the bytes are read, the handle is cleared without a native free. The stored
        // CertContext then carries only its encoded certificate and is no longer in the
        // open-handle registry.
        CertContext cert = new CertContext(certHandle);
        
        try
        {
            cert.loadCertBytes();
            cert.clearHandle();
            certChain.add(cert);
        }
        catch (CapiException e)
        {
            cert.clearHandle();
        }
    }
    
    
    /**
     * Returns an unmodifiable list of the X.509 certificate chain that this object represents
     */
    public List<CertContext> getCertChain()
    {
        // A read-only view, so certificates added later still show through it.
        return Collections.unmodifiableList(this.certChain);
    }
}
