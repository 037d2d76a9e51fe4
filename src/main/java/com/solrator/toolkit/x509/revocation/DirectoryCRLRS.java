/*
 * Fetches CRLs from LDAP directories for the distribution point names of a certificate. A
 * directoryName is searched in the ValidationInfo's default directory. An ldap URL's DN is
 * searched on the URL's own host when it names one, through a per-host directory created on demand
 * and kept in directoryByHost. searchDirectory reads the attribute named by the list kind, parses
 * each value as a CRL, and records searches that found none in invalidSearches. The same host, DN
 * and attribute are then not queried again until invalidSearchTimeout ms have passed. When the
 * requested kind finds nothing, the plain CRL kind is tried at the same place.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.LdapURL;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

public final class DirectoryCRLRS extends RevocationStore {

    /**
     * The window, in ms, during which a failed search key is skipped. It defaults to 10000; 0 lets
     * a failed search run again on the next call.
     */
    private int invalidSearchTimeout;
    /**
     * Maps "host:port" strings to the LdapDirectory used for ldap URLs naming that host. Guarded
     * by its own lock.
     */
    private Map directoryByHost;
    /**
     * Maps "host/dn/attribute" keys to the Long time a search found no CRLs. For directoryName
     * points the host is null, which StringBuffer appends as the text "null".
     */
    private Map invalidSearches = new HashMap();
    public static final int DEFAULT_INVALID_SEARCH_TIMEOUT = 10000;

    /**
     * Prefers the RFC 2253 form and falls back to getName when that conversion fails.
     */
    private static String formatDistinguishedName(Name name) {
        try {
            return name.getRFC2253String();
        } catch (RFC2253NameParserException e) {
            return name.getName();
        }
    }

    /**
     * Appends every value that parses as a CRL to crls and returns true if there was at least one.
     * A timeout, communication error or other naming error is traced and treated like an empty
     * result, so it also marks the search invalid.
     */
    private boolean searchDirectory(Collection crls, RevocationListKind kind, LdapDirectory directory, String urlHost, String dn) {
        String key = new StringBuffer().append(urlHost).append("/").append(dn).append("/").append(kind.getName()).toString();
        boolean crlBool = false;
        // Skip searches that recently located no CRLs
        synchronized (invalidSearches) {
            if (!invalidSearches.isEmpty()) {
                Long lastSearchTime = (Long)invalidSearches.get(key);
                if (lastSearchTime != null) {
                    // Example with a 10000 ms timeout: a failure recorded at t=1000 is skipped
                    // until t=11000. From then on the key is removed and the search runs again.
                    if (System.currentTimeMillis() < lastSearchTime.longValue() + invalidSearchTimeout) {
                        if (log.isBasicTraceEnabled()) {
                            trace(new StringBuffer().append("Not proceeding with known invalid directory search DN = '").append(dn).append("', attribute = '").append(kind).append("'").toString());
                        }
                        return false;
                    }
                    invalidSearches.remove(key);
                }
            }
        }

        if (log.isBasicTraceEnabled()) {
            trace(new StringBuffer().append("Retrieving CRLs from the Directory at DN = '").append(dn).append("', attribute = '").append(kind.getName()).append("'").toString());
        }

        byte[][] attributes = null;
        try {
            attributes = directory.getAttr(dn, kind.getName());
        } catch (TimeLimitExceededException tlee) {
            if (log.isBasicTraceEnabled()) {
                traceException("Could not retrieve CRLs due to a Directory timeout", tlee);
            }
        } catch (CommunicationException ce) {
            if (log.isBasicTraceEnabled()) {
                traceException("Could not retrieve CRLs due to an error communicating with the Directory", ce);
            }
        } catch (NamingException ne) {
            if (log.isBasicTraceEnabled()) {
                traceException("Directory search failed", ne);
            }
        }

        // attributes stays null after any caught directory error, so the loop then runs zero
        // times.
        for (int i = 0, len = attributes != null ? attributes.length : 0; i < len; i++) {
        	if (attributes[i] == null) {
        		continue;
        	}

        	// A null value or one that fails to parse is skipped, so one bad value does not lose
        	// the others.
        	X509CRL crl = null;
        	try {
        		crl = new InternalX509CRL(new X509CRL(attributes[i]));
        	} catch (CRLException e) {
        		if (log.isBasicTraceEnabled()) {
        			traceException("Invalid CRL structure found in Directory", e);
        		}
        		continue;
        	}

        	crls.add(crl);
        	crlBool = true;
        }
        // Starts the skip window for this host, DN and attribute.
        if (!crlBool) {
            synchronized (invalidSearches) {
                invalidSearches.put(key, new Long(System.currentTimeMillis()));
            }
            if (log.isBasicTraceEnabled()) {
                trace(new StringBuffer().append("This directory search DN = '").append(dn).append("', attribute '").append(kind).append("' did not locate ").append("any properly formatted CRLs; considering this an invalid directory search").toString());
            }
        }
        return crlBool;
    }

    protected String getName() {
        return "LDAP Directory revocation store";
    }

    /**
     * Returns the first distribution point that yields CRLs, or null. A missing default directory
     * means the user is offline, and nothing is searched. Names of other types, non-LDAP or
     * malformed URLs, URLs without a DN and unavailable hosts are skipped.
     */
    protected GeneralName getCrlsByType(Collection crls, RevocationListKind kind, GeneralNames distPoints) {
        LdapDirectory namespace = m_validationInfo.getDirectory();
        if (namespace == null) {
            if (log.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); Directory based revocation store will not be searched for CRLs");
            }
            return null;
        }
        for (Enumeration e = distPoints.getNames(); e.hasMoreElements();) {
            // The default directory is used unless an ldap URL names a host.
            LdapDirectory targetDirectory = namespace;
            String urlHost = null;
            String dn;
            GeneralName distPoint = (GeneralName)e.nextElement();
            LdapURL ldapURL = null;
            if (distPoint.getType() == GeneralName.directoryName) {
                trace(new StringBuffer().append("Searching under CRL Distribution point name '").append(distPoint).append("'").toString());
                Name rdn = (Name)distPoint.getName();
                dn = formatDistinguishedName(rdn);
            } else if (distPoint.getType() == GeneralName.uniformResourceIdentifier) {
                String urlString = distPoint.getName().toString();
                if (!LdapURL.isLdapURL(urlString)) {
                    continue;
                }
                trace(new StringBuffer().append("Searching under CRL Distribution point name '").append(distPoint).append("'").toString());
                try {
                    ldapURL = new LdapURL(urlString);
                } catch (Exception ex) {
                    if (log.isFineTraceEnabled()) {
                        traceException(new StringBuffer().append("LDAP URL is improperly formatted '").append(urlString).append("'; aborting search under this CRL distribution point name").toString(), ex);
                    }
                    continue;
                }
                if (log.isBasicTraceEnabled()) {
                    trace(new StringBuffer().append("CRL Distribution point name represents an LDAP URL '").append(urlString).append("'").toString());
                }
                Name rdn = ldapURL.getDN();
                if (rdn == null) {
                    if (log.isFineTraceEnabled()) {
                        trace("LDAP URL does not contain a distinguished name (distribution point name); aborting search under this CRL distribution point name");
                    }
                    continue;
                }
                dn = formatDistinguishedName(rdn);
                // A URL without a host leaves urlHost null and searches the default directory.
                if (ldapURL.getHost() != null) {
                    urlHost = new StringBuffer().append(ldapURL.getHost()).append(":").append(ldapURL.getPort()).toString();
                    synchronized (directoryByHost) {
                        LdapDirectory hostDirectory = (LdapDirectory)directoryByHost.get(urlHost);
                        // A cached host directory is reused only while it reports itself
                        // available. Otherwise a new one is built. If that one is also
                        // unavailable, this distribution point is skipped and nothing is cached.
                        if (hostDirectory == null || !hostDirectory.isAvailable()) {
                            hostDirectory = new JNDIDirectory(ldapURL.getHost(), ldapURL.getPort());
                            if (!hostDirectory.isAvailable()) {
                                if (log.isFineTraceEnabled()) {
                                    trace("LDAP URL references a Directory that is not available");
                                }
                                continue;
                            }
                            directoryByHost.put(new StringBuffer().append(ldapURL.getHost()).append(":").append(ldapURL.getPort()).toString(), hostDirectory);
                            // Copies the default directory's connection and search timeouts, so a
                            // per-host directory waits as long as the default one.
                            if (targetDirectory instanceof JNDIDirectory) {
                                try {
                                    JNDIDirectory defaultJndi = (JNDIDirectory)targetDirectory;
                                    JNDIDirectory hostJndi = (JNDIDirectory)hostDirectory;
                                    hostJndi.setConnectionTimeout(defaultJndi.getConnectionTimeout());
                                    hostJndi.setSearchTimeout(defaultJndi.getSearchTimeout());
                                } catch (ClassCastException classcastexception) {}
                            }
                        }
                        targetDirectory = hostDirectory;
                    }
                }
            } else {
                continue;
            }
            // The requested kind is tried first; each search has its own invalid-search key.
            if (searchDirectory(crls, kind, targetDirectory, urlHost, dn)) {
                return distPoint;
            }

            // Falls back to the plain CRL attribute, unless the requested kind already is CRL,
            // compared by name.
            if (!kind.getName().equals(RevocationListKind.CRL.getName()) && searchDirectory(crls, RevocationListKind.CRL, targetDirectory, urlHost, dn))
            {
                return distPoint;
            }

        }
        return null;
    }

    /**
     * A negative timeout is stored as 0.
     */
    public void setInvalidSearchTimeout(int timeout) {
        if (timeout < 0) {
            invalidSearchTimeout = 0;
        } else {
            invalidSearchTimeout = timeout;
        }
    }

    public int getInvalidSearchTimeout() {
        return invalidSearchTimeout;
    }

    public DirectoryCRLRS(ValidationInfo validationInfo) {
        super(validationInfo);
        directoryByHost = new HashMap();
        invalidSearchTimeout = 10000;
    }

    final String getLogPrefix() {
        return "DirectoryCRLRS";
    }
}
