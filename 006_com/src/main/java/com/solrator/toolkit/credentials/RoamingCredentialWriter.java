package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

/**
*  A credential destination.
*/

public class RoamingCredentialWriter  extends CredentialWriter {

	/**
	* Constructor.
	*
	* @param identifier The identifier of the user the credentials
	* are for.
	* @param configFileName The name of the Entrust-format
	* configuration file.
	*/
	public RoamingCredentialWriter(String identifier, String configFileName)
		throws RoamingException, FileNotFoundException
	{
		RoamingConfiguration configuration = new RoamingConfiguration(configFileName);
		credentialSink = new RoamingCredentialStore(identifier, configuration);
	}

	/**
	* Constructor.
	*
	* @param identifier The identifier of the user the credentials
	* are for.
	* @param configuration The configuration to be used.
	*/

	public RoamingCredentialWriter(String identifier, RoamingConfiguration configuration)
	{
		// The identifier and configuration are not checked here; they go to the store as given.
		credentialSink = new RoamingCredentialStore(identifier, configuration);
	}

	/**
	* Returns the name of this class.
	*
	* @return This class's simple name.
	*/

	public String getType()
	{
		return "RoamingCredentialWriter";
	}

} // class RoamingCredentialWriter
