/*
 * Checks X.509 certificate chains from TLS peers against a CollectionCS certificate store. Each
 * check converts the JSSE certificates to IAIK certificates, adds all of them to the graph from
 * CertificateGraph.Graph(), and then has the store validate each one. The store is either handed
 * in directly or built by a CertVerifier from a given chain, directory and settings, and it also
 * supplies the accepted issuers.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.utils.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

class CertChainTrustManager implements TrustChecker
{
    private boolean verified;
    private CollectionCS certStore = null;
    private X509Certificate[] certChain = null;
    
    // Registers every certificate of the chain in the graph before validating each one
    private void validateChain(X509Certificate chain[])
        throws CertificationException, CertificateException
    {
        iaik.x509.X509Certificate convertedChain[] = Util.convertCertificateChain(chain);
        for(int i = 0; i < convertedChain.length; i++)
            CertificateGraph.Graph().addCertificate(convertedChain[i]);

        // Validation starts only after the whole chain is in the graph, so no certificate is
        // checked while part of its own chain is still missing from it.
        for(int i = 0; i < convertedChain.length; i++)
            certStore.validate(convertedChain[i]);

    }

    public void checkServerTrusted(X509Certificate chain[], String what)
        throws CertificateException
    {
        try
        {
            validateChain(chain);
        }
        catch(Exception exception)
        {
            // Catching Exception turns any failure, including CertificationException, into the one
            // exception type this method may throw; the cause survives only as text in the
            // message.
            throw new CertificateException((new StringBuffer()).append("Certificate chain from server is not trusted: ").append(exception).toString());
        }
    }

    public void checkClientTrusted(X509Certificate chain[], String what)
        throws CertificateException
    {
        try
        {
            validateChain(chain);
        }
        catch(Exception exception)
        {
            throw new CertificateException((new StringBuffer()).append("Certificate chain from client is not trusted: ").append(exception).toString());
        }
    }

    /**
     * Runs the same validation as the check methods, but any failure becomes false instead of an
     * exception.
     */
    public boolean isServerTrusted(X509Certificate chain[])
    {
        try
        {
            validateChain(chain);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public boolean isClientTrusted(X509Certificate chain[])
    {
        try
        {
            validateChain(chain);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // The accepted issuers are the store's roots of trust, not the chain given to the
        // constructor.
        return certStore.getRootsOfTrust();
    }

    CertChainTrustManager(X509Certificate chain[], LdapDirectory directory, ClientSettings settings)
        throws CertificationRootException, CertificateException
    {
        certChain = null;
        verified = false;
        iaik.x509.X509Certificate convertedChain[] = Util.convertCertificateChain(chain);
        // The converted chain is reordered in place before CertVerifier builds the store from it.
        Util.arrangeCertificateChain(convertedChain, true);
        certStore = (new CertVerifier(convertedChain, directory, settings)).getCertificateStore();
    }

    CertChainTrustManager(CollectionCS store)
        throws CertificationRootException, CertificateException
    {
        certChain = null;
        verified = false;
        certStore = store;
    }

    CertChainTrustManager(X509Certificate chain[])
        throws CertificationRootException, CertificateException
    {
        // Passes null for both the directory and the settings.
        this(chain, null, null);
    }
}
