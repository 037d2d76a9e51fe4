package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Maintains an in-memory representation of a certificate graph.
 * Certificates are added and deleted from this graph on demand.
 */

public class CertificateGraph extends CertificateStore {
  private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance( "com.solrator.toolkit.x509.certstore.CertificateGraph", "CertificateGraph" );

  private static CertificateGraph instance = new CertificateGraph();

  private Hashtable certNodes = new Hashtable(89);

  private Hashtable bySubject = new Hashtable(89);

  private Hashtable byIssuer = new Hashtable(89);

  /**
   *
   * Returns the certificates which are identified by the subject name
   *
   * @param name Name to search for its associated certificate
   *
   * @return array of certificates with a matching name
   */
  public synchronized CertificateSet findCerts(Principal name) {
    CertificateSet cs = (CertificateSet) bySubject.get(name);
    if (cs == null) {
      return null;
    }
    return new CertificateSet(cs);
  }

  /**
   * Resolves the name into a Principal if possible.
   * @param gname the name to be resolved into a Principal
   */
  public CertificateSet findCerts(GeneralName gname) throws CertificationException {
    if (gname == null || gname.getType() != GeneralName.directoryName) {
      return null;
    }

    Object name = gname.getName();
    if (!(name instanceof Principal)) {
      return null;
    }

    return findCerts((Principal) name);
  }

  /**
   * Adds a certificate to the cache
   */
  public synchronized boolean addCertificate(X509Certificate cert) {
    if (cert == null) {
      return false;
    }

    return insertCertificate(cert, false);
  }

  /**
   * Removes a certificate from the cache.
   */
  public synchronized void removeCertificate(X509Certificate cert) {
    if (cert == null) {
      return;
    }

    releaseCertificate(cert, false);
  }

  public static CertificateGraph Graph() {
    return instance;
  }

  /**
   * clean-up by removing all certificates from the cache.
   */
  public synchronized void clear() {
    certNodes.clear();
    certNodes = new Hashtable(89, (float) 0.75);
    bySubject.clear();
    bySubject = new Hashtable(89, (float) 0.75);
    byIssuer.clear();
    byIssuer = new Hashtable(89, (float) 0.75);
  }

  private CertificateGraph() {

  }

  synchronized boolean insertCertificate(X509Certificate cert,
                                         boolean incRefCount) {

    // First check the validity of the certificate

    Date now2 = new Date();
    Date nota2 = cert.getNotAfter();
    if (nota2.before(now2)) {
      return false;
    }

    GraphNode gnode = (GraphNode) certNodes.get(cert);

    if (gnode != null) {
      if (incRefCount) {
        gnode.incrementRefCount();
        return true;
      }

      return false;

    }

    // this might be a new representation of our client's certificate
    Principal issuer = cert.getIssuerDN();

    CertificateSet issued = (CertificateSet) byIssuer.get(issuer);

    // does a certificate with the same serial number already exist?
    if (issued != null) {
      BigInteger serial = cert.getSerialNumber();

      Enumeration e = issued.elements();
      X509Certificate aCert = null;

      while (e.hasMoreElements()) {
        aCert = (X509Certificate) e.nextElement();

        if (aCert.getSerialNumber().equals(serial)) {
          if (incRefCount) {
            gnode = (GraphNode) certNodes.get(aCert);
            gnode.incrementRefCount();
            return true;
          }

          return false;

        } // end found the certificate in the graph
      } // end iterate over issued certificate set by name-string of our
        // client certificates issuer
    }

    if (log.isFineTraceEnabled()) {
      log.trace(Thread.currentThread().getName() + " -- addCertificate starting: " + cert.getIssuerDN().toString() + " " + cert.getSubjectDN().toString() + " " + cert.getSerialNumber().toString(), TraceLevel.FINE);
    }

    // if we get here, then we don't have this representation of our
    // client's certificate's issuer's certificate (actually, the
    // serial number hasn't turned up yet)

    GraphUpdate.prepare();

    // build-up this certificate in our graph
    gnode = new GraphNode(cert);
    if (incRefCount) {
      gnode.incrementRefCount();
    }
    certNodes.put(cert, gnode);

    // index our cert by its issuer name
    if (issued == null) {
      X509Certificate[] certs = new X509Certificate[1];
      certs[0] = cert;
      CertificateSet cs = new CertificateSet(certs);
      byIssuer.put(issuer, cs);
    } else {
      issued.addElement(cert);
    }

    // index the certificate by its subject name
    Principal subject = cert.getSubjectDN();
    CertificateSet subjectcerts = (CertificateSet) bySubject.get(subject);

    if (subjectcerts == null) {
      X509Certificate[] certs = new X509Certificate[1];
      certs[0] = cert;
      subjectcerts = new CertificateSet(certs);
      bySubject.put(subject, subjectcerts);
    } else {

      subjectcerts.addElement(cert);
    }

    // do we have any certificates that we're the issuer for?
    CertificateSet iCerts = (CertificateSet) byIssuer.get(subject);
    GraphNode issuedGraphNode = null;

    if (iCerts != null) {
      Enumeration e = iCerts.elements();
      X509Certificate subjectc = null;

      // fill-in this certificate as the issuer for all of those
      // certificates whose issuer DN matches this certificate's
      // subject DN

      while (e.hasMoreElements()) {
        subjectc = (X509Certificate) e.nextElement();
        issuedGraphNode = findNode(subjectc);
        issuedGraphNode.addDirectIssuer2(gnode);
      } // end iterate over issued certificates
    } // end there exist certificates that this certificate might be the issuer for

    // do we have any certificates that we're the subject for?
    CertificateSet sCerts = (CertificateSet) bySubject.get(issuer);
    GraphNode issuerGraphNode = null;

    if (sCerts != null) {
      Enumeration e = sCerts.elements();
      X509Certificate issuingc = null;

      while (e.hasMoreElements()) {
        issuingc = (X509Certificate) e.nextElement();
        issuerGraphNode = findNode(issuingc);
        gnode.addDirectIssuer2(issuerGraphNode);
      }
    }


    log.trace(" -- finished.", TraceLevel.FINE);

    return true;
  }

  synchronized void releaseCertificate(X509Certificate cert, boolean decRef) {

    // does this certificate's representation exist in the graph?
    GraphNode gnode = (GraphNode) certNodes.get(cert);

    if (gnode == null) // no, so we're finished.
    {
      return;
    }

    if (decRef) {
      gnode.decrementRefCount();
    }

    if (gnode.refCount > 0) {
      return;

    }

    // remove this certificate node from the certificates hashtable
    certNodes.remove(cert);

    // remove the name index
    Principal name = cert.getIssuerDN();

    CertificateSet issued = (CertificateSet) byIssuer.get(name);

    if (issued != null) {
      issued.removeElement(cert);

      if (issued.size() == 0) {
        byIssuer.remove(name);
      }
    }

    Principal subject = cert.getSubjectDN();

    CertificateSet subjectcerts = (CertificateSet) bySubject.get(subject);

    if (subjectcerts != null) {
      subjectcerts.removeElement(cert);

      if (subjectcerts.size() == 0) {
        bySubject.remove(subject);
      }
    }

    // detach this node from the graph
    gnode.removeThisNode2();

  }

  public synchronized int getTotalNumberOfCertificates() {
    return certNodes.size();
  }

  public synchronized X509Certificate[] getCertificates() {
    X509Certificate[] list = new X509Certificate[certNodes.size()];
    GraphNode gnode = null;
    int index = 0;
    Enumeration en = certNodes.elements();
    while (en.hasMoreElements()) {
      gnode = (GraphNode) en.nextElement();
      list[index] = gnode.certificate;
      index++;
    }

    return list;
  }

  synchronized GraphNode findNode(X509Certificate cert) {
    return (GraphNode) certNodes.get(cert);
  }

  /**
   * Returns the list of GraphNodes whose X509Certificates might be the signing certificate for the passed in
   * certificate that needs to have its signature verified.
   */
  synchronized List findIssuerNodes(X509Certificate targetCert) {

    CertificateSet candidateSigningCerts = find(targetCert.getIssuerDN());
    if (candidateSigningCerts == null) {
      return new ArrayList(0);
    }

    List result = new ArrayList(candidateSigningCerts.size());
    Enumeration en = candidateSigningCerts.elements();
    X509Certificate candidate = null;

    log.trace("Looking up issuer certificates in certificate graph for the following target certificate", TraceLevel.FINE);
    if ( log.isFineTraceEnabled()) {
      log.trace("  Target Certificate: " + GraphNode.describeCertificate(targetCert), TraceLevel.FINE );
    }

    // build result
    while (en.hasMoreElements()) {
      candidate = (X509Certificate) en.nextElement();
      if (!X509Certificate.isIssuer(candidate, targetCert)) {
        continue;
      }
      result.add(instance.findNode(candidate));
      if ( log.isFineTraceEnabled()) {
        log.trace("  Issuer Certificate: " + GraphNode.describeCertificate(candidate), TraceLevel.FINE );
      }
    }
    if (result.isEmpty()) {
      log.trace("  0 issuer certificates found", TraceLevel.FINE);
    }
    return result;
  }
}
