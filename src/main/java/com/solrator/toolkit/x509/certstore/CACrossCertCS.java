package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.structures.CrossCertificatePair;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.LdapURL;
import com.solrator.toolkit.util.net.LDAPConnection;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

/**
 * Certificate store that retrieves CA cross certificates from a directory.
 *
 * The crossCertificatePair attribute of a directory entry is read and the
 * forward and reverse certificates of each pair are returned. Results of
 * LDAP URI searches may be cached.
 */

public class CACrossCertCS extends CertificateStore {
  private HashMap searchCache = new HashMap();

  // Validation settings giving access to the directory
  private ValidationInfo vi = null;

  private boolean cacheEnabled = true;

  static final boolean DEBUG = false;

  /**
   *
   * Searches the directory for the cross certificates of the
   * given subject name.
   *
   * @param name the name to be searched on
   * @return a list of certificates for the given name, or null if not found.
   */
  public CertificateSet findCerts(Principal name) throws CertificationException {
    CertificateSet result = null;
    try {
      LdapDirectory directory = vi.getDirectory();
      if (directory == null) {
        return null;
      }

      if (traceLog.isFinestTraceEnabled()) {
        traceLog.trace("CACrossCertCS - Subject: ");
        traceLog.trace(name.getName());
      }

      byte[][] rawdata = directory.getAttr(((Name) name).getRFC2253String(), "crossCertificatePair");

      if (rawdata == null) {
        return null;
      }

      result = parseCrossCertificates(rawdata);

    } catch (RFC2253NameParserException e1) {
      // nothing to do
    } catch (NamingException e3) {
      if (e3 instanceof javax.naming.TimeLimitExceededException || e3 instanceof javax.naming.CommunicationException) {
        throw new CertificationException("Could not find certificates due to a Directory communication error",
            e3);
      }
    }
    return result;
  }

  /**
   *
   * Given encoded Cross Certificate Pairs, create a set of X509Certificates, each certificate an item
   * from one of the individual CrossCertificatePairs
   *
   * @param rawdata Cross Certificate Pairs
   */
  private CertificateSet parseCrossCertificates(byte[][] rawdata) {

    CertificateSet result = null;

    try {
      result = new CertificateSet();

      for (int i = 0; i < rawdata.length; i++) {
        try {
          CrossCertificatePair pair = new CrossCertificatePair(rawdata[i]);

          X509Certificate cert = pair.getForwardCertificate();
          if (cert != null) {
            result.addElement(cert);
            if (traceLog.isFineTraceEnabled()) {
              traceLog.trace("CACrossCertCS - forward: ");
              traceLog.trace(cert.getIssuerDN().getName());
              traceLog.trace("->");
              traceLog.trace(cert.getSubjectDN().getName());
            }
          }

          cert = pair.getReverseCertificate();
          if (cert != null) {
            result.addElement(cert);
            if (traceLog.isFineTraceEnabled()) {
              traceLog.trace("CACrossCertCS - reverse: ");
              traceLog.trace(cert.getIssuerDN().getName());
              traceLog.trace("->");
              traceLog.trace(cert.getSubjectDN().getName());
            }
          }
        } catch (CertificateException ce) {
          traceLog.trace("Could not parse as CACrossCerts...", TraceLevel.FINE);
        }
      }
    } catch (ClassNotFoundException ce2) {
      traceLog.trace("Could not find class iaik.x509.X509Certificate!");
    }
    return result;
  }

  /**
   * Constructor
   */
  public CACrossCertCS(ValidationInfo vi) {
    if ( vi == null ) {
      throw new NullPointerException();
    }
    this.vi = vi;
  }

  /**
   *
   * Searches for the cross certificates of the given GeneralName object.
   * The name must be an LDAP URI or a directory name. If not, no
   * certificates are returned.
   *
   * @param name the generalname to be searched on
   * @return a list of certificates for the given name, or null if not found.
   */
  public CertificateSet findCerts(GeneralName gname) throws CertificationException {
    LDAPConnection conn = new LDAPConnection(vi);
    CertificateSet result = null;

    if (gname.getType() == GeneralName.uniformResourceIdentifier) {

      String uri = gname.getName().toString();

      if (LdapURL.isLdapURL(uri)) {
        LdapURL url = null;
        try {
          url = new LdapURL(uri);
          // Search if this URL has been searched already
          if ( searchCache.containsKey(uri)) {
            traceLog.trace("This LDAP URI has already been searched... ");

            result = (CertificateSet) searchCache.get(uri);
            return result;
          }
        } catch (Exception e) {
          throw new CertificationException( "LDAP URI contains an incorrect format: " + uri);
        }

        String attribs = url.getAttributes();
        result = null;

        // Check if these attributes exists on the entry
        if ( attribs.indexOf(CertType.CROSSCERT.getDirectoryAttributeName()) != -1) {
          byte[][] crossCertBytes = conn.getAttributeByType(CertType.CROSSCERT,  new GeneralNames(gname));
          if (crossCertBytes != null) {
            result = parseCrossCertificates(crossCertBytes);
          }
        }

        if (cacheEnabled) {
          searchCache.put(uri, result);
        }

      } else {
        // not an LDAP URI
        result = null;
      }
    } else if (gname.getType() == GeneralName.directoryName) {
      result = findCerts((Principal) gname.getName());
    } else {
      // unknown type
      result = null;
    }
    return result;
  }

  /**
   * Clears the search cache
   */
  public void clearCache() {
    searchCache.clear();
  }

  /**
   * The search cache is used by default. This flag indicates
   * if cache should be turned on/off
   */
  public void useCache(boolean flag) {
    cacheEnabled = flag;
  }
}
