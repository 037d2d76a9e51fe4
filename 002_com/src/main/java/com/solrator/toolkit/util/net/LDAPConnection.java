package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.LdapURL;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;

/**
 * Looks up directory attribute values for an entry named by a GeneralName, either on the
 * configured directory or on one named by an LDAP URL. Directories created from URLs are cached
 * per instance by host:port.
 */
public class LDAPConnection {

    // the object used for tracing
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.net.LDAPConnection", "LDAPConnection");

    private int readTimeout;
    private int connectTimeout;

    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Keys are "host:port" strings taken from LDAP URLs; every access happens under synchronized
     * (directoryCache).
     */
    private Map directoryCache;

    private ValidationInfo validationInfo;

    /**
     * Obtain the name of the store.
     * @return The store name
     */
    final String getStoreName() {
        return "DirectoryCRLRS";
    }

    /**
     * Creates a new LDAPConnection. Read and connect timeouts are taken from the user configuration settings,
     * or set at 10 seconds each if those are not available.
     */
    public LDAPConnection(ValidationInfo vi) {
        // vi may be null here, because the resulting NullPointerException is caught below and the
        // defaults apply.
        this.validationInfo = vi;
        directoryCache = new HashMap();

        try {
            // Both timeouts take the LDAP receive timeout. A null anywhere in the settings chain
            // falls back to 10000 ms.
            this.connectTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings().getLDAPReceiveTimeout();
            this.readTimeout = validationInfo.getClientSettings().getUser().getUserConfigSettings().getLDAPReceiveTimeout();
        } catch (NullPointerException e) {
            traceLog.trace("LDAPConnection():  NullPointer encountered when trying to set timeout values, using default value of 10000 ms");
            connectTimeout = DEFAULT_TIMEOUT;
            readTimeout = DEFAULT_TIMEOUT;
        }
    }

    /**
     * Obtain a list of values from the specified directory entry and attribute. LDAP URLs may be inspected to discover a different directory server that should be used. When this occurs, the directory server may be cached by this class. (This is only done if the <code>RSInternalDirCreate</code> value is
     * enabled in the user-configuration settings.)
     * @param dirAttribute the directory attribute to obtain
     * @param subjectNames A set of <code>GeneralNames</code>. This list is searched for Ldap Names and LDAP URLs. The first usable Ldap Name or LDAP URL specifies the directory entry (and, for an LDAP URL, possibly a different directory server) to retrieve data from. Data from only a single
     * directory entry is retrieved. If none is found, nothing is done.
     * @return All values of the specified directory attribute or <code>null</code> if the attribute contains no values. The first value in the returned array is the first encountered in the directory.
     */
    public byte[][] getAttributeByType(LDAPAttributeType dirAttribute, GeneralNames subjectNames) {

        // Without a directory nothing is searched, whatever names are given.
        LdapDirectory directory = validationInfo.getDirectory();
        if (null == directory) {
            traceLog.trace("No Directory (user is offline); Directory based revocation store will not be searched");
            return null;
        }

        // search the appropriate ldap server for the first usable GeneralName in the list
        String entryDN = null;
        String newDirectoryName = null;
        // Only the first usable name is queried. The loop returns on it even if that query yields
        // null, and later names are never tried.
        for (Enumeration e = subjectNames.getNames(); e.hasMoreElements();) {

            // get the current name
            GeneralName subjectName = (GeneralName) e.nextElement();

            // the name of the directory that will be searched,
            // if a different one from the original one passed in,
            // null by default
            newDirectoryName = null;

            // only continue if this is an Ldap Name or an LDAP URL
            if (subjectName.getType() == GeneralName.directoryName) {
                traceLog.trace("Searching under Ldap Name '" + subjectName + "'");

                // A directoryName entry is looked up on the configured directory.
                entryDN = formatDn((Name) subjectName.getName());
            } else if (subjectName.getType() == GeneralName.uniformResourceIdentifier) {
                // The name represents an LDAP URL, optionally including a
                // directory name that specifies the entry to look for the attribute(s)
                String LDAPURLName = subjectName.getName().toString();
                // URIs that are not LDAP URLs are skipped, as are malformed ones and, below, those
                // without a DN.
                if (!LdapURL.isLdapURL(LDAPURLName)) {
                    continue;
                }
                traceLog.trace("Searching for following name '" + subjectName + "'");
                LdapURL ldapURL = null;
                try {
                    ldapURL = new LdapURL(LDAPURLName);
                } catch (Exception e_url) {
                    if (traceLog.isFineTraceEnabled()) {
                        traceLog.trace("LDAP URL is improperly formatted '" + LDAPURLName + "'; aborting search under this name", e_url);
                    }
                    continue;
                }
                if (traceLog.isBasicTraceEnabled()) {
                    traceLog.trace("Ldap Name represents an LDAP URL '" + LDAPURLName + "'");
                }

                Name dn = ldapURL.getDN();

                if (dn == null) {
                    if (traceLog.isFineTraceEnabled()) {
                        traceLog.trace("LDAP URL does not contain a distinguished name (distribution point name); aborting search under this" + " name");
                    }
                    continue;
                }

                // format the dn
                entryDN = formatDn(dn);

                String ldapHostTemp = ldapURL.getHost();

                // Should we create a new directory connection, based on the
                // LDAP URL, or just use the client's configured search directory?
                boolean shouldCreateInternalDirConnection;
                // Missing settings default to allowing a connection to the URL's own server.
                try {
                    shouldCreateInternalDirConnection = validationInfo.getClientSettings().getUser().getUserConfigSettings().isRSInternalDirCreateEnabled();
                } catch (NullPointerException ne) {
                    shouldCreateInternalDirConnection = true;
                }

                // if there is an ldap host & we want to create an internal dir connection, see if we can return one
                if ((ldapHostTemp != null) && shouldCreateInternalDirConnection) {
                    newDirectoryName = ldapURL.getHost() + ":" + ldapURL.getPort();
                    synchronized (directoryCache) {
                        LdapDirectory cachedDirectory = (LdapDirectory) directoryCache.get(newDirectoryName);
                        // A cached directory is reused only while it is available. Otherwise a new
                        // one is created and, if available, replaces the entry.
                        if ((cachedDirectory != null) && cachedDirectory.isAvailable()) {
                            directory = cachedDirectory;
                        } else {
                            JNDIDirectory cachedRSDirectory = new JNDIDirectory(ldapURL.getHost(), ldapURL.getPort());
                            if (cachedRSDirectory.isAvailable()) {
                                directoryCache.put(ldapURL.getHost() + ":" + ldapURL.getPort(), cachedRSDirectory);

                                // determine if the Directory is a JNDIDirectory - if it is then get it's timeout values
                                if (directory instanceof JNDIDirectory) {
                                    try {
                                        JNDIDirectory jndiD = (JNDIDirectory) directory;
                                        // set the timeout equal to the client timeout on the new one
                                        cachedRSDirectory.setConnectionTimeout(jndiD.getConnectionTimeout());
                                        cachedRSDirectory.setSearchTimeout(jndiD.getSearchTimeout());
                                    } catch (ClassCastException cce) {
                                        // use default timeout
                                    }
                                }
                                directory = cachedRSDirectory;
                            } else {
                                if (traceLog.isFineTraceEnabled()) {
                                    traceLog.trace("LDAP URL references a Directory that is not available");
                                }
                                // An unreachable URL server skips this name rather than falling
                                // back to the configured directory.
                                continue;
                            }
                        }
                    }
                }
            } else {
                // Other GeneralName types are ignored.
                continue;
            }

            // we have a directory and a dn
            // retrieve the data from the directory
            return retrieveAttribute(dirAttribute, directory, newDirectoryName, entryDN);
        }
        // no usable name was found, so return null
        return null;
    }

    /**
     * Retrieve an attribute from the given directory and distinguished name.
     * @param dirAttribute The CertAttribute to get data for.
     * @param directory The directory to query.
     * @param newDirectoryName the name of the directory
     * @param entryDN the Distinguished Name of the entry to retrieve data from
     * @return A byte[][] containing the data.
     */
    private byte[][] retrieveAttribute(LDAPAttributeType dirAttribute, LdapDirectory directory, String newDirectoryName, String entryDN) {
        if (traceLog.isBasicTraceEnabled()) {
            traceLog.trace("Retrieving Data from the Directory at DN = '" + entryDN + "', attribute = '" + dirAttribute.getDirectoryAttributeName()
                    + "'");
        }

        // Directory failures are traced and turned into null, so callers cannot tell a failed
        // search from an empty attribute.
        byte[][] rtn = null;
        // TimeLimitExceededException and CommunicationException are subclasses of NamingException,
        // so their catches must come first to be reachable.
        try {
            rtn = directory.getAttr(entryDN, dirAttribute.getDirectoryAttributeName());
        } catch (TimeLimitExceededException e) {
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("Could not retrieve data due to a Directory timeout", e);
            }
        } catch (CommunicationException e) {
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("Could not retrieve data due to an error communicating with the Directory", e);
            }
        } catch (NamingException e) {
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("Directory search failed", e);
            }
        }
        return rtn;
    }

    /**
     * Returns the RFC 2253 String representation of a Name value. If it cannot be obtained, then the Name's getName() value is used.
     * @param ldapName the LDAP Name to format as a String
     * @return A String-representation of the Name.
     */
    private static String formatDn(Name ldapName) {
        String dn = "";
        try {
            dn = ldapName.getRFC2253String();
        } catch (RFC2253NameParserException e) {
            // fall back to the non-RFC 2253 form of the name
            dn = ldapName.getName();
        }
        return dn;
    }

    /**
     * Set the directory read timeout
     * @param timeout The read timeout, in milliseconds
     */
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        // Negative timeouts are clamped to zero.
        if (this.readTimeout < 0) {
            this.readTimeout = 0;
        }
    }

    /**
     * Obtain the read timeout used for the Directory
     * @return The directory read timeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Set the connection timeout for the Directory
     * @param timeout the directory connection timeout, in milliseconds
     */
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        // Negative timeouts are clamped to zero.
        if (this.connectTimeout < 0) {
            this.connectTimeout = 0;
        }
    }

    /**
     * Accessor method to the connect timeout for the Directory
     * @return The directory connection timeout, in milliseconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }
}
