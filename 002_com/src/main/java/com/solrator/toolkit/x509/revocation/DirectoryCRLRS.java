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

/**
 * The Directory Revocation Store instances represents a directory based
 * revocation store. This revocation store handles CRL distribution point names
 * which represent a Distinguished Name, or an LDAP URL which contains a
 * Distinguished Name.
 * <P>
 * An LDAP URL that names a host causes the search to be done against a
 * directory connection to that host and port, if creating such connections
 * is enabled and the directory is available; otherwise the default directory
 * is searched.
 * <P>
 * Unless specified otherwise, the lifetime, in milliseconds, of a useless
 * directory search is ten seconds. This value can be changed using
 * <code>setInvalidSearchTimeout</code>.
 * <P>
 * If a directory search (directory, DN and attribute) does not return any
 * properly formatted CRLs, the time of that search is recorded, and the same
 * search is not repeated until the invalid search timeout has elapsed.
 * <P>
 * Note: The results of each type of CRL search are recorded separately; an
 * invalid search of one directory attribute has no effect on searches of
 * other attributes.
 */

public final class DirectoryCRLRS extends RevocationStore {

    /**
     * The default time, in milliseconds, which searches against directory CRL
     * distribution points are invalidated for, which is 10 seconds (10,000
     * milliseconds)
     */
    public final static int DEFAULT_INVALID_SEARCH_TIMEOUT = 10000;

    /**
     * A Map of the times (Long values) of invalid searches, keyed by the
     * concatenated directory host, DN and attribute name of each search
     */
    private Map invalidSearchTimes = new HashMap();

    /**
     * A Map of JNDIDirectory instances identified by a concatenation
     * of the host name and port of the LDAP server
     */
    private Map directoryConnections = new HashMap();

    /**
     * The time, in milliseconds, which searches against directory CRL
     * distribution points are invalidated for 
     */
    private int invalidSearchTimeout = DEFAULT_INVALID_SEARCH_TIMEOUT;

    @Override
    final String getLogPrefix() {
        return "DirectoryCRLRS";
    }

    public DirectoryCRLRS(ValidationInfo validationInfo) {
        super(validationInfo);
    }

    /**
     * Returns the time, in milliseconds, which searches against directory CRL
     * distribution points are invalidated for
     * 
     * @return The time, in milliseconds, which searches against directory CRL
     *         distribution points are invalidated for.
     */
    public int getInvalidSearchTimeout() {

        return invalidSearchTimeout;
    }

    /**
     * Sets the time, in milliseconds, which searches against directory CRL
     * distribution points are invalidated for
     * 
     * @param invalidTimeout
     *            The time, in milliseconds, which searches against directory
     *            CRL distribution points are invalidated for. Specifying a
     *            negative time disables the mechanism.
     */
    public void setInvalidSearchTimeout(int invalidTimeout) {

        // A timeout of zero turns off skipping. For a time t recorded earlier, now < t + 0 fails,
        // so every search is retried.
        if (invalidTimeout < 0) {
            invalidSearchTimeout = 0;
        } else {
            invalidSearchTimeout = invalidTimeout;
        }
    }

    /**
     * Returns null when there is no default directory. Names are tried in order. A directoryName
     * is searched in the default directory, and an LDAP URL with a DN is searched in the directory
     * it names or in the default one. Every other name is skipped. The CRLs of the first name that
     * yields any are added to crlsTarget, and that name is returned.
     */
    @Override
    protected GeneralName getCrlsByType(Collection crlsTarget,
            CRLType desiredType, GeneralNames distPointNames) {

        Collection crlSet = crlsTarget;
        LdapDirectory defaultDir = m_validationInfo.getDirectory();
        if (defaultDir == null) {
            if (LOG.isBasicTraceEnabled()) {
                trace("No Directory (user is offline); "
                        + "Directory based revocation store will not be searched for CRLs");
            }
            return null;
        }
        Name dname = null;
        Enumeration namesEnum = distPointNames.getNames();
        while (namesEnum.hasMoreElements()) {

            // Stays null for the default directory, so its invalid-search keys start with "null/".
            String dirHost = null;
            LdapDirectory searchDir = defaultDir;
            GeneralName gname = (GeneralName) namesEnum.nextElement();
            String dn = null;

            if (gname.getType() == GeneralName.directoryName) {
                trace("Searching under CRL Distribution point name '" + gname
                        + "'");
                dn = nameToString((Name) gname.getName());
            } else if (gname.getType() == GeneralName.uniformResourceIdentifier) {
                String url = gname.getName().toString();

                if (!LdapURL.isLdapURL(url)) {
                    continue;
                }

                trace("Searching under CRL Distribution point name '" + gname
                        + "'");

                LdapURL ldapURL = null;
                try {
                    ldapURL = new LdapURL(url);
                } catch (Exception e) {

                    if (LOG.isFineTraceEnabled()) {
                        trace("LDAP URL is improperly formatted '" + url
                                + "'; aborting search under this CRL distribution point name", e);
                    }
                    continue;
                }

                if (LOG.isBasicTraceEnabled()) {
                    trace("CRL Distribution point name represents an LDAP URL '"
                            + url + "'");
                }

                dname = ldapURL.getDN();
                // An LDAP URL without a DN cannot be searched and is skipped.
                if (dname == null) {

                    if (LOG.isFineTraceEnabled()) {
                        trace("LDAP URL does not contain a distinguished name "
                                + "(distribution point name); aborting search under this CRL distribution point name");
                    }
                    continue;
                }

                dn = nameToString(dname);

                boolean connectToSpecifiedURL = true;

                // Any null along this settings chain keeps the default of connecting to the named
                // host.
                try {
                    connectToSpecifiedURL = m_validationInfo.getClientSettings()
                            .getUser().getUserConfigSettings()
                            .isRSInternalDirCreateEnabled();
                } catch (NullPointerException e) {
                    // no user configuration available; keep the default
                }

                // Connections are cached per host:port and reused while available. An existing but
                // unavailable one is replaced by a new connection. If the new one is not available
                // either, this name is skipped rather than searched in the default directory.
                if (ldapURL.getHost() != null && connectToSpecifiedURL) {
                    dirHost = ldapURL.getHost() + ":" + ldapURL.getPort();

                    synchronized (directoryConnections) {
                        LdapDirectory existingDirectory = (LdapDirectory) directoryConnections
                                .get(dirHost);
                        if (existingDirectory != null
                                && existingDirectory.isAvailable()) {
                            searchDir = existingDirectory;
                        } else {
                            JNDIDirectory newDirectory = new JNDIDirectory(ldapURL.getHost(),
                                    ldapURL.getPort());

                            if (!newDirectory.isAvailable()) {

                                if (LOG.isFineTraceEnabled()) {
                                    trace("LDAP URL references a Directory that is not available");
                                }
                                continue;
                            } else {
                                directoryConnections.put(ldapURL.getHost()
                                        + ":" + ldapURL.getPort(), newDirectory);

                                // searchDir still holds the default directory here, so a new
                                // connection inherits its connection and search timeouts only when
                                // that directory is a JNDIDirectory.
                                if (searchDir instanceof JNDIDirectory) {
                                    try {
                                        JNDIDirectory oldDirectory = (JNDIDirectory) searchDir;
                                        newDirectory
                                                .setConnectionTimeout(oldDirectory
                                                        .getConnectionTimeout());
                                        newDirectory
                                                .setSearchTimeout(oldDirectory
                                                        .getSearchTimeout());
                                    } catch (ClassCastException e) {
                                        // timeouts are not copied
                                    }
                                }

                                searchDir = newDirectory;
                            }
                        }
                    }
                }
            } else {
                continue;
            }

            // If the attribute of the requested type yields nothing, the full CRL attribute is
            // searched as a fallback.
            if (searchDirectory(crlSet, desiredType, searchDir, dirHost, dn)) {
                return gname;
            }
            String alternateAttrName = desiredType.getDirectoryAttributeName();
            String fullAttrName = CRLType.FULL_CRL.getDirectoryAttributeName();
            // Skips the fallback when the requested type already uses the full CRL attribute,
            // which would only repeat the same search.
            if (!alternateAttrName.equals(fullAttrName)) {
                if (searchDirectory(crlSet, CRLType.FULL_CRL, searchDir, dirHost, dn)) {
                    return gname;
                }
            }

        }
        return null;
    }

    @Override
    protected String getName() {

        return "LDAP Directory revocation store";
    }

    /**
     * Returns true when at least one CRL parsed. Searches that found none are remembered under
     * directory/DN/attribute and are not retried until the timeout passes. For example, a failure
     * recorded at 1000 ms with a 10000 ms timeout blocks the same search while the clock is below
     * 11000 ms. An expired record is removed when it is next checked.
     */
    private boolean searchDirectory(Collection crlSet, 
            CRLType desiredType, LdapDirectory searchDir, String dirHost, String dn) {

        String waitKey = dirHost + "/" + dn + "/"
                + desiredType.getDirectoryAttributeName();

        synchronized (invalidSearchTimes) {
            if (!invalidSearchTimes.isEmpty()) {
                Long t = (Long) invalidSearchTimes.get(waitKey);

                if (t != null) {
                    if (System.currentTimeMillis() < (t.longValue() + invalidSearchTimeout)) {
                        if (LOG.isBasicTraceEnabled()) {
                            trace("Not proceeding with known invalid directory search DN = '"
                                    + dn
                                    + "', " + "attribute = '" + desiredType + "'");
                        }
                        return false;
                    } else {
                        invalidSearchTimes.remove(waitKey);
                    }
                }
            }

        }

        if (LOG.isBasicTraceEnabled()) {

            trace("Retrieving CRLs from the Directory at DN = '" + dn
                    + "', " + "attribute = '"
                    + desiredType.getDirectoryAttributeName() + "'");

        }

        byte[][] encodedCRLs = null;

        // Directory errors are traced and treated as an empty result, so they also mark the search
        // invalid.
        try {
            encodedCRLs = searchDir.getAttr(dn,
                    desiredType.getDirectoryAttributeName());
        } catch (TimeLimitExceededException e) {

            if (LOG.isBasicTraceEnabled()) {

                trace("Could not retrieve CRLs due to a Directory timeout", e);

            }

        } catch (CommunicationException e) {
            if (LOG.isBasicTraceEnabled()) {

                trace("Could not retrieve CRLs due to an error communicating with the Directory", e);
            }

        } catch (NamingException e) {
            if (LOG.isBasicTraceEnabled()) {

                trace("Directory search failed", e);
            }

        }

        boolean crlsFound = false;
        int n = (encodedCRLs == null ? 0 : encodedCRLs.length);
        for (int i = 0; i < n; i++) {
            // Null values and unparsable CRLs are skipped without discarding the others.
            if (encodedCRLs[i] == null) {
                continue;
            }
            InternalX509CRL crl = null;

            try {
                crl = new InternalX509CRL(new X509CRL(encodedCRLs[i]));
            } catch (CRLException e) {

                if (LOG.isBasicTraceEnabled()) {

                    trace("Invalid CRL structure found in Directory", e);
                }

                continue;
            }

            crlSet.add(crl);
            crlsFound = true;
        }

        if (!crlsFound) {

            synchronized (invalidSearchTimes) {
                invalidSearchTimes.put(waitKey, new Long(System
                        .currentTimeMillis()));
            }

            if (LOG.isBasicTraceEnabled()) {
                trace("This directory search DN = '" + dn + "', "
                        + "attribute '" + desiredType + "' did not locate any properly "
                        + "formatted CRLs; considering this an invalid directory search");

            }

        }
        return crlsFound;

    }

    /**
     * Converts a Name instance into a String, using RFC 2253 rules if the
     * conversion is successful
     */
    private static String nameToString(Name dname) {
        // Falls back to the plain name string when the RFC 2253 form cannot be produced.
        try {
            return dname.getRFC2253String();
        } catch (RFC2253NameParserException rfc2253e) {
            return dname.getName();
        }
    }

}
