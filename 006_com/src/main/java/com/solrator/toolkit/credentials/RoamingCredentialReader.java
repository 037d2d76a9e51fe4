package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
*  A source of credentials.
*/

public class RoamingCredentialReader extends CredentialReader {

    /**
    *  Construct a Credential Reader object.
    *
    *  @param  identifier The identifier of the credentials to be read.
    *  @param  configFileName The name of the Entrust-format configuration file.
    */

    public RoamingCredentialReader(String identifier, String configFileName)
        throws FileNotFoundException, RoamingException
    {
        RoamingConfiguration configuration = new RoamingConfiguration(configFileName);
        credentialSource = new RoamingCredentialSource(identifier, configuration);
    }


    /**
    *  Construct a Credential Reader object.
    *
    *  @param  identifier The identifier of the credentials to be read.
    *  @param  configuration The configuration to be used.
    */

    public RoamingCredentialReader(String identifier, RoamingConfiguration configuration)
    {
        credentialSource = new RoamingCredentialSource(identifier, configuration);
    }

	/**
	* This function creates a RoamingCredentialWriter object suitable for storing
	* credentials back into the Roaming Credential system, using the identifier
	* and configuration of this reader.
	*
	*  @return  RoamingCredentialWriter.
	*/
	public RoamingCredentialWriter getRoamingCredentialWriter() {
		RoamingCredentialSource rcs;

		// This cast holds because both constructors set a RoamingCredentialSource.
		rcs = (RoamingCredentialSource)credentialSource;

		return (new RoamingCredentialWriter(rcs.getIdentifier(), rcs.getConfiguration()));
	}

	/**
	* Removes all information from the Credential Store pertaining
	* to this user. This may be used to deregister a user from the
	* application.
	*/
	public void deregister()
		throws UserNotLoggedInException, RoamingException, IOException
	{
		RoamingCredentialWriter rcw;
		rcw = getRoamingCredentialWriter();

		// This relies on RoamingCredentialWriter's constructors installing a
		// RoamingCredentialStore as the sink. This reader's source is passed so the store can
		// identify what to remove.
		RoamingCredentialStore rcs = (RoamingCredentialStore)rcw.getCredentialSink();
		rcs.deregister(credentialSource);

	}

    /**
    *  Returns the name of this class.
    *
    *  @return this class's simple name.
    */

    public String getType()
    {
        return "RoamingCredentialReader";
    }

}
