/*
 * Validates X.509 certificates by building a chain from the target back to a trust anchor, using a
 * certificate graph, a cache of earlier chains and a list of attached certificate stores. The
 * constructor links the configured root of trust under a node that has no certificate. A
 * certificate counts as trusted when that anchor node is one of its direct issuers. The validate
 * methods check the validity period and then call buildChain. buildChain first tries issuers
 * already in the graph. It then widens the graph by walking certificates related by issuer and
 * subject name in the graph and in each store, retrying after each store. The add methods put
 * certificates into the graph and, where allowed, link them straight to the anchor.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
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

    /**
     * Cache of built chains, looked up by the certificate a path was built from. Entries are
     * checked again on each hit and dropped when that check fails.
     */
    private ChainTable chainTable;

    /**
     * Attached stores, searched in insertion order. The constructor adds the trusted-root store
     * first and the cross-certificate store second, and attach appends more after them.
     */
    private Vector stores;

    /**
     * Graph of known certificates and issuer links. Certificates found in stores during chain
     * building are added to it, so it grows from call to call.
     */
    private CertificateGraph graph;

    /**
     * Supplies the root of trust, client settings, extension tester and revocation checker. Once
     * the constructor returns, it is never null.
     */
    private ValidationInfo validationInfo;

    /**
     * Node with no certificate that sits directly above every trusted certificate;
     * isTrustedCertificate compares issuers against it.
     */
    private CertificateNode trustAnchor = null;

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.certstore.CollectionCS", "CollectionCS"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Returns a chain for target or throws. A directly trusted target comes back at once as a
     * one-element chain, without extension or revocation checks. Revocation errors about
     * certificates other than the target are skipped so that another path can be tried.
     */
    private X509Certificate[] buildChain(X509Certificate target)
        throws CertificationException
    {
        if(isTrustedCertificate(target))
        {
            X509Certificate chain[] = new X509Certificate[1];
            chain[0] = target;
            return chain;
        }
        // endEntity stays true (an end-entity target) when BasicConstraints is missing, unreadable or
        // not cA. Only a readable cA constraint makes the target a CA.
        boolean endEntity = true;
        try
        {
            iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)target.getExtension(iaik.x509.extensions.BasicConstraints.oid);
            if(basicconstraints != null && basicconstraints.ca())
                endEntity = false;
        }
        catch(X509ExtensionInitException _ex) { }
        X509Certificate chain[] = null;
        CertificateNode candidate = null;
        Vector candidates = new Vector();
        CertificationException lastFailure = null;
        int candidateCount = 0;
        // A CA target is its own starting node, so the path is built from the target itself. An
        // end entity starts from each issuer the graph already knows.
        if(!endEntity)
        {
            graph.insertCertificate(target, true);
            candidates.addElement(graph.getNode(target));
        } else
        {
            candidates = graph.findIssuers(target);
        }
        // candidateCount holds the number of starting candidates last collected. At the end, a single
        // candidate's failure is reported as itself rather than as a generic root error.
        if(candidates != null)
            candidateCount = candidates.size();
        for(; candidates != null && candidates.size() > 0; candidates.removeElementAt(0))
        {
            candidate = (CertificateNode)candidates.elementAt(0);
            try
            {
                // The cache is looked up by the candidate's certificate, and cachedChain checks
                // the chain again before it is used.
                chain = cachedChain(candidate.certificate);
                if(chain == null)
                {
                    chain = CertificateNode.buildPath(candidate, new Vector(20), validationInfo, target);
                    if(chain != null)
                        chainTable.put(chain);
                }
                if(chain != null)
                {
                    // For an end entity the path reaches only its issuer, so extendChain appends
                    // the target and checks it.
                    if(endEntity)
                        return extendChain(chain, target);
                    // reset is called on a CA target's node whenever an attempt ends, whether it
                    // succeeds or fails.
                    candidate.reset();
                    return chain;
                }
            }
            catch(RevocationException revoked)
            {
                // Only a revoked target is fatal; a revoked issuer just discards this candidate.
                if(revoked.getCertificate().equals(target))
                    throw revoked;
            }
            catch(CertificationException failure)
            {
                if(!endEntity)
                    candidate.reset();
                // Timeouts and communication failures stop the whole search instead of moving on
                // to the next candidate.
                if(failure.getCause() instanceof TimeLimitExceededException || failure.getCause() instanceof CommunicationException)
                    throw failure;
                lastFailure = failure;
            }
        }

        // Gather every reachable certificate related to the target and the roots, then retry path building
        Hashtable visited = new Hashtable();
        Vector worklist = new Vector();
        worklist.addElement(target);
        CertificateNode.lockRoots();
        // The shared roots vector is read between lockRoots and unlockRoots. Each root certificate
        // joins the target in the worklist.
        for(Enumeration rootNodes = CertificateNode.roots.elements(); rootNodes.hasMoreElements(); worklist.addElement(((CertificateNode)rootNodes.nextElement()).certificate));
        CertificateNode.unlockRoots();
        // A visited key joins the issuer DN string and the serial number. For example, issuer CN=A
        // with serial 12 gives the key CN=A12, so a certificate reached twice is queued only once.
        visited.put(target.getIssuerDN().toString() + target.getSerialNumber().toString(), target);
        while(worklist.size() > 0)
        {
            X509Certificate current = (X509Certificate)worklist.elementAt(0);
            worklist.removeElementAt(0);
            // Both the issuer name and the certificate's own subject name are searched, so related
            // certificates in either direction are queued. A null result falls back to an empty
            // set.
            CertificateSet issuerNameCerts = graph.find(current.getIssuerDN());
            CertificateSet subjectNameCerts = graph.find(current.getSubjectDN());
            CertificateSet graphMatches;
            if(issuerNameCerts != null && subjectNameCerts != null)
                graphMatches = (CertificateSet)issuerNameCerts.union(subjectNameCerts);
            else
            if(subjectNameCerts != null)
                graphMatches = subjectNameCerts;
            else
            if(issuerNameCerts != null)
                graphMatches = issuerNameCerts;
            else
                graphMatches = new CertificateSet(new X509Certificate[0]);
            // Matches from the graph are only queued; they are already in the graph, so they are
            // not added again.
            for(Enumeration graphMatchEnum = graphMatches.elements(); graphMatchEnum.hasMoreElements();)
            {
                X509Certificate related = (X509Certificate)graphMatchEnum.nextElement();
                String key = related.getIssuerDN().toString() + related.getSerialNumber().toString();
                if(!visited.containsKey(key))
                {
                    worklist.addElement(related);
                    visited.put(key, related);
                }
            }

            // Each attached store is asked for the same two names. Path building is retried after
            // every store, so a chain returns as soon as enough certificates are present.
            for(Enumeration storeEnum = stores.elements(); storeEnum.hasMoreElements();)
            {

            CertificateStore store = (CertificateStore)storeEnum.nextElement();
            CertificateSet storeIssuerNameCerts = store.findCerts(current.getIssuerDN());
            CertificateSet storeSubjectNameCerts = store.findCerts(current.getSubjectDN());
            CertificateSet storeMatches;
            if(storeIssuerNameCerts != null && storeSubjectNameCerts != null)
                storeMatches = (CertificateSet)storeIssuerNameCerts.union(storeSubjectNameCerts);
            else
            if(storeSubjectNameCerts != null)
                storeMatches = storeSubjectNameCerts;
            else
            if(storeIssuerNameCerts != null)
                storeMatches = storeIssuerNameCerts;
            else
                storeMatches = new CertificateSet(new X509Certificate[0]);
            for(Enumeration storeMatchEnum = storeMatches.elements(); storeMatchEnum.hasMoreElements();)
            {
                X509Certificate found = (X509Certificate)storeMatchEnum.nextElement();
                String key = found.getIssuerDN().toString() + found.getSerialNumber().toString();
                if(!visited.containsKey(key))
                {
                    worklist.addElement(found);
                    visited.put(key, found);
                    // Only certificates not yet visited are added to the graph, where findIssuers
                    // and buildPath can then see them.
                    graph.addCertificate(found);
                }
            }

            if(endEntity)
            {
                // Issuers are looked up again only when the candidate list is empty, because the
                // loops remove each candidate they try.
                if(candidates == null || candidates.size() == 0)
                    candidates = graph.findIssuers(target);
                if(candidates == null || candidates.size() == 0)
                {
                    // With no issuer found yet, the next store is tried. After the last store for
                    // this worklist entry, the search ends with a root error.
                    if(storeEnum.hasMoreElements())
                        continue;
                    throw new CertificationRootException("Could not find the CA certificate that issued this certificate");
                }
            } else
            {
                // A CA target is retried from its own node after every store, since the graph may
                // now hold more of its issuers.
                candidates = new Vector();
                candidates.addElement(graph.getNode(target));
            }
            if(candidates != null)
                candidateCount = candidates.size();
            while(candidates != null && candidates.size() > 0) 
                try
                {
                    candidate = (CertificateNode)candidates.elementAt(0);
                    candidates.removeElementAt(0);
                    // Unlike the first pass, this pass skips the cache, and each new chain is put
                    // into the table.
                    chain = CertificateNode.buildPath(candidate, new Vector(20), validationInfo, target);
                    if(chain != null)
                    {
                        chainTable.put(chain);
                        if(endEntity)
                            return extendChain(chain, target);
                        candidate.reset();
                        return chain;
                    }
                }
                catch(RevocationException revoked)
                {
                    if(revoked.getCertificate().equals(target))
                        throw revoked;
                }
                catch(CertificationException failure)
                {
                    if(!endEntity)
                        candidate.reset();
                    if(failure.getCause() instanceof TimeLimitExceededException || failure.getCause() instanceof CommunicationException)
                        throw failure;
                    lastFailure = failure;
                }
            }
        }

        // When exactly one candidate was collected last, its own failure says more than the
        // generic message below, so it is rethrown.
        if(candidateCount == 1 && lastFailure != null)
            throw lastFailure;
        if(!endEntity)
            candidate.reset();
        throw new CertificationRootException("no chain found for " + target.getSubjectDN());
    }

    /**
     * Returns the cached chain for certificate only if it still passes the extension test and the
     * revocation check. A failing entry is removed from the table and null is returned, so the
     * caller builds a fresh path.
     */
    private X509Certificate[] cachedChain(X509Certificate certificate)
    {
        X509Certificate chain[] = chainTable.get(certificate);
        if(chain == null)
            return null;
        try
        {
            validationInfo.getExtensionTester().validate(certificate, chain);
            validationInfo.getRevocationChecker().check(chain);
            if(log.isFinerTraceEnabled())
            {
                log.trace("The certificate chain table has returned a valid chain"); //$NON-NLS-1$
                ChainTable.trace(chain, log);
            }
        }
        catch(CertificationException certificationexception)
        {
            chainTable.remove(certificate);
            chain = null;
        }
        return chain;
    }

    /**
     * Copies the issuer path and puts target at the end. For example, a two-certificate path gives
     * a three-element chain with target at index 2. The whole chain then goes through the
     * extension tester and the revocation checker, and their exceptions pass to the caller.
     */
    private X509Certificate[] extendChain(X509Certificate issuerPath[], X509Certificate target)
        throws CertificationException
    {
        X509Certificate chain[] = new X509Certificate[issuerPath.length + 1];
        System.arraycopy(issuerPath, 0, chain, 0, issuerPath.length);
        chain[issuerPath.length] = target;
        validationInfo.getExtensionTester().validate(target, chain);
        validationInfo.getRevocationChecker().check(chain);
        if(log.isFineTraceEnabled())
        {
            // The trace names the chain's first element and the target.
            X509Certificate first = chain[0];
            log.trace("Validated chain FROM " + '"' + first.getIssuerDN().toString() + ' ' + first.getSubjectDN().toString() + ' ' + first.getSerialNumber().toString() + '"' + " TO  " + '"' + target.getIssuerDN().toString() + ' ' + target.getSubjectDN().toString() + ' ' + target.getSerialNumber().toString() + '"', TraceLevel.FINE); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return chain;
    }

    /**
     * Copies the certificate of every node in the shared roots list into a new array, keeping its
     * order.
     */
    public X509Certificate[] getRootsOfTrust()
    {
        Vector vector = CertificateNode.roots;
        X509Certificate ax509certificate[] = new X509Certificate[vector.size()];
        for(int i = 0; i < ax509certificate.length; i++)
        {
            CertificateNode certificatenode = (CertificateNode)vector.elementAt(i);
            ax509certificate[i] = certificatenode.certificate;
        }

        return ax509certificate;
    }

    /**
     * Returns every certificate the graph holds, not only those linked to the anchor.
     */
    public X509Certificate[] getTrustedCertificates()
    {
        return graph.getCertificates();
    }

    /**
     * True only when the certificate has a node in the graph and the anchor is one of its direct
     * issuers. A certificate that reaches the anchor only through intermediates gives false.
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
     * Appended stores are searched after the two stores the constructor adds.
     */
    public void attach(CertificateStore certificatestore)
    {
        stores.addElement(certificatestore);
    }

    /**
     * The graph answers first. Otherwise each store's find is called in attach order and the first
     * non-null set is returned; null is returned when nothing matches.
     */
    public CertificateSet findCerts(Principal principal)
    {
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
     * Checks the target's validity period at date before any chain is built, so an expired or
     * not-yet-valid target fails with LifespanException.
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
            // A revocation dated after the requested time becomes a warning. A revocation at or
            // before that time is rethrown unchanged.
            Date revocationDate = revocationexception.getRevocationDate();
            if(date.before(revocationDate))
                throw new RevocationWarningException("The certificate was revoked on '" + revocationDate + "', but considered valid at the time of validation '" + date + "'", revocationexception);
            throw revocationexception;
        }
    }

    /**
     * Like the dated form, but checks against the current time, and a revocation stays a hard
     * error.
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
     * Null or empty input does nothing. The snapshot of roots is taken once, before the loop.
     */
    public void addTrustedCertificates(X509Certificate certificates[])
    {
        if(certificates == null || certificates.length == 0)
            return;
        X509Certificate roots[] = getRootsOfTrust();
        for(int i = 0; i < certificates.length; i++)
        {
            // A certificate is a CA when BasicConstraints has cA set. Only when BasicConstraints
            // is absent does the keyCertSign bit of KeyUsage decide. Here an unreadable extension
            // makes the certificate a non-CA.
            boolean isCA = false;
            X509Certificate x509certificate = certificates[i];
            try
            {
                iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)x509certificate.getExtension(iaik.x509.extensions.BasicConstraints.oid);
                if(basicconstraints != null)
                {
                    if(basicconstraints.ca())
                        isCA = true;
                } else
                {
                    iaik.x509.extensions.KeyUsage keyusage = (iaik.x509.extensions.KeyUsage)x509certificate.getExtension(iaik.x509.extensions.KeyUsage.oid);
                    if(keyusage != null && (keyusage.get() & iaik.x509.extensions.KeyUsage.keyCertSign) != 0)
                        isCA = true;
                }
            }
            catch(X509ExtensionInitException _ex)
            {
                isCA = false;
            }
            // Every certificate is inserted, but only a CA whose insert returns true and which is
            // not already a root gets linked to the anchor. End entities are left without an
            // anchor link.
            if(graph.insertCertificate(x509certificate, true) && isCA)
            {
                boolean alreadyRoot = false;
                for(int j = 0; j < roots.length; j++)
                    if(roots[j].equals(x509certificate))
                        alreadyRoot = true;

                if(!alreadyRoot)
                    graph.getNode(x509certificate).addIssuer(trustAnchor);
            }
        }

    }

    public void addTrustedCertificate(X509Certificate x509certificate)
        throws CertificationRootException
    {
        // A null certificate is ignored. At least one of the two address-book permissions must be
        // on before the certificate is inspected at all.
        if(x509certificate == null)
            return;
        ClientSettings clientsettings = validationInfo.getClientSettings();
        if(!clientsettings.getPermitCApab() && !clientsettings.getPermitPAB())
            throw new CertificationRootException("Private Address Book not permitted");
        boolean isCA = false;
        try
        {
            iaik.x509.extensions.BasicConstraints basicconstraints = (iaik.x509.extensions.BasicConstraints)x509certificate.getExtension(iaik.x509.extensions.BasicConstraints.oid);
            if(basicconstraints != null)
            {
                if(basicconstraints.ca())
                    isCA = true;
            } else
            {
                iaik.x509.extensions.KeyUsage keyusage = (iaik.x509.extensions.KeyUsage)x509certificate.getExtension(iaik.x509.extensions.KeyUsage.oid);
                if(keyusage != null && (keyusage.get() & iaik.x509.extensions.KeyUsage.keyCertSign) != 0)
                    isCA = true;
            }
        }
        catch(X509ExtensionInitException _ex)
        {
            // In this method an unreadable extension counts as CA, so the CA permission is the one
            // checked.
            isCA = true;
        }
        if(isCA)
        {
            if(!clientsettings.getPermitCApab())
                throw new CertificationRootException("Private Address Book for CA certificates not permitted");
        }
        else
        if(!clientsettings.getPermitPAB())
            throw new CertificationRootException("Private Address Book for end user certificates not permitted");
        // Unlike the bulk method, this links any accepted certificate, CA or not, straight to the
        // anchor, so isTrustedCertificate then returns true for it.
        if(graph.insertCertificate(x509certificate, true))
            graph.getNode(x509certificate).addIssuer(trustAnchor);
        else
            throw new CertificationRootException("Failed to add certificate. The certificate might be invalid.");
    }

    /**
     * Creates the graph, store list and chain table before checking validationinfo, then throws
     * NullPointerException if it is null.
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
            // The order of these two stores sets the order in which findCerts and buildChain
            // search them.
            stores.addElement(new TrustedRootStore(validationinfo));
            stores.addElement(new CACrossCertCS(validationinfo));
            // The trust anchor is a node without a certificate; reuse it if the root already has one
            CertificateNode certificatenode = graph.getNode(validationinfo.getRootOfTrust());
            // The first issuer with no certificate becomes the anchor, and the constructor returns
            // without inserting the root again.
            if(certificatenode != null)
            {
                Vector vector = certificatenode.issuers;
                for(int i = 0; i < vector.size(); i++)
                {
                    CertificateNode issuer = (CertificateNode)vector.elementAt(i);
                    if(issuer != null && issuer.certificate == null)
                    {
                        trustAnchor = issuer;
                        return;
                    }
                }

            }
            // Otherwise the root is inserted and given a new anchor node as its issuer, which
            // makes the root itself trusted.
            graph.insertCertificate(validationinfo.getRootOfTrust(), true);
            CertificateNode rootNode = graph.getNode(validationinfo.getRootOfTrust());
            trustAnchor = new CertificateNode(null);
            rootNode.addIssuer(trustAnchor);
            return;
        }
    }
}
