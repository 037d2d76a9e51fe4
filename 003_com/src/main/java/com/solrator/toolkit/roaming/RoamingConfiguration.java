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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

/**
 *   A simple place to store configuration information used in key
 *   roaming.  The configuration information is either passed in at
 *   construction time or read from an ini file:
 *
 *   <ul>
 *   <li> the list of Directories.
 *   <li> the name of the key used for symmetric encryption (e.g. CAST-128)
 *   <li> size of the key (from the key type)
 *   <li> algorithm ID (from the key type) of the type of encryption
 *   <li> the DN of the profile server
 *   </ul>
 */

public class RoamingConfiguration {

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
                                   "com.solrator.toolkit.roaming.RoamingConfiguration",
                                   RoamingConfiguration.class.getSimpleName());

	private boolean     filesFromServer;
	private String      roamingServerIP;
	private int         roamingServerPort;
	private int         roamingSSLPort;
	private String      profileServerDN;
	private String      keyType;
	private int         keySizeBits;
	private AlgorithmID keyAlgorithmId;
	private MultipleDirectories directories;
	private boolean     proxyMode;

	//Property to hold LDAP directory information for SM Proxy
	private LdapDirectory   ldapDirectory;

	private String  roamSearchBase;
	private String  roamingIDField;

    private     URL roamingProxyURL;
	private     URL serverProxyURL;
		
	/**
	 *  <pre>
	 *  RoamingConfiguration(directory, roamingServerIP, roamSearchBase):
	 *
	 *                  
	 *                  other fields:
	 *                    filesFromServer = false;
	 *                    roamingServerPort = 640;
	 *                    roamingIDField = "userid";
	 *                    keyType = "CAST-128"
	 *                    profileServerDN = ""
	 *                    set algorithm-info based on the key type
	 *
	 *  </pre>
	**/
    public RoamingConfiguration (
        String directory,
        String roamingServerIP,
        String roamSearchBase )
	throws RoamingException
	{
		if ( directory == null ) {
			throw new RoamingException( "NULL directory value" );
		}
		if ( roamingServerIP == null ) {
			throw new RoamingException( "NULL roamingServerIP value" );
		}
		if ( roamSearchBase == null ) {
			throw new RoamingException( "NULL roamSearchBase value" );
		}

		try {
			directories   = new MultipleDirectories(directory);
		}
		catch ( ParseException e ) {
			throw new RoamingException( "Could not parse Directory information", e );
		}

		this.roamingServerIP = roamingServerIP;
		this.roamSearchBase  = roamSearchBase;
		filesFromServer      = false;
		roamingServerPort    = 640;
		roamingIDField       = "userid";
		keyType              = "CAST-128";
		profileServerDN      = "";

		configureAlgorithm();
	}

	/**
	 *  RoamingConfiguration
	 *
	 *  read key information from an ini file
	**/

    public RoamingConfiguration (String iniFilePath)
	throws RoamingException, FileNotFoundException
	{
		IniFile ini = new IniFile(iniFilePath);
		loadSettings(ini,false);
	}


	/**
	 * this constructor gives the option of enabling SM Proxy support.
	 * 
	 * @param iniFilePath path of the ini file to read
	 * @param isProxyModeEnabled whether SM Proxy support is enabled
	 * @throws RoamingException if the settings are invalid
	 * @throws FileNotFoundException if the ini file is missing
	 */
	public RoamingConfiguration( String iniFilePath,
								 boolean isProxyModeEnabled )
	throws RoamingException, FileNotFoundException
	{
		IniFile ini = new IniFile(iniFilePath);
		loadSettings(ini,isProxyModeEnabled);
	}

	public RoamingConfiguration(IniFile ini, boolean isProxyModeEnabled) throws RoamingException {
		loadSettings(ini,isProxyModeEnabled);
	}
		
	/**
	 *  <pre>
	 *  loadSettings( ini ):
	 *
	 *  Load the following information from the ini file:
	 * 
	 *     from the main "Entrust Settings" section:
	 *     store the profileServerDN information
	 *
	 *     In addition, set the following fields based on the
	 *     values from the profile server key type:
	 *       algId    = algorithm ID of the key
	 *       algName  = name of the key algorithm (e.g. CAST5)
	 *
	 *  </pre>
	**/
    private void loadSettings(IniFile ini, boolean isProxyModeEnabled ) throws RoamingException {

			this.proxyMode = isProxyModeEnabled;

			String settingsSectionName = "Entrust Settings";

			String smProxyURL = ini.getString(settingsSectionName, "SMProxyURL");

			String smRoamingProxyURL =  ini.getString(settingsSectionName, "SMRoamingProxyURL", smProxyURL);


			String smServerProxyURL = ini.getString(settingsSectionName, "SMServerProxyURL");


			String smRoamingServerProxyURL = ini.getString(settingsSectionName, "SMRoamingServerProxyURL");

			/*
			 * Proxy mode needs a non-empty RoamingProxy server url.
			 */
			if (( proxyMode ) && ( smRoamingProxyURL.length() < 1 )) {
				traceLog.trace("SMProxy is enabled but SMRoamingProxy setting is missing.  Disabling proxy mode.");
				proxyMode = false;
			}

			/*
			 * The server proxy url is taken from the RoamingServerProxy url,
			 * else from the ServerProxy url, else from the Proxy url.
			 */
			if ( proxyMode ) {

				//Check the new Property for SMRoamingServerProxy
				if (( smRoamingServerProxyURL.length() > 0) )
				{
					try {
						serverProxyURL = new URL(smRoamingServerProxyURL);
					}
					catch (NumberFormatException e2) {
						throw e2;
					}
					catch ( MalformedURLException e2 ) {
						throw new RoamingException( "Could not parse SMRoamingServerProxyURL entry from ini file", e2 );
					}

					if ( ! "http".equalsIgnoreCase(serverProxyURL.getProtocol()) ) {
						throw new RoamingException("Invalid INI entry for SMRoamingServerProxyURL.  Must be http");
					}
					traceLog.trace("SM Roaming Proxy LDAP directory: " + smRoamingServerProxyURL.toString());
				}
				//If SMRoamingServerProxy property is not set then use the SMServerProxy or SMProxy Property.
				else if (( smServerProxyURL.length() > 0 ) ) {

					try {
						serverProxyURL = new URL(smServerProxyURL);
					}
					catch ( NumberFormatException e2 ) {
						throw e2;
					}
					catch ( MalformedURLException e2 ) {
						throw new RoamingException( "Could not parse SMServerProxyURL entry from ini file", e2 );
					}

					if ( ! "http".equalsIgnoreCase(serverProxyURL.getProtocol()) ) {
						throw new RoamingException("Invalid INI entry for SMServerProxyURL.  Must be http");
					}
					traceLog.trace("SM Roaming Proxy LDAP directory: " + smServerProxyURL.toString());
				}
				else if ( smProxyURL.length()  > 0 ) {

					try {
						serverProxyURL = new URL(smProxyURL);
					}
					catch ( NumberFormatException e2 ) {
						throw e2;
					}
					catch ( MalformedURLException e2 ) {
						throw new RoamingException( "Could not parse SMProxyURL entry from ini file", e2 );
					}

					if ( ! "http".equalsIgnoreCase(serverProxyURL.getProtocol()) ) {
						throw new RoamingException("Invalid INI entry for SMProxyURL.  Must be http to support roaming");
					}
					traceLog.trace("SM Roaming LDAP directory: " + smProxyURL.toString());
				}
			}

			if ( proxyMode ) {
				//If User is using the Proxy means the operations with the Directory will go through the Proxy.
				//Roaming Proxy value must be present.
			if ( smRoamingProxyURL.length() > 0 ) {
				try {
				roamingProxyURL = new URL(smRoamingProxyURL);
				}
				catch (NumberFormatException e2) {
					throw e2;
				}
				catch ( MalformedURLException e2 ) {
				throw new RoamingException( "Could not parse SMRoamingProxyURL entry from ini file", e2 );
				}

			if ( ! "http".equalsIgnoreCase(roamingProxyURL.getProtocol()) ) {
				throw new RoamingException("Invalid INI entry for SMRoamingProxyURL.  Must be http");
			}
				traceLog.trace("SM Roaming Proxy enabled: " + ((URL)roamingProxyURL).toString());

				if ( serverProxyURL != null && proxyMode ) {

			// Check for a valid scheme.  must be http
			try {
				String protocol = serverProxyURL.getProtocol();
					if (! (protocol.equalsIgnoreCase("http")) ) {
						throw new UserFatalException("Invalid URL.  Must be HTTP");
					}

				int serverProxyPort = serverProxyURL.getPort();

				if( serverProxyPort == -1 ) {
					serverProxyPort = serverProxyURL.getDefaultPort();
				}

				LdapDirectory ldapDirectory = JNDIDirectory.getInstance(serverProxyURL);
				((JNDIDirectory) ldapDirectory).setSearchTimeout(ini.getInt("Directory Connection Settings", "DirectoryOperationTimeLimit", 30 ) * 1000);

				((JNDIDirectory) ldapDirectory).setSoConnectionTimeout(ini.getInt("Directory Connection Settings", "DirectoryConnectTimeLimit", 30 ) * 1000);

				this.ldapDirectory = ldapDirectory;

			}catch (Exception e) {
				throw new RoamingException ("Unable to create SMProxyDirectory object", e);
			}
				traceLog.trace("SM Roaming Server Proxy enabled: " + ((URL)serverProxyURL).toString());

			}
			}
			}

			String serverIPandPort = ini.getString(settingsSectionName,"ProfileServer");
			int i = serverIPandPort.indexOf('+');
				if (i >= 0) {
					// Get the port number, if specified
					try {
						roamingServerPort = Integer.parseInt(serverIPandPort.substring(i+1));
					}
					catch (NumberFormatException e) {
						throw new RoamingException( "Could not parse ProfileServer entry from ini file" );
					}

					// Remove the port number from the string which contains the server's IP address
					serverIPandPort = serverIPandPort.substring(0,i);
				}
			else {
					roamingServerPort = 640;
				}
				roamingServerIP = serverIPandPort;

			roamingSSLPort = ini.getInt(settingsSectionName,"RoamingSSLPort");

		try {
			directories   = new MultipleDirectories(ini);
		} catch (ParseException e) {
			throw new RoamingException( "Could not parse Directory information from entrust.ini file", e );
		}
			roamingIDField = ini.getString(settingsSectionName,"RoamingIDField","userid");
			roamSearchBase = (String)ini.getString(settingsSectionName,"RoamSearchBase");

			if ( roamSearchBase.length() == 0 ) {
				throw new RoamingException( "No RoamSearchBase entry in the ini file" );
			}

			profileServerDN = (String) ini.getString(settingsSectionName,"ProfileServerDN");

			int iniValue = ini.getInt(settingsSectionName,"RoamGetFilesFromServer");

			if ( iniValue != 0 ) {
				filesFromServer = true;
			}

			keyType = ini.getString(settingsSectionName,"ProfileServerKeyType","CAST-128");

			configureAlgorithm();

    }

   /**
    *  getDirectory():
    *
    *  return the directory
    */
    public JNDIDirectory getDirectory() {
    		if ( proxyMode && ldapDirectory != null ) {
    			return (JNDIDirectory)ldapDirectory;
    		}
    	return directories.getDirectory();
    }

   /**
    *  getKeyType():
    */

    public String getKeyType() {
        return keyType;
    }

   /**
    *  setKeyType( keyType ):
    *
    *  Throws the usual Roaming Exception.
    */

    public void setKeyType( String keyType )
	throws RoamingException
	{
		if ( keyType == null ) {
			throw new RoamingException( "NULL keyType value" );
		}

		this.keyType = keyType;

		configureAlgorithm();
	}

   /**
    *  -- PACKAGE ONLY --
    *
    *  getKeySizeBits():
    *
    *  this value is used to create a byte array prior to calling
    *  new SecretKeySpec().
    */

    int getKeySizeBits() {
        return keySizeBits;
    }

   /**
    *  -- PACKAGE ONLY --
    *
    *  getKeyAlgorithmId:
    *
    *  This is an AlgorithmID object that gives details of the algorithm to
    *  be used for profile server encryption.
    */

    AlgorithmID getKeyAlgorithmId() {
        return keyAlgorithmId;
    }

   /**
    *  getProfileServerDN():
    */

    public String getProfileServerDN() {
        return profileServerDN;
    }

   /**
    *  setProfileServerDN( value )
    *
    */

    public void setProfileServerDN( String value )
	throws RoamingException
	{
		if ( value == null ) {
			throw new RoamingException( "NULL profileServerDN value" );
		}

		profileServerDN = value;
	}

  /**
   * @return true if profile server is to be used
   */
  public boolean getFilesFromServer(){
    return filesFromServer;
  }

  public void setFilesFromServer(boolean value)
  {
    filesFromServer = value;
  }

  /**
   * @return the Directory field where the roaming ID is stored
   */
  public String getRoamingIDField(){
    return roamingIDField;
  }

  /**
   * @param value the Directory field where the roaming ID is stored.
   * @throws RoamingException if the value is null
   */
  public void setRoamingIDField(String value)
	throws RoamingException
  {
    if ( value == null ) {
        throw new RoamingException("NULL roamingIDField value" );
    }
    roamingIDField = value;
  }

  /**
   * @return the Roaming Server's IP address or DNS name
   */
  public String getRoamingServerIP(){
    return roamingServerIP;
  }

  /**
   * @return the Roaming Server's non-SSL port number (default is 640)
   */
  public int getRoamingServerPort(){
    return roamingServerPort;
  }

  /**
   * @param newPort the Roaming Server's non-SSL the new port number
   */
  public void setRoamingServerPort( int newPort)
  {
    roamingServerPort = newPort;
  }

  /**
   * @return the Roaming Server's SSL port number (roamingServerPort if not set)
   */
  public int getRoamingSSLPort()
  {
    if(roamingSSLPort == 0) {
    	return roamingServerPort;
    }
    return roamingSSLPort;
  }

  /**
   * @param newPort the Roaming Server's SSL port number
   */
  public void setRoamingSSLPort( int newPort)
  {
    roamingSSLPort = newPort;
  }


  /** get the "root" of the search for objects in the directory
    * A list of all roamable public certs will be retrieved from this subtree
    */
  public String getRoamSearchBase(){
    return roamSearchBase;
  }


  /**
   *  -- PACKAGE ONLY --
   *
   *  configureAlgorithm:
   *
   *  This operates on the key type (CAST-128, Triple DES, IDEA or AES-128)
   *  and configures the parameters for this key type.
   */

  void configureAlgorithm()
	throws RoamingException
	{
		if ( keyType.compareTo("CAST-128") == 0 ) {

		    keyAlgorithmId = (AlgorithmID)AlgorithmID.cast5_CBC.clone();

		    keySizeBits = 128;

		    SEQUENCE parameters = new SEQUENCE();
		    parameters.addComponent(new INTEGER(keySizeBits));

		    keyAlgorithmId.setParameter(parameters);
		}
		else if ( keyType.compareTo("Triple DES") == 0 ) {

		    keyAlgorithmId = (AlgorithmID)AlgorithmID.des_EDE3_CBC.clone();

		    keySizeBits = 192;

		    byte[] bytes = new byte[8]; // TODO: does it matter what we set the iv to?

		    keyAlgorithmId.setParameter(new OCTET_STRING(bytes));
		}
		else if ( keyType.compareTo("IDEA") == 0 ) {

		    keyAlgorithmId = (AlgorithmID)AlgorithmID.idea_CBC.clone();

		    keySizeBits = 128;

		    byte[] bytes = new byte[8]; // TODO: does it matter what we set the iv to?

		    keyAlgorithmId.setParameter(new OCTET_STRING(bytes));
		}
		else if ( keyType.compareTo("AES-128") == 0 ) {

		    keyAlgorithmId = (AlgorithmID)AlgorithmID.aes_128_CBC.clone();

		    keySizeBits = 128;

		    byte[] bytes = new byte[16]; // TODO: does it matter what we set the iv to?

		    keyAlgorithmId.setParameter(new OCTET_STRING(bytes));
		}
		else {
				throw new RoamingException( "Invalid ProfileServerKeyType" );

		}

	} // end configureAlgorithm()

    /**
     * This is a method returns the Proxy URL for the Security Manager if
     * configuration of the Solution is as a proxy.
     */
    public URL getSMRoamingProxyURL() {
        return roamingProxyURL;
    }


    /**
     * This is a method returns the Proxy URL for the Security Manager if
     * configuration of the Solution is as a proxy.
     */
    public URL getSMRoamingServerProxyURL() {
        return serverProxyURL;
    }

	/**
	 *   Sets the SM roaming server proxy URL.
	 */
    public void setSMRoamingServerProxyURL(URL url) {
    	this.serverProxyURL = url;
    }

    /**
  	 * Sets the SM roaming proxy URL.
  	 */
  	public void setSMRoamingProxyURL(URL roamingProxyURL) {
  		this.roamingProxyURL = roamingProxyURL;
  	}

    
} // end class RoamingConfiguration
