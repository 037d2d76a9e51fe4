package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.FileNotFoundException;
import java.net.URL;
import java.text.ParseException;

/**
 * Performs functions relating to roaming.
 *
 */
public class RoamingConfiguration {

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(RoamingConfiguration.class.getName(),"RoamingConfiguration");

    private boolean filesFromServer;
    private String roamingServerIP;
    private int roamingServerPort;
    /**
     * 0 means no separate SSL port; getRoamingSSLPort then returns roamingServerPort.
     */
    private int roamingSSLPort;
    private String profileServerDN;
    private String keyType;
    private int keySize;
    private AlgorithmID keyAlgorithm;
    private MultipleDirectories directories;
    private LdapDirectory proxyDirectory;  // gets created when proxy url's are read
    private String roamSearchBase;
    private String roamingIDField;
    private boolean proxyEnabled;   // this is a user setting to enable/disable use of proxy
    private java.net.URL serverProxyURL;    // if enabled used to create above directory
    private java.net.URL roamingProxyURL;

    /**
     * Constructor.
     */
    public RoamingConfiguration(String directory, String roamingServer, String roamSearchBase) throws RoamingException {

        // All three arguments are required. The other settings take the defaults below, and proxy
        // use stays off, so getDirectory returns the parsed directories.
        if (directory == null) throw new RoamingException("NULL directory value");
        if (roamingServer == null ) throw new RoamingException("NULL roamingServerIP value");
         if (roamSearchBase == null) throw new RoamingException("NULL roamSearchBase value");

        try {
            directories = new MultipleDirectories(directory);
        } catch(ParseException ex) {
            throw new RoamingException("Could not parse Directory information", ex);
        }
        roamingServerIP = roamingServer;
        this.roamSearchBase = roamSearchBase;

        filesFromServer = false;
        // This is the same default port the ini reader uses when ProfileServer has no "+port"
        // part.
        roamingServerPort = 640;
        roamingIDField = "userid";

        // Initialize the key parameters for the default key (CAST-128)
        keyType = "CAST-128";
        // An empty DN is the default until setProfileServerDN replaces it.
        profileServerDN = "";
        // Must run after keyType is set, because it derives keyAlgorithm and keySize from it and
        // throws on an unknown type.
        configureKeyAlgorithm();
    }

    /**
     * Constructor, reads the settings from the given ini file.
     *
     * @param iniFileName the name of the ini file to read in.
     */
    public RoamingConfiguration(String iniFileName) throws RoamingException, FileNotFoundException {
        // This constructor always leaves proxy use off. Only the IniFile construction can raise
        // FileNotFoundException, so a missing file fails before any setting is read.
        IniFile iniFile = new IniFile(iniFileName);
        boolean proxy = false;      // default to not use proxy by default
        readIniFile(iniFile, proxy);
    }

    /**
    * Constructor, reads the settings from the given ini file.
    * @param iniFileName the name of the ini file to read in.
    * @param _proxy to enable/disable use of roaming proxy server
    */
    public RoamingConfiguration(String iniFileName, boolean _proxy) throws RoamingException, FileNotFoundException {
        IniFile iniFile = new IniFile(iniFileName);
        readIniFile(iniFile, _proxy);
    }

    /**
     * Constructor, reads the settings from the given ini file.
     *
     * @param iniFile the ini file to read in.
     * @param _proxy to enable/disable use of roaming proxy server
     */
    public RoamingConfiguration(IniFile iniFile, boolean _proxy) throws RoamingException {
        readIniFile(iniFile, _proxy);
    }


    /**
     * Reads every roaming setting from the "Entrust Settings" section in a fixed order: proxy
     * first, then server address, directories, search base and key type. Any failure throws
     * RoamingException and abandons the object part-way.
     */
    private void readIniFile(IniFile iniFile, boolean _proxy) throws RoamingException {

        proxyEnabled = _proxy;

        String genCat = "Entrust Settings";

        String smProxyURL = iniFile.getString(genCat, "SMProxyURL");
        // SMRoamingProxyURL falls back to SMProxyURL, so setting only SMProxyURL is enough to keep
        // proxy mode on.
        String smRoamingProxyURL = iniFile.getString(genCat, "SMRoamingProxyURL", smProxyURL);
        String smServerProxyURL = iniFile.getString(genCat, "SMServerProxyURL");
        String smRoamingServerProxyURL = iniFile.getString(genCat, "SMRoamingServerProxyURL");

         //check for user enabling proxy but not give the server ip
        if (proxyEnabled && smRoamingProxyURL.length() < 1) {
            // Without a roaming proxy URL, proxy mode is dropped entirely. No server proxy
            // directory is then built, even when other proxy URLs are set.
            traceLog.trace("SMProxy is enabled but SMRoamingProxy setting is missing.  Disabling proxy mode.");
            proxyEnabled = false;
        }

        // start with SM Roaming Server proxy, if no url's then proceed with help from SM Server proxy url
        if (proxyEnabled && smRoamingServerProxyURL.length() > 0) {
            // Server proxy priority is SMRoamingServerProxyURL, then SMServerProxyURL, then
            // SMProxyURL. The first non-empty one wins and must be an http URL.
            try {
                serverProxyURL = new URL(smRoamingServerProxyURL);
                if (!"http".equalsIgnoreCase(serverProxyURL.getProtocol()))
                    throw new RoamingException("Invalid INI entry for SMRoamingServerProxyURL.  Must be http");
            } catch (java.net.MalformedURLException ex) {
                throw new RoamingException("Could not parse SMRoamingServerProxyURL entry from ini file", ex);
            }
            traceLog.trace("SM Roaming Proxy LDAP directory: " + smRoamingServerProxyURL.toString());
        }
        else if (proxyEnabled && smServerProxyURL.length() > 0) {
            // server has proxy url need to create for use
            try {
                serverProxyURL = new URL(smServerProxyURL);
                if (!"http".equalsIgnoreCase(serverProxyURL.getProtocol()))
                    throw new RoamingException("Invalid INI entry for SMServerProxyURL.  Must be http");
            } catch (java.net.MalformedURLException ex) {
                throw new RoamingException("Could not parse SMServerProxyURL entry from ini file", ex);
            }
            traceLog.trace("SM Roaming Proxy LDAP directory: " + smServerProxyURL.toString());
        }
        else if (proxyEnabled && smProxyURL.length() > 0) { // get from users main proxy url
            try {
                serverProxyURL = new URL(smProxyURL);
                if (!"http".equalsIgnoreCase(serverProxyURL.getProtocol()))
                    throw new RoamingException("Invalid INI entry for SMProxyURL.  Must be http to support roaming");
            } catch (java.net.MalformedURLException ex) {
                throw new RoamingException("Could not parse SMProxyURL entry from ini file", ex);
            }
            traceLog.trace("SM Roaming LDAP directory: " + smProxyURL.toString());
        }

        // the roaming proxy setting is only read when proxy is enabled
        if (proxyEnabled && smRoamingProxyURL.length() > 0) {
            try {
                // This URL must also be http. It is only exposed through getSMRoamingProxyURL and
                // is never used to build the directory here.
                roamingProxyURL = new URL(smRoamingProxyURL);
                if (!"http".equalsIgnoreCase(roamingProxyURL.getProtocol()))
                    throw new RoamingException("Invalid INI entry for SMRoamingProxyURL.  Must be http");
            } catch (java.net.MalformedURLException ex) {
                throw new RoamingException("Could not parse SMRoamingProxyURL entry from ini file", ex);
            }
            traceLog.trace("SM Roaming Proxy enabled: " + roamingProxyURL.toString());
        }

        // if proxy successfully parsed create the proxy directory here for the ldap connection
        if (proxyEnabled && serverProxyURL != null) {
            // The proxy directory is built only from serverProxyURL. Any failure in this block,
            // including reading the timeouts, is wrapped as RoamingException.
            URL ldapURL = null;
            try {
                String smProxyPro = serverProxyURL .getProtocol();
                if (!"http".equalsIgnoreCase(smProxyPro))
                    throw new UserFatalException("Invalid URL.  Must be HTTP");
                int port = serverProxyURL.getPort();
                if (port == -1) {
                    port = serverProxyURL.getDefaultPort();
                }

                // The ini time limits are in seconds and the directory expects milliseconds, so
                // the default 30 becomes 30000.
                LdapDirectory tmp = JNDIDirectory.getInstance(serverProxyURL.toString());
                ((JNDIDirectory) tmp).setSearchTimeout(iniFile.getInt("Directory Connection Settings", "DirectoryOperationTimeLimit", 30) * 1000);
                ((JNDIDirectory) tmp).setSoConnectionTimeout(iniFile.getInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 30) * 1000);
                proxyDirectory = tmp;

            } catch (Exception e) {
                throw new RoamingException("Unable to create SMProxyDirectory object", e);
            }
            traceLog.trace("SM Roaming Server Proxy enabled: " + serverProxyURL.toString());
        }

        
        // get roaming server, note may get it as roaming_server+port
        // in which case we split it up.
        roamingServerIP = iniFile.getString(genCat, "ProfileServer");

        // ProfileServer may carry its port after a '+'. For example, "host+641" gives IP "host"
        // and port 641, while a value without '+' gets port 640.
        int pos = roamingServerIP.indexOf('+');

        if (pos >= 0) {
            try {
                // A missing or non-numeric port after '+', as in "host+", fails parsing and
                // becomes RoamingException.
                roamingServerPort = Integer.parseInt(roamingServerIP.substring(pos+1));
            } catch (NumberFormatException e) {
                throw new RoamingException("Could not parse ProfileServer entry from ini file");
            }
            roamingServerIP = roamingServerIP.substring(0, pos);
        } else
            roamingServerPort = 640;

        // A value of 0 here makes getRoamingSSLPort return the plain server port.
        this.roamingSSLPort = iniFile.getInt(genCat, "RoamingSSLPort");

        try {
            // The directory settings come from the same ini file. When a proxy directory was built
            // above, getDirectory prefers it.
            directories = new MultipleDirectories(iniFile);
        } catch(ParseException ex) {
            throw new RoamingException("Could not parse Directory information from entrust.ini file", ex);
       }

       roamingIDField = iniFile.getString(genCat, "RoamingIDField", "userid");

       roamSearchBase = iniFile.getString(genCat,"RoamSearchBase");
       // Unlike ProfileServerDN, an empty RoamSearchBase is rejected.
       if (roamSearchBase.length() == 0) throw new RoamingException("No RoamSearchBase entry in the ini file");

       profileServerDN = iniFile.getString(genCat, "ProfileServerDN");
       // Any non-zero value turns filesFromServer on, and 0 leaves it false.
       int getFiles = iniFile.getInt(genCat, "RoamGetFilesFromServer");
       if (getFiles != 0) filesFromServer = true;

       // Initialize the key parameters
       keyType = iniFile.getString(genCat, "ProfileServerKeyType", "CAST-128");
       // Runs last, so an unsupported ProfileServerKeyType fails only after every other setting
       // has been read.
       configureKeyAlgorithm();
    }

    /**
     * Returns the Directory to be used for roaming - either users direct directory or proxy
     */
    public JNDIDirectory getDirectory() {
        // if proxy is enabled and there is a proxy directory give that else give normal directory
        return (proxyEnabled && proxyDirectory != null)
            ? (JNDIDirectory) proxyDirectory : (JNDIDirectory) directories.getDirectory();
    }


    /**
     * Returns the value of the key type that the roaming server will use when building key recovery files
     *
     * @return key type used on roaming server
     */
    public String getKeyType() {
        return keyType;
    }


    /**
     * Sets the key type that is used when the roaming API retrieves files.
     *@throws RoamingException.
     */
    public void setKeyType(String keyType)  throws RoamingException{
        // null is refused here because configureKeyAlgorithm compares keyType directly.
        if (keyType == null)
            throw new RoamingException("NULL keyType value");
        this.keyType = keyType;
        configureKeyAlgorithm();
    }

    int getKeySize() {
        return keySize;
    }
    
    /**
     * Returns the algorithm identifier associated with the key type
     *
     * @return AlgorithmID to the caller
     */
    AlgorithmID getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * Get the DN for the roaming server.
     *   
     * @return The Distinguished Name for the roaming server.
     */
    public String getProfileServerDN() {
        return profileServerDN;
    }

    /**
     * Set the DN for the roaming server.
     *
     */    
    public void setProfileServerDN(String valDN) throws RoamingException {
         if (valDN == null)
            throw new RoamingException("NULL profileServerDN value");
        profileServerDN = valDN;
    } 

    /** 
     * Gets the filesFromServer property.
     *
     * @return boolean
     */       
    public boolean getFilesFromServer() {
        return filesFromServer;
    }

    /**
     *
     * Sets the filesFromServer flag.
     *
     */     
     public void setFilesFromServer(boolean value) {
        filesFromServer = value;
     }
     
    /**
     * Get the roaming ID field from the roaming configuration class.
     *
     * @return The roaming ID field associated with the RoamingConfiguration
     */
    public String getRoamingIDField() {
        return roamingIDField;
    }
    
    /**
     * Set the roaming ID field to the value provided
     */
    public void setRoamingIDField(String field) throws RoamingException {
        if (field == null)
            throw new RoamingException("NULL roamingIDField value");
        roamingIDField = field;
    }

    public String getRoamingServerIP() {
        
        return roamingServerIP;
    }

    public int getRoamingServerPort() {
        return roamingServerPort;
    }
    
    public void setRoamingServerPort(int port) {
        roamingServerPort = port;
    }    

    /**
     * Get the SSL port associated with the RoamingConfiguration.
     *
     * @return The port on which to connect to roaming over SSL.
     */
    public int getRoamingSSLPort() {
        // Example: with roamingSSLPort 0 and server port 640, this returns 640.
        if (roamingSSLPort == 0) return roamingServerPort;
        return roamingSSLPort;
    }

    public void setRoamingSSLPort(int port) {
        roamingSSLPort = port;
    }    
    
    /**
     *
     * Gets the roaming search base from the RoamingConfiguration class.
     *
     * @return The roaming DN used to search for user certificates.
     */
    public String getRoamSearchBase() {
        return roamSearchBase;
    }



    /**
     * Maps keyType to an algorithm ID, a key size in bits and CBC parameters. Names must match
     * exactly, case included, and anything else throws RoamingException.
     */
    void configureKeyAlgorithm() throws RoamingException {
        // Initialize the key parameters
        if (keyType.compareTo("CAST-128") == 0) {
            // Cloned so that setParameter changes a private copy and not the shared AlgorithmID
            // constant.
            keyAlgorithm = (AlgorithmID) AlgorithmID.cast5_CBC.clone();

            // Only support 128-bit CAST-5
            keySize = 128;

            // For CAST-5 the parameter carries the key length, 128, as an INTEGER inside a
            // SEQUENCE.
            SEQUENCE ides_cbc_parameter = new SEQUENCE();
            ides_cbc_parameter.addComponent( new INTEGER(keySize) );

            // Set the algorithm parameters
            keyAlgorithm.setParameter( ides_cbc_parameter );
        }
        else if (keyType.compareTo("Triple DES") == 0) {
            keyAlgorithm = (AlgorithmID) AlgorithmID.des_EDE3_CBC.clone();
            // 192 bits is three 64-bit DES keys for EDE3.
            keySize = 192;
            byte[] initialVector = new byte[8];
            
            OCTET_STRING des_cbc_parameter = new OCTET_STRING(initialVector);
           
            // Set the algorithm parameters
            keyAlgorithm.setParameter(des_cbc_parameter);
        }
         else if (keyType.compareTo("IDEA") == 0) {
            keyAlgorithm = (AlgorithmID) AlgorithmID.idea_CBC.clone();
            keySize = 128;
            byte[] initialVector = new byte[8];
            
            OCTET_STRING idea_cbc_parameter = new OCTET_STRING(initialVector);
           
            // Set the algorithm parameters
            keyAlgorithm.setParameter(idea_cbc_parameter);
        }
        else if ( keyType.compareTo("AES-128") == 0) {
            keyAlgorithm = (AlgorithmID) AlgorithmID.aes_128_CBC.clone();
            keySize = 128;
            // The OCTET_STRING parameter length follows the cipher block size: 8 bytes for Triple
            // DES and IDEA, and 16 for AES.
            byte[] initialVector = new byte[ 16];
            OCTET_STRING aes_128_parameter = new OCTET_STRING( initialVector);
            keyAlgorithm.setParameter(aes_128_parameter);
        } else {
            throw new RoamingException("Invalid ProfileServerKeyType");
        }
    }

    /** Get URL for use with proxy (roaming and LDAP directory)
     *
     */
    public java.net.URL getSMRoamingProxyURL() {
        return roamingProxyURL;
    }

    /** Get URL for use with proxy (roaming server)
     *
     */
    public java.net.URL getSMRoamingServerProxyURL() {
        return serverProxyURL;
    }


    /** Set URL for use with roaming server
     *
     */
     public void setSMRoamingServerProxyURL( java.net.URL proxyURL) {

        // Only the stored URL changes here. proxyDirectory, which is built while reading the ini
        // file, is not rebuilt.
        serverProxyURL = proxyURL;
    }

    /** Set URL for use with proxy (roaming proxy)
     *
     */
     public void setSMRoamingProxyURL(java.net.URL proxyURL) {

        roamingProxyURL = proxyURL;
    }

}
