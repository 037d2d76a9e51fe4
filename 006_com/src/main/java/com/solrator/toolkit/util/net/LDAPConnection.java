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
 * The LDAPConnection object provides an interface for querying DN attributes
 * for a given DN.
 */
public class LDAPConnection
{

//BEGIN FUNCTION LDAPConnection::LOG
    /**
     * Reference to out trace log.
     */
    private static TraceLog          log = TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.util.net.LDAPConnection", 
            "LDAPConnection");
//END FUNCTION LDAPConnection::LOG

    private int readTimeout;
    
    private int connectTimeout;

    /**
     * Fallback, in milliseconds, for both timeouts when the client settings cannot be reached.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

    //BEGIN FUNCTION LDAPConnection::DEFAULT_STORE_NAME
    /**
     * Returns the name of the default revocation store, DirectoryCRLRS.
     */
    final String                     getStoreName() { return "DirectoryCRLRS"; }
    //END FUNCTION LDAPConnection::DEFAULT_STORE_NAME

    /**
     * Reference to our directory cache.
     */
    private Map             directoryCache;

    /**
     * A reference to a ValidationInfo that we can use to get at other
     * things related to the validation of a cert.
     */
    private ValidationInfo  validationInfo;


    //BEGIN FUNCTION LDAPConnection::LDAPConnection(ValidationInfo)
    /**
     * Construct an LDAPConnection for the given validation information.
     */
    public LDAPConnection(ValidationInfo vInfo)
    {
        validationInfo = vInfo;

        // The cache belongs to this instance and is keyed by "host:port". Directories created for
        // LDAP URL names are reused only by later calls on this object.
        directoryCache = new HashMap();

        // A null anywhere in the settings chain (client settings, user or config) lands in the
        // catch below. Both timeouts then fall back to DEFAULT_TIMEOUT, which is 10000 ms.
        try
        {
            connectTimeout = validationInfo.getClientSettings().getUser().
                getUserConfigSettings().getLDAPReceiveTimeout();
            readTimeout = validationInfo.getClientSettings().getUser().
                getUserConfigSettings().getLDAPReceiveTimeout();
        }
        catch (NullPointerException npe) 
        {
            log.trace("LDAPConnection():  NullPointer encountered when trying " +
                      "to set timeout values, using default value of " +
                      DEFAULT_TIMEOUT + " ms");

            connectTimeout = DEFAULT_TIMEOUT;
            readTimeout = DEFAULT_TIMEOUT;
        }
    }
    //END FUNCTION LDAPCONNECTION::LDAPCONNECTION

    /**
     * Get the attribute specified from the Directory entry of the first
     * usable name in the given list (a DN or an LDAP URL).
     *
     *
     * @param nameList a list of candidate distinguished names and other names to
     * search in order to find results for the requested attribute.
     *
     * @see iaik.asn1.structures.Name#getRFC2253String()
     */
    public byte[][] getAttributeByType(
        //BEGIN ARGUMENTS :: getAttributeByType
        LDAPAttributeType      attributeType,
        GeneralNames           nameList)
        //END ARGUMENTS :: getAttributeByType
    {
        //BEGIN CODE :: getAttributeByType
        LdapDirectory dir = 
            this.validationInfo.getDirectory();

        // No directory means offline. Null is returned before the name list is looked at, so
        // callers cannot tell "offline" from "attribute not found".
        if (dir == null)
        {
            log.trace("No Directory (user is offline); Directory based " +
                        "revocation store will not be searched");

            return (byte[][]) null;
        }
        
        Enumeration nameEnum = nameList.getNames();
        // Names are tried in list order. Non-LDAP URIs, malformed URLs, URLs without a DN,
        // unavailable URL hosts and other name types are skipped in favour of the next name.
        while (nameEnum.hasMoreElements())
        {

            // Stays null unless a URL host selected a cached or new directory. It is only passed
            // through to retrieveAttributes.
            String key = null;
            // Starts as the configured directory; only an LDAP URL with a usable host can replace
            // it.
            LdapDirectory directory = dir;
            String dirName = null;
            
            GeneralName name = (GeneralName)nameEnum.nextElement();
            
            switch (name.getType())
            {

            //
            // DN
            //
            case GeneralName.directoryName:
                log.trace("Searching under Ldap Name '" + name + "'");

                // Normalize (according to RFC 2253) the DN search key
                dirName = toRfc2253Name((Name)name.getName());
                break;

            //
            // URI
            //
            case GeneralName.uniformResourceIdentifier:
                String str = name.getName().toString();

                // Check indeed that we have an LDAP URL. Otherwise skip it.
                if (!LdapURL.isLdapURL(str))
                {
                    // A URI that is not an LDAP URL is skipped, not treated as an error.
                    continue;
                }
                log.trace("Searching for following name '" + name + "'");
                
                
                // 
                // Read in the LDAP URL and determine if we should be
                // using this Directory
                //
                LdapURL ldapURL = null;
                try
                {
                    ldapURL = new LdapURL(str);
                }
                catch (Exception e)
                {
                    if (log.isFineTraceEnabled())
                    {
                        log.trace("LDAP URL is improperly formatted '" + str + "'; aborting search under this name", e);
                    }

                    // A malformed URL only skips this name; the search goes on with the next one.
                    continue;
                }

                if (log.isBasicTraceEnabled())
                {
                    log.trace("Ldap Name represents an LDAP URL '"+ str + "'");
                }

                // Check that we have a DN in our LDAP URL 
                Name urlDN = ldapURL.getDN();
                if (urlDN == null)
                {
                    if (log.isFineTraceEnabled())
                    {
                        log.trace("LDAP URL does not contain a distinguished " +
                            "name (distribution point name); aborting search " +
                            "under this name");
                    }

                    // The URL's DN is the entry to read, so a URL without one gives nothing to
                    // search.
                    continue;
                }

                // Normalize (according to RFC 2253) the DN search key
                dirName = toRfc2253Name(urlDN);

                //
                // Now on to the Host component of the URL.  If we should use a
                // Directory based on the information in the URL, then we look
                // our Directory cache and use/create if necessary.
                //
                String urlHost = ldapURL.getHost();
                // Defaults to true, so the URL host is still used if the settings chain holds a
                // null.
                boolean useURL = true;
                try
                {
                    useURL = 
                        validationInfo.getClientSettings().getUser().
                            getUserConfigSettings().isRSInternalDirCreateEnabled();
                }
                catch (NullPointerException e) { }
                
                // A URL without a host, or with internal directory creation disabled, reads its DN
                // from the configured directory instead.
                if ( (urlHost != null) && (useURL) )
                {
                    // Cache key, for example host "dir1" with port 389 gives "dir1:389".
                    key  = new StringBuffer().
                        append(ldapURL.getHost()).
                        append(":").
                        append(ldapURL.getPort())
                            .toString();

                    // The lock spans lookup, availability check, creation and insertion. This
                    // keeps two threads from each creating and caching a directory for the same
                    // key.
                    synchronized (directoryCache)
                    {
                        LdapDirectory cachedDir = (LdapDirectory)directoryCache.get(key);
                        // A cached directory that has become unavailable is replaced by a new one,
                        // not removed. If the new one is also unavailable, the stale entry stays
                        // cached.
                        if ( (cachedDir != null) && 
                             (cachedDir.isAvailable()) )
                        {
                            // Found the Directory and it is available
                            directory = cachedDir;
                        }
                        else
                        {
                            // Make new Directory and cache it
                            JNDIDirectory tempDir = new JNDIDirectory(
                                    ldapURL.getHost(), ldapURL.getPort());
                            
                            // Check to see that the Directory is available -- don't
                            // use it or cache it if not
                            if (!tempDir.isAvailable())
                            {
                                if (log.isFineTraceEnabled())
                                {
                                    log.trace("LDAP URL references a Directory that is not available");
                                }

                                // This exits the lock and moves on to the next name, so an
                                // unavailable directory is never cached.
                                continue;
                            }
                            
                            directoryCache.put(
                                new StringBuffer().
                                    append(ldapURL.getHost()).
                                    append(":").
                                    append(ldapURL.getPort())
                                        .toString(),
                                    tempDir);

                            // If our original dir was a JNDIDirectory
                            // then "inherit" its timeouts for the new
                            // Directory.
                            if (directory instanceof JNDIDirectory)
                            {
                                // Timeouts are copied only when the configured directory is a
                                // JNDIDirectory. Otherwise the new directory keeps whatever its
                                // constructor set.
                                try
                                {
                                    JNDIDirectory tempOldDir = 
                                        (JNDIDirectory)directory;

                                    tempDir.setConnectionTimeout(
                                        tempOldDir.getConnectionTimeout());
                                    tempDir.setSearchTimeout(
                                        tempOldDir.getSearchTimeout());
                                }
                                catch (ClassCastException cce) { }
                            }

                            directory = tempDir;
                        }
                    }
                }
                break;

            //
            // Other name forms are not searched
            //
            default:
                continue;
            }
            
            // Returns after the first searchable name even when the result is null; later names in
            // the list are not tried.
            return retrieveAttributes(attributeType, directory, key, dirName);
        }
        // Reached when the list is empty or every name was skipped.
        return (byte[][]) null;
        //END CODE :: getAttributeByType
    }


    /**
     * Reads the given attribute of the entry at dirName from the directory.
     * Returns null if the search fails.
     */
   private byte[][] retrieveAttributes(
       //BEGIN ARGUMENTS :: retrieveAttributes
       LDAPAttributeType entryType, 
       LdapDirectory directory, String key, String dirName)
       //END ARGUMENTS :: retrieveAttributes
   {
       //BEGIN CODE :: retrieveAttributes
       // Search repository for the DN given.
       if (log.isBasicTraceEnabled())
           log.trace(
               (new StringBuffer()).append("Retrieving Data from the Directory at ")
               .append("DN = '").append(dirName).append("', ")
               .append("attribute = '")
               .append(entryType.getDirectoryAttributeName()).append("'")
               .toString());

       // Try the search.
       byte[][] value = (byte[][]) null;
       // Timeout, communication and other naming failures are logged and all yield null, so a
       // failed search looks like a missing attribute. Runtime exceptions from getAttr are not
       // caught here.
       try
       {
            value = directory.getAttr(dirName, entryType.getDirectoryAttributeName());
       }
       catch (TimeLimitExceededException tle)
       {
            if (log.isBasicTraceEnabled())
            {
                log.trace("Could not retrieve data due to a Directory " +
                        "timeout", tle);
            }
       }
       catch (CommunicationException ce)
       {
            if (log.isBasicTraceEnabled())
            {
                log.trace("Could not retrieve data due to an error " +
                    "communicating with the Directory", ce);
            }
       }
       catch (NamingException ne)
       {
            if (log.isBasicTraceEnabled())
            {
                log.trace("Directory search failed", ne);
            }
       }

       // Return retrieved attribute as a byte array.
       return value;
       //END CODE :: retrieveAttributes
   }

   /**
    * RFC 2253 normalize the given name.
    * In case of a parsing error the name is simply returned as is.
    *
    */
   private static String toRfc2253Name(
           //BEGIN ARGUMENTS :: toRfc2253Name
           Name name)
           //END ARGUMENTS :: toRfc2253Name
   {
       //BEGIN CODE :: toRfc2253Name
       try
       {
           return name.getRFC2253String();
       }
       catch (RFC2253NameParserException e)
       {
           // On a parse failure the name's own string form is used, so the search still runs with
           // an unnormalized DN.
           return name.getName();
       }
       //END CODE :: toRfc2253Name
   }

    //BEGIN FUNCTION LDAPConnection::setReadTimeout(int)
    /**
     * Sets the socket read timeout of the receiving connection.  This value
     * might be unused in some connections.
     *
     * @param ms the time to wait in milliseconds
     */
    public void setReadTimeout(
        //BEGIN ARGUMENTS :: setReadTimeout
        int ms)
        //END ARGUMENTS :: setReadTimeout
    {
        //BEGIN CODE :: setReadTimeout
        readTimeout = ms;
        // Negative values clamp to 0, e.g. -5 becomes 0.
        if (readTimeout < 0)
        {
            readTimeout = 0;
        }
        //END CODE :: setReadTimeout
    }
    //END FUNCTION LDAPCONNECTION::SETREADTIMEOUT
    
    //BEGIN FUNCTION LDAPConnection::getReadTimeout()
    /**
     * Gets the socket read timeout of the receiving connection.
     *
     * @return the time waited before an exception is thrown in milliseconds
     */
    public int getReadTimeout()
    {
        //BEGIN CODE :: getReadTimeout
        return readTimeout;
        //END CODE :: getReadTimeout
    }
    //END FUNCTION LDAPCONNECTION::GETREADTIMEOUT
    
    //BEGIN FUNCTION LDAPConnection::setConnectTimeout(int)
    /**
     * Sets the connection timeout of the receiving connection.
     *
     * @param ms the time to wait in milliseconds
     */
    public void setConnectTimeout(
            //BEGIN ARGUMENTS :: setConnectTimeout
            int ms)
            //END ARGUMENTS :: setConnectTimeout
    {
        //BEGIN CODE :: setConnectTimeout
        connectTimeout = ms;
        // Negative values clamp to 0, as for the read timeout.
        if (connectTimeout < 0)
        {
            connectTimeout = 0;
        }
        
        //END CODE :: setConnectTimeout
    }
    //END FUNCTION LDAPCONNECTION::SETCONNECTTIMEOUT
    
    //BEGIN FUNCTION LDAPConnection::getConnectTimeout()
    /**
     * Gets the connection timeout of the receiving connection.
     *
     * @return the time waited before an exception is thrown in milliseconds
     */
    public int getConnectTimeout()
    {
        //BEGIN CODE :: getConnectTimeout
        return connectTimeout;
        //END CODE :: getConnectTimeout
    }
    //END FUNCTION LDAPCONNECTION::GETCONNECTTIMEOUT
    
}
