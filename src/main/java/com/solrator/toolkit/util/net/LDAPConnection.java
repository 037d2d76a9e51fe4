package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLevel;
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
 * Retrieves LDAP attributes (such as CRLs) from directories, using distribution point names.
 *
 */
public class LDAPConnection
{
    /**
     * Retrieves attribute values such as CRLs from LDAP directories, using directoryName or LDAP
     * URL distribution point names.
     */
    private static TraceLog   log           =   TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.net.LDAPConnection", "LDAPConnection");

    private Map directoryCache;

    final String getDirectoryName() { return "DirectoryCRLRS"; }

    private LdapDirectory directory;

    /**
     * Both timeouts are in milliseconds. They are used only for directories created here from an
     * LDAP URL host.
     */
    private int readTimeout                               = DEFAULT_TIMEOUT;
    private int connectTimeout                            = DEFAULT_TIMEOUT;

    public final static int     DEFAULT_TIMEOUT           = 10000;

    private boolean rsInternalDirCreateEnabled            = true;   // create a directory for the host referenced in an LDAP URL

    private boolean offlineSearch                         = false;  // when true, searches may proceed without a directory

    /**
     * Constructor using a ValidationInfo object.
     * @param pValInfo the ValidationInfo object this will use
     */
    public LDAPConnection(ValidationInfo pValInfo)
    {
        // get the internal directory used for searching, if there is one

        directory = (pValInfo == null) ? null : pValInfo.getDirectory();
        // Each instance owns its own cache of host:port directories. getAttributeByType passes
        // this cache on every search.
        directoryCache = new HashMap();
        
    	try
    	{
    		// A null pValInfo or a null anywhere in the settings chain throws NullPointerException
    		// here, which keeps the default of true.
    		rsInternalDirCreateEnabled = pValInfo.getClientSettings().getUser().getUserConfigSettings().isRSInternalDirCreateEnabled();
    	}
        catch(NullPointerException x) { }  // just use the default of true

    	
    	try
    	{
    		// On a NullPointerException either both timeouts keep their 10000 ms defaults, or
    		// readTimeout alone has already been changed.
    		readTimeout = pValInfo.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout ();
    		connectTimeout = pValInfo.getClientSettings().getUser().getUserConfigSettings().getHttpReceiveTimeout ();
    	}
    	catch(NullPointerException x)
    	{
    		//failing over to the default values for the timeout
    		log.trace("HTTPS():  No timeout values found in ValidationInfo, using default value of 10000 ms", TraceLevel.FINEST);
    	}

     }

    /**
     * Constructor using a jndi directory object and a boolean indicating whether searches may proceed without a directory.
     * @param directory jndi directory object to query
     * @param offlineSearch indicates whether a null directory is permitted
     */
    public LDAPConnection(LdapDirectory directory, boolean offlineSearch)
    {
        // Without a directory, only offline mode is allowed, where searches can still reach
        // directories built from LDAP URL hosts.
        if(directory == null && offlineSearch == false) {
            throw new IllegalArgumentException ("Directory set to null and offlineSearch is false;  no Directory searches can be performed");
        }

        this.directory = directory;
        this.directoryCache = new HashMap();
        this.offlineSearch = offlineSearch;
    }


    /**
     * Searches the given distribution point names in turn for the given attribute type.
     * @param type the type of LDAP attribute that is being search for
     * @param distPointNames the DistributionPoint names to be used in the query
     */
    public byte[][] getAttributeByType(LDAPAttributeType type, GeneralNames distPointNames)
    {
        // directory may be null here only when offlineSearch is true.
        LdapDirectory  searchDirectory = (LdapDirectory) directory;
        byte[][] ldapBytes = null;

        // This internal method will take the distribution point names, if more than one are defined and try to search based on each name value
        // either until a non-null byte[][] is returned, or until the last distribution point name value is used
        //
        LDAPSearchData ldapData = null;   // store the data returned a search is done

        // If the directory is null and offlineSearch is false, return null since there is no directory or connection to search

        if (searchDirectory == null && offlineSearch == false)
        {
            log.trace("No Directory (user is offline); Directory based connection will not be searched");
            return null;
        }


        // examine each distribution point name in turn and search; stop once Ldap data is returned

        Enumeration e = distPointNames.getNames();

        // distPointNames must not be null. Names are tried in order, and the first one that yields
        // non-null data ends the loop.
        while (e.hasMoreElements())
        {
            GeneralName distPointName = (GeneralName) e.nextElement();

            // Passing a null map and a window of 0 means the invalid-search check is skipped for
            // these searches.
            ldapData = getAttributeFromDPName(distPointName, type, searchDirectory, directoryCache, null, 0);


            // A null result means the name was skipped: it was null, of an unsupported type, a
            // malformed URL, or named an unavailable host. The next name is tried.
            if(ldapData == null) {    // DP names can be null as past practice
                continue;
            }

            ldapBytes = ldapData.getLdapData();


            if(ldapBytes != null) {   // got good data
                break;
            }

        }


        return ldapBytes;  // the byte[][] of DER data representing the attribute returned by the search

    }

    /**
     * Searches a directory for the attribute at the given distribution point name.
     * @param distPointName general name representing the distribution point of the data to be getAttr-ed
     * @param type the type of LDAP attribute that is being search for
     * @param searchDirectory directory to query
     * @param directoryCache map of directories created for LDAP URL hosts, keyed by host:port
     * @param invalidSearchMap invalid search map; used storing potentially invalid searches
     * @param invalidSearchWindow the time window for holding potentially invalid searches; zero or less means invalid searches are not checked
     * @return the LdapSearchData object constructed from the search query
     */
    public LDAPSearchData getAttributeFromDPName(GeneralName distPointName, LDAPAttributeType type, LdapDirectory searchDirectory, Map directoryCache, Map invalidSearchMap, int invalidSearchWindow)
    {
        byte[][]    ldapBytes        =  null;
        String key = null;
        LdapDirectory dir = null;
        String dpn = null;


        // Each null return below means nothing was searched under this name. It is distinct from
        // an LDAPSearchData whose data is null after a real search.
        if (distPointName == null) {
            log.trace("DistributionPointName is null, nothing returned from search");
            return null;
        }

        if(type == null) {
            log.trace("LDAPAttributeType is null, search cannot be performed");
            return null;
        }


        if (searchDirectory == null && offlineSearch == false)
        {
            log.trace("No Directory (user is offline); Directory based connection will not be searched");
            return null;
        }
        // Stays the caller's directory unless an LDAP URL host leads to a cached or new host
        // directory. In that case key is also set to host:port.
        dir = searchDirectory;


        // single general name to search


        // if the name is in local dir notation (directoryName)
        // use local directory to search in
        //

        if (distPointName.getType() == 4)
        {
            // do local directory based search

            log.trace("Searching under Ldap Name '" + distPointName + "'");

            // GeneralName tag 4 is directoryName. The DN is searched in the given directory with
            // key left null.
            dpn = toDnString((Name) distPointName.getName());
        }


        else if (distPointName.getType() == 6)   // uniformResourceIdentifier

        {
            Object fullNameO = distPointName.getName();
            String urlString = fullNameO.toString();


            // A URI name that is not an LDAP URL is not searched, and null is returned below.
            if (LdapURL.isLdapURL(urlString))
            {

                // Either search with a cached directory, or create a new
                // directory for the LDAP hostname and port in the URL.

                log.trace("Searching for following name '" + distPointName + "'");


                Name dn;
                LdapURL url;

                try
                {
                    url = new LdapURL(urlString);
                }

                catch (Exception ex)
                {
                    if(log.isFineTraceEnabled())
                        log.trace("LDAP URL is improperly formatted '" + urlString + "'; aborting search under this name", ex);

                    return null;
                }


                if(log.isBasicTraceEnabled())
                    log.trace("Ldap Name represents an LDAP URL '" + urlString + "'");



                dn = url.getDN();


                // A URL without a DN has nothing to look up, even when it names a host.
                if (dn == null)
                {
                    if(log.isFineTraceEnabled())
                        log.trace("LDAP URL does not contain a distinguished name (distribution point name); aborting search under this name");

                    return null;
                }


                dpn = toDnString(dn);


                // Host-based search needs both a host in the URL and rsInternalDirCreateEnabled.
                // Otherwise the DN is searched in searchDirectory.
                if (url.getHost() != null && rsInternalDirCreateEnabled)
                {
                    // we have to do host based searching

                    key = url.getHost() + ":" + url.getPort();
                    
                    // A null cache parameter is replaced only for this call, so a directory
                    // created below is not kept afterwards.
                    if (directoryCache == null)
                    {
                        directoryCache = new HashMap();
                    }

                    // Locking the cache makes the lookup, availability check and insert one step,
                    // so two threads cannot both create a directory for the same host:port.
                    synchronized (directoryCache)
                    {
                        LdapDirectory curDir = (LdapDirectory) directoryCache.get(key);

                        // A cached directory is reused only while it reports itself available.
                        // Otherwise a new one is built and replaces it under the same key.
                        if (curDir != null && curDir.isAvailable())
                        {
                            dir = curDir;
                        }
                        else   // create the directory for the URL referenced in the LDAP URL 
                        {
                            JNDIDirectory uDir = new JNDIDirectory(url.getHost(), url.getPort());
                            
                            // The class timeouts come first. When searchDirectory is a
                            // JNDIDirectory, its connection, socket and search timeouts overwrite
                            // them.
                            uDir.setConnectionTimeout(connectTimeout);
                            uDir.setSoConnectionTimeout(readTimeout);
                            
                            if(searchDirectory != null && searchDirectory instanceof JNDIDirectory)
                            { 
                                try
                                {
                                    JNDIDirectory jDir = (JNDIDirectory) searchDirectory;
                                    uDir.setConnectionTimeout(jDir.getConnectionTimeout()); 
                                    uDir.setSoConnectionTimeout(jDir.getSoConnectionTimeout());
                                    uDir.setSearchTimeout(jDir.getSearchTimeout());
                                }
                                catch (ClassCastException cce)
                                {
                                    // we may have a Directory, we just cannot use the directory settings
                                }

                            }
                            
                            // An unavailable new directory is not cached, so the next search for
                            // this host tries to create it again.
                            if (!uDir.isAvailable()) {
                                if(log.isFineTraceEnabled())
                                    log.trace("LDAP URL references a Directory that is not available");
                                return null;
                            }

                            directoryCache.put(url.getHost() + ":" + url.getPort(), uDir);
                            dir = uDir;
                        }

                    }

                }

            }

            else    // not an ldap url
            {
                return null;
            }

        }

        else   // means we have something that cannot be handled
        {
            return null;
        }


        // The check runs only with a non-empty map and a positive window. An empty map cannot
        // match any search.
        if (invalidSearchMap != null && !invalidSearchMap.isEmpty() && invalidSearchWindow > 0)
        {
            // The probe carries no data but has the same type, key and DN as a recorded failure.
            if (isInvalidSearch(invalidSearchMap, invalidSearchWindow, new LDAPSearchData((byte[][])null, null, type, key, dpn)))
            {
                // do not proceed with search; return null since the search did not result in any data
                return null;
            }
        }

        // if we have gotten to this point, then the search should be valid and should be carried out

        ldapBytes = searchDirectory(type, dir, key, dpn);

        // store all of the LDAP data for the search

        return new LDAPSearchData(ldapBytes, dir, type, key, dpn);


    }


    /**
     *
     *   This method assumes that the caller will pass in a map that stores
     * information about invalid directory searches, i.e. searches that did not result in data.
     * A search that is found in the map within the given time window is reported as invalid;
     * an entry whose window has passed is removed from the map.
     * @param invalidSearchMap a Map containing information about invalid directory searches (where the key is the
     * LDAPAttributeType + URL (or null, if not applicable) + DN string
     * @param invalidSearchWindow the window of time, in ms, to wait before trying the same search again, after it fails
     * @param lastSearchData the search to be checked
     * @return true if the search is a known invalid search within the time window
     */
    public boolean isInvalidSearch(Map invalidSearchMap, int invalidSearchWindow, LDAPSearchData lastSearchData)
    {
        // Only reads and expires entries. Failures are recorded by putInvalidSearch.
        boolean isInvalidSearch = false; // default is that this is not an invalid search; returns true if it there was an invalid search

        String invalidSearchKey = lastSearchData.getInvalidSearchKey();

        synchronized (invalidSearchMap)   // need to synch on map since we may be accessing for removal or addition
        {

            if (invalidSearchMap != null && !invalidSearchMap.isEmpty())
            {

               Long msOfLastSuccessfulSearch = (Long) invalidSearchMap.get(invalidSearchKey);

               if (msOfLastSuccessfulSearch != null)
               {
                  // Example: a failure recorded at time T with a 60000 ms window blocks the search
                  // until T + 60000. From then on, the entry is removed and the search goes ahead.
                  if (System.currentTimeMillis() < (msOfLastSuccessfulSearch.longValue() + invalidSearchWindow))
                  {
                     // we're still within the time frame set by the window of invalid searches ; therefore, we should not search this directory and path; indicate as much to caller
                     if(log.isBasicTraceEnabled())
                         log.trace("Not proceeding with known invalid directory search DN = '" + lastSearchData.getDN() + "', attribute = '" + lastSearchData.getAttributeType() + "'");

                     isInvalidSearch = true;
                  }
                  else  // we are now outside of this time window so remove this key-value pair
                  {
                      invalidSearchMap.remove( invalidSearchKey );
                  }

               }

            }
        }

        return isInvalidSearch;
    }


     /**
     *   This method assumes that the caller will pass in a hash map that method can use that will store
     * information about an invalid directory search that may have resulted in the search not resulting in data.
     * @param invalidSearchMap a Map containing information about invalid directory searches (where the key is the
     * LDAPAttributeType + URL (or null, if not applicable) + DN string
     * @param lastSearchData the LDAPSearchData that is recorded as an invalid search, with the current time
     */
    public void putInvalidSearch(Map invalidSearchMap, LDAPSearchData lastSearchData)
    {
        synchronized (invalidSearchMap)   // need to synch on map since we will add invalid search
        {
            String invalidSearchKey = lastSearchData.getInvalidSearchKey();

            // Recording the same key again restarts its window from the current time.
            invalidSearchMap.put(invalidSearchKey, new Long(System.currentTimeMillis()));
        }

        if(log.isBasicTraceEnabled())
            log.trace("This directory search DN = '" + lastSearchData.getDN() + "', attribute '" + lastSearchData.getAttributeType() + "' did not locate any properly formatted CRLs; considering this an invalid directory search");

    }



    /**
     * Allows the client to set a read timeout value for this class, in
     * milliseconds
     *
     * @param pTimeout
     *            the new timeout value, in milliseconds
     */
    public void setReadTimeout(int pTimeout)
    {
        this.readTimeout = pTimeout;

        // Ensure the timeout is not set to an invalid number
        //
        if (this.readTimeout < 0)
        {
            this.readTimeout = 0;
        }
    }

    /**
     * Allows the client to inquire the read timeout value for this class
     *
     * @return the current read timeout value
     */
    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    /**
     * Allows the client to set a socket connection timeout on this class
     *
     * @param pTimeout
     *            the new timeout value, in milliseconds
     */
    public void setConnectTimeout(int pTimeout)
    {
        this.connectTimeout = pTimeout;

        // Ensure the timeout is not set to an invalid number
        //
        if (this.connectTimeout < 0)
        {
            this.connectTimeout = 0;
        }
    }

    /**
     * Returns the current connection timeout value for this class
     *
     * @return the current socket connection timeout value
     */
    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }


    /**
     * Internal method for querying a Directory
     * @param type the type of LDAP attribute that is being search for
     * @param dir the directory to be searched
     * @param key if null; means the search is internal; otherwise the host:port of an LDAP URL
     * @param dpn the distribuion point name being used during query
     * @return a byte[][] with the requested data
     */
    private byte[][] searchDirectory(LDAPAttributeType type, LdapDirectory dir, String key, String dpn)
    {
        byte[][] ldapBytes = null;


        // dir is null only in offline mode when no host directory was used.
        if (dir == null)
        {
            log.trace("The specified directory is null, cannot extract data for dn= '" + dpn + "', attribute = '" + type.getDirectoryAttributeName() + "'");
            return null;
        }


        // Every failure, from a timeout to an unexpected exception, is logged and gives a null
        // result instead of being thrown.
        try
        {
            if(log.isBasicTraceEnabled())
                log.trace("Retrieving Data from the Directory at DN = '" + dpn + "', attribute = '" + type.getDirectoryAttributeName() + "'");

            ldapBytes = dir.getAttr(dpn, type.getDirectoryAttributeName());
        }

        catch (TimeLimitExceededException tlEx)
        {
            if(log.isBasicTraceEnabled())
                log.trace("Could not retrieve data due to a Directory timeout", tlEx);
        }

        catch (CommunicationException ce)
        {
            if(log.isBasicTraceEnabled())
                log.trace("Could not retrieve data due to an error communicating with the Directory", ce);
        }

        catch (NamingException ne)
        {
            if(log.isBasicTraceEnabled())
                log.trace("Directory search failed", ne);
        }

        catch (Exception ex)
        {
            // use a catch of last resort, just in case
            if(log.isBasicTraceEnabled())
                log.trace("Directory search failed will the following exception: " + ex.getMessage(), ex);
        }

        return ldapBytes;
    }

    /**
     * Internal method to return a string in RFC2253 format
     * @return the string representation of the name
     * @param   name the name to be converted
     */
    private static String toDnString(Name name)
    {
        try
        {
            return name.getRFC2253String();
        }
        catch (RFC2253NameParserException ex)
        {  // must catch since reverse parsing may fail
            // Falls back to the plain name form when the name cannot be rendered in RFC 2253 form.
            return name.getName();
        }
    }


}  // end class definition
