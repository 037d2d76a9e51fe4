/*
 * Wraps a native certificate chain handle, tracked in a shared weak-reference set for leak reports
 * until close frees it; addCertToChain loads each certificate's bytes, then clears its handle, so
 * the exposed list holds only detached certificates.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertChainContext extends CapiHandle 
{

    private static Set openChains = new HashSet();

    static void printOpenChains(boolean extendedDebugging) 
    {
        printOpenHandles(extendedDebugging, openChains, "CertChainContext");
    }

    private List certs = new ArrayList();

    CertChainContext(long handle) 
    {
        super(handle);
        register(openChains, this);
    }

    public void close() 
    {
        // A zero handle means already closed, so a second call skips the native free.
        if (0 != getHandle()) 
        {
            JniCapi.freeCertChain(this);
            unregister(openChains, this, true);
        }
    }

    protected void addCertToChain(long certHandle) 
    {
        CertContext ctx = new CertContext(certHandle);
        try 
        {
            ctx.loadCertBytes();
        } 
        catch (CapiException ex) 
        {
            // we expect this to work, but we don't want to error if it doesn't.
            ctx.clearHandle();
            // A certificate whose bytes fail to load is dropped, so the list can be shorter than
            // the native chain.
            return;
        }
        // detach the native handle; only the loaded certificate is kept
        ctx.clearHandle();
        certs.add(ctx);
    }

    public List getCertChain() 
    {
        return Collections.unmodifiableList(certs);
    }
}
