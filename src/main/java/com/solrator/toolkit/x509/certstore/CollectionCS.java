package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.Set;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.security.Principal;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.TimeLimitExceededException;

public final class CollectionCS extends CertificateStore
{

    private ChainTable chainTable;

    private Vector stores;

    private CertificateGraph graph;

    private ValidationInfo validationInfo;

    private CertificateNode trustAnchor = null;

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.certstore.CollectionCS", "CollectionCS"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Builds a chain for the target, ordered from the root end at index 0 to the target last. A
     * certificate whose issuer is the trust anchor comes back as a one-element chain.
     */
    private X509Certificate[] buildChain(X509Certificate x509certificate)
        throws CertificationException
    {
        if(isTrustedCertificate(x509certificate))
        {
            X509Certificate ax509certificate[] = new X509Certificate[1];
            ax509certificate[0] = x509certificate;
            return ax509certificate;
        }
        // flag stays true (an end-entity target) when BasicConstraints is missing, unreadable or
        // not cA. Only a readable cA constraint makes the target a CA.
        boolean flag = true;
        try
        {
            iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)x509certificate.getExtension(iaik.x509.extensions.BasicConstraints.oid);
            if(basicconstraints != null && basicconstraints.ca())
                flag = false;
        }
        catch(X509ExtensionInitException _ex) { }
        X509Certificate ax509certificate1[] = (X509Certificate[])null;
        CertificateNode certificatenode = null;
        Vector vector = new Vector();
        CertificationException certificationexception = null;
        int i = 0;
        if(!flag)
        {
            // A CA target is put into the graph and paths start at its own node. An end-entity
            // target is never inserted; paths start at its issuers and the target is appended by
            // extendChain.
            graph.insertCertificate(x509certificate, true);
            vector.addElement(graph.getNode(x509certificate));
        } else
        {
            vector = graph.findIssuers(x509certificate);
        }
        // i holds the number of starting candidates last collected. At the end, a single
        // candidate's failure is reported as itself rather than as a generic root error.
        if(vector != null)
            i = vector.size();
        for(; vector != null && vector.size() > 0; vector.removeElementAt(0))
        {
            certificatenode = (CertificateNode)vector.elementAt(0);
            try
            {
                // The cache is keyed by the starting node's certificate. For an end-entity target
                // that is the issuer, so the cached chain stops short of the target.
                ax509certificate1 = cachedChain(certificatenode.certificate);
                if(ax509certificate1 == null)
                {
                    ax509certificate1 = CertificateNode.buildPath(certificatenode, new Vector(20), validationInfo, x509certificate);
                    if(ax509certificate1 != null)
                        chainTable.put(ax509certificate1);
                }
                if(ax509certificate1 != null)
                {
                    if(flag)
                        return extendChain(ax509certificate1, x509certificate);
                    certificatenode.reset();
                    return ax509certificate1;
                }
            }
            catch(RevocationException revocationexception)
            {
                // Revocation of the target itself ends validation. Revocation of another
                // certificate only drops this candidate.
                if(revocationexception.getCertificate().equals(x509certificate))
                    throw revocationexception;
            }
            catch(CertificationException certificationexception1)
            {
                if(!flag)
                    certificatenode.reset();
                // Directory timeouts and communication failures abort the whole search instead of
                // falling through to other candidates. Any other failure is kept and the next
                // candidate is tried.
                if(certificationexception1.getCause() instanceof TimeLimitExceededException || certificationexception1.getCause() instanceof CommunicationException)
                    throw certificationexception1;
                certificationexception = certificationexception1;
            }
        }

        // Gather every reachable certificate related to the target and the roots, then retry path building
        Hashtable hashtable = new Hashtable();
        // Breadth-first worklist seeded with the target and every root certificate. Certificates
        // are only ever added, never re-added, so the loop ends.
        Vector vector1 = new Vector();
        vector1.addElement(x509certificate);
        // The roots vector is only read between lockRoots and unlockRoots here.
        CertificateNode.lockRoots();
        for(Enumeration enumeration1 = CertificateNode.roots.elements(); enumeration1.hasMoreElements(); vector1.addElement(((CertificateNode)enumeration1.nextElement()).certificate));
        CertificateNode.unlockRoots();
        // Visited key is issuer DN followed by serial number, e.g. "CN=CA" and 5 give "CN=CA5".
        // The target is marked first so it is never enqueued again.
        hashtable.put(x509certificate.getIssuerDN().toString() + x509certificate.getSerialNumber().toString(), x509certificate);
        while(vector1.size() > 0)
        {
            X509Certificate x509certificate1 = (X509Certificate)vector1.elementAt(0);
            vector1.removeElementAt(0);
            // Both the issuer name and the subject name are looked up, and a null result counts as
            // an empty set.
            CertificateSet certificateset = graph.find(x509certificate1.getIssuerDN());
            CertificateSet certificateset1 = graph.find(x509certificate1.getSubjectDN());
            Object obj1;
            if(certificateset != null && certificateset1 != null)
                obj1 = (CertificateSet)certificateset.union(certificateset1);
            else
            if(certificateset1 != null)
                obj1 = certificateset1;
            else
            if(certificateset != null)
                obj1 = certificateset;
            else
                obj1 = new CertificateSet(new X509Certificate[0]);
            for(Enumeration enumeration = ((CertificateSet) (obj1)).elements(); enumeration.hasMoreElements();)
            {
                X509Certificate x509certificate2 = (X509Certificate)enumeration.nextElement();
                String s2 = x509certificate2.getIssuerDN().toString() + x509certificate2.getSerialNumber().toString();
                if(!hashtable.containsKey(s2))
                {
                    vector1.addElement(x509certificate2);
                    hashtable.put(s2, x509certificate2);
                }
            }

            // Stores are searched in attach order. After each store, path building is retried, so
            // later stores are only consulted when earlier ones gave no chain.
            for(Enumeration enumeration2 = stores.elements(); enumeration2.hasMoreElements();)
            {

            CertificateStore certificatestore = (CertificateStore)enumeration2.nextElement();
            CertificateSet certificateset2 = certificatestore.findCerts(x509certificate1.getIssuerDN());
            CertificateSet certificateset3 = certificatestore.findCerts(x509certificate1.getSubjectDN());
            Object obj2;
            if(certificateset2 != null && certificateset3 != null)
                obj2 = (CertificateSet)certificateset2.union(certificateset3);
            else
            if(certificateset3 != null)
                obj2 = certificateset3;
            else
            if(certificateset2 != null)
                obj2 = certificateset2;
            else
                obj2 = new CertificateSet(new X509Certificate[0]);
            for(Enumeration enumeration3 = ((Set) (obj2)).elements(); enumeration3.hasMoreElements();)
            {
                X509Certificate x509certificate3 = (X509Certificate)enumeration3.nextElement();
                String s3 = x509certificate3.getIssuerDN().toString() + x509certificate3.getSerialNumber().toString();
                if(!hashtable.containsKey(s3))
                {
                    vector1.addElement(x509certificate3);
                    hashtable.put(s3, x509certificate3);
                    // Only certificates new to this search are added to the graph.
                    graph.addCertificate(x509certificate3);
                }
            }

            if(flag)
            {
                // For an end-entity target, issuers are looked up again only when no candidates
                // remain from before.
                if(vector == null || vector.size() == 0)
                    vector = graph.findIssuers(x509certificate);
                if(vector == null || vector.size() == 0)
                {
                    // With no issuer yet, the next store is tried. After the last store this
                    // throws, ending the whole search rather than moving on to the next worklist
                    // item.
                    if(enumeration2.hasMoreElements())
                        continue;
                    throw new CertificationRootException("Could not find the CA certificate that issued this certificate");
                }
            } else
            {
                // A CA target is always retried from its own node after each store.
                vector = new Vector();
                vector.addElement(graph.getNode(x509certificate));
            }
            if(vector != null)
                i = vector.size();
            while(vector != null && vector.size() > 0) 
                try
                {
                    // The candidate is removed before building, so an exception does not retry it.
                    // The cache is bypassed here and a successful path is stored.
                    certificatenode = (CertificateNode)vector.elementAt(0);
                    vector.removeElementAt(0);
                    ax509certificate1 = CertificateNode.buildPath(certificatenode, new Vector(20), validationInfo, x509certificate);
                    if(ax509certificate1 != null)
                    {
                        chainTable.put(ax509certificate1);
                        if(flag)
                            return extendChain(ax509certificate1, x509certificate);
                        certificatenode.reset();
                        return ax509certificate1;
                    }
                }
                catch(RevocationException revocationexception2)
                {
                    if(revocationexception2.getCertificate().equals(x509certificate))
                        throw revocationexception2;
                }
                catch(CertificationException certificationexception2)
                {
                    if(!flag)
                        certificatenode.reset();
                    if(certificationexception2.getCause() instanceof TimeLimitExceededException || certificationexception2.getCause() instanceof CommunicationException)
                        throw certificationexception2;
                    certificationexception = certificationexception2;
                }
            }
        }

        // Only when exactly one candidate was tried is its own failure rethrown. Revocation of
        // another certificate is not recorded here.
        if(i == 1 && certificationexception != null)
            throw certificationexception;
        if(!flag)
            certificatenode.reset();
        throw new CertificationRootException("no chain found for " + x509certificate.getSubjectDN());
    }

    /**
     * Returns a cached chain only after extension and revocation checks pass again. On any
     * CertificationException the entry is evicted and null tells the caller to rebuild.
     */
    private X509Certificate[] cachedChain(X509Certificate x509certificate)
    {
        X509Certificate ax509certificate[] = chainTable.get(x509certificate);
        if(ax509certificate == null)
            return null;
        try
        {
            validationInfo.getExtensionTester().validate(x509certificate, ax509certificate);
            validationInfo.getRevocationChecker().check(ax509certificate);
            if(log.isFinerTraceEnabled())
            {
                log.trace("The certificate chain table has returned a valid chain"); //$NON-NLS-1$
                ChainTable.trace(ax509certificate, log);
            }
        }
        catch(CertificationException certificationexception)
        {
            chainTable.remove(x509certificate);
            ax509certificate = null;
        }
        return ax509certificate;
    }

    /**
     * Appends the target after the issuer path, e.g. a 2-element path becomes 3 elements with the
     * target at index 2. The whole chain is then checked. The extended chain itself is not cached.
     */
    private X509Certificate[] extendChain(X509Certificate ax509certificate[], X509Certificate x509certificate)
        throws CertificationException
    {
        X509Certificate ax509certificate1[] = new X509Certificate[ax509certificate.length + 1];
        System.arraycopy(ax509certificate, 0, ax509certificate1, 0, ax509certificate.length);
        ax509certificate1[ax509certificate.length] = x509certificate;
        validationInfo.getExtensionTester().validate(x509certificate, ax509certificate1);
        validationInfo.getRevocationChecker().check(ax509certificate1);
        if(log.isFineTraceEnabled())
        {
            X509Certificate x509certificate1 = ax509certificate1[0];
            log.trace("Validated chain FROM " + '"' + x509certificate1.getIssuerDN().toString() + ' ' + x509certificate1.getSubjectDN().toString() + ' ' + x509certificate1.getSerialNumber().toString() + '"' + " TO  " + '"' + x509certificate.getIssuerDN().toString() + ' ' + x509certificate.getSubjectDN().toString() + ' ' + x509certificate.getSerialNumber().toString() + '"', TraceLevel.FINE); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ax509certificate1;
    }

    public X509Certificate[] getRootsOfTrust()
    {
        // Copies root certificates in the order of the roots vector.
        Vector vector = CertificateNode.roots;
        X509Certificate ax509certificate[] = new X509Certificate[vector.size()];
        for(int i = 0; i < ax509certificate.length; i++)
        {
            CertificateNode certificatenode = (CertificateNode)vector.elementAt(i);
            ax509certificate[i] = certificatenode.certificate;
        }

        return ax509certificate;
    }

    public X509Certificate[] getTrustedCertificates()
    {
        return graph.getCertificates();
    }

    /**
     * True only when one of the node's direct issuers is this store's trust anchor. A certificate
     * not in the graph, or with no issuers, is false.
     */
    public boolean isTrustedCertificate(X509Certificate x509certificate)
    {
        CertificateNode certificatenode = graph.getNode(x509certificate);
        if(certificatenode == null || certificatenode.issuers.size() <= 0)
            return false;
        for(int i = 0; i < certificatenode.issuers.size(); i++)
            if(((CertificateNode)certificatenode.issuers.elementAt(i)).equals(trustAnchor))
                return true;

        return false;
    }

    /**
     * Order matters: findCerts and buildChain query stores in attach order, after the two stores
     * added by the constructor.
     */
    public void attach(CertificateStore certificatestore)
    {
        stores.addElement(certificatestore);
    }

    /**
     * The graph wins over attached stores. Otherwise the first store returning non-null wins and
     * results are not merged. Null means nothing matched anywhere.
     */
    public CertificateSet findCerts(Principal principal)
    {
        Object obj = null;
        Object obj1 = null;
        CertificateSet certificateset = null;
        certificateset = graph.find(principal);
        if(certificateset != null)
            return certificateset;
        Enumeration enumeration = stores.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            CertificateStore certificatestore = (CertificateStore)enumeration.nextElement();
            certificateset = certificatestore.find(principal);
            if(certificateset != null)
                return certificateset;
        } while(true);
        return null;
    }

    /**
     * Lifespan is checked at the given date. A revocation dated strictly after that date becomes a
     * RevocationWarningException. One on or before it is rethrown unchanged.
     */
    public X509Certificate[] validate(X509Certificate x509certificate, Date date)
        throws CertificationException
    {
        try
        {
            x509certificate.checkValidity(date);
        }
        catch(CertificateExpiredException certificateexpiredexception)
        {
            throw new LifespanException("The certificate expired on '" + x509certificate.getNotAfter() + "'", certificateexpiredexception);
        }
        catch(CertificateNotYetValidException certificatenotyetvalidexception)
        {
            throw new LifespanException("The certificate is not valid until '" + x509certificate.getNotBefore() + "'", certificatenotyetvalidexception);
        }
        try
        {
            return buildChain(x509certificate);
        }
        catch(RevocationException revocationexception)
        {
            Date date1 = revocationexception.getRevocationDate();
            if(date.before(date1))
                throw new RevocationWarningException("The certificate was revoked on '" + date1 + "', but considered valid at the time of validation '" + date + "'", revocationexception);
            throw revocationexception;
        }
    }

    /**
     * Checks the current time, and any revocation is reported as is.
     */
    public X509Certificate[] validate(X509Certificate x509certificate)
        throws CertificationException
    {
        try
        {
            x509certificate.checkValidity();
        }
        catch(CertificateExpiredException certificateexpiredexception)
        {
            throw new LifespanException("certificate expired on " + x509certificate.getNotAfter().toString(), certificateexpiredexception);
        }
        catch(CertificateNotYetValidException certificatenotyetvalidexception)
        {
            throw new LifespanException("certificate not valid until " + x509certificate.getNotBefore().toString(), certificatenotyetvalidexception);
        }
        return buildChain(x509certificate);
    }

    /**
     * The roots snapshot is taken once before the loop. Null or empty input does nothing.
     */
    public void addTrustedCertificates(X509Certificate ax509certificate[])
    {
        if(ax509certificate == null || ax509certificate.length == 0)
            return;
        X509Certificate ax509certificate1[] = getRootsOfTrust();
        for(int i = 0; i < ax509certificate.length; i++)
        {
            boolean flag = false;
            X509Certificate x509certificate = ax509certificate[i];
            try
            {
                // A present BasicConstraints alone decides CA status. Only without it is bit 0x20
                // of the key usage consulted. An unreadable extension counts as not a CA here.
                iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)x509certificate.getExtension(iaik.x509.extensions.BasicConstraints.oid);
                if(basicconstraints != null)
                {
                    if(basicconstraints.ca())
                        flag = true;
                } else
                {
                    iaik.x509.extensions.KeyUsage keyusage = (iaik.x509.extensions.KeyUsage)x509certificate.getExtension(iaik.x509.extensions.KeyUsage.oid);
                    if(keyusage != null && (keyusage.get() & 0x20) != 0)
                        flag = true;
                }
            }
            catch(X509ExtensionInitException _ex)
            {
                flag = false;
            }
            // Only CA certificates newly inserted and not already roots get the trust anchor as
            // issuer. Other certificates stay in the graph without being trusted.
            if(graph.insertCertificate(x509certificate, true) && flag)
            {
                boolean flag1 = false;
                for(int j = 0; j < ax509certificate1.length; j++)
                    if(ax509certificate1[j].equals(x509certificate))
                        flag1 = true;

                if(!flag1)
                    graph.getNode(x509certificate).addIssuer(trustAnchor);
            }
        }

    }

    public void addTrustedCertificate(X509Certificate x509certificate)
        throws CertificationRootException
    {
        if(x509certificate == null)
            return;
        ClientSettings clientsettings = validationInfo.getClientSettings();
        // With both permissions off, every certificate is refused before its type is examined.
        if(!clientsettings.getPermitCApab() && !clientsettings.getPermitPAB())
            throw new CertificationRootException("Private Address Book not permitted");
        boolean flag = false;
        try
        {
            iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)x509certificate.getExtension(iaik.x509.extensions.BasicConstraints.oid);
            if(basicconstraints != null)
            {
                if(basicconstraints.ca())
                    flag = true;
            } else
            {
                iaik.x509.extensions.KeyUsage keyusage = (iaik.x509.extensions.KeyUsage)x509certificate.getExtension(iaik.x509.extensions.KeyUsage.oid);
                if(keyusage != null && (keyusage.get() & 0x20) != 0)
                    flag = true;
            }
        }
        catch(X509ExtensionInitException _ex)
        {
            // Unlike addTrustedCertificates, an unreadable extension is treated as a CA and so
            // needs the CA permission.
            flag = true;
        }
        if(flag)
        {
            if(!clientsettings.getPermitCApab())
                throw new CertificationRootException("Private Address Book for CA certificates not permitted");
        }
        else
        if(!clientsettings.getPermitPAB())
            throw new CertificationRootException("Private Address Book for end user certificates not permitted");
        // Every accepted certificate, CA or not, is anchored directly. A failed insert throws
        // instead of returning silently.
        if(graph.insertCertificate(x509certificate, true))
            graph.getNode(x509certificate).addIssuer(trustAnchor);
        else
            throw new CertificationRootException("Failed to add certificate. The certificate might be invalid.");
    }

    /**
     * Fields are initialised before the null check, and the two built-in stores always come first
     * in the search order.
     */
    public CollectionCS(ValidationInfo validationinfo)
        throws NullPointerException
    {
        validationInfo = null;
        graph = CertificateGraph.Graph();
        stores = new Vector();
        chainTable = new ChainTable();
        if(validationinfo == null)
        {
            throw new NullPointerException();
        } else
        {
            validationInfo = validationinfo;
            stores.addElement(new TrustedRootStore(validationinfo));
            stores.addElement(new CACrossCertCS(validationinfo));
            // The trust anchor is a node without a certificate; reuse it if the root already has one
            CertificateNode certificatenode = graph.getNode(validationinfo.getRootOfTrust());
            if(certificatenode != null)
            {
                Vector vector = certificatenode.issuers;
                for(int i = 0; i < vector.size(); i++)
                {
                    CertificateNode certificatenode1 = (CertificateNode)vector.elementAt(i);
                    if(certificatenode1 != null && certificatenode1.certificate == null)
                    {
                        trustAnchor = certificatenode1;
                        return;
                    }
                }

            }
            // The root is inserted and a fresh anchor node without a certificate becomes its
            // issuer, so isTrustedCertificate accepts certificates anchored to it.
            graph.insertCertificate(validationinfo.getRootOfTrust(), true);
            CertificateNode certificatenode2 = graph.getNode(validationinfo.getRootOfTrust());
            trustAnchor = new CertificateNode(null);
            certificatenode2.addIssuer(trustAnchor);
            return;
        }
    }
}
