package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Every constructor sets verifier to a RoamingCredentialSource. getRoamingCredentialWriter and
 * deregister rely on that when they cast.
 */
public class RoamingCredentialReader extends CredentialReader {

	public RoamingCredentialReader(String sourceName, String migrationPath) throws FileNotFoundException, RoamingException {
		super();
		// This form leaves initialization to RoamingConfiguration's single-argument constructor.
		RoamingConfiguration roamingConfig = new RoamingConfiguration(migrationPath);
		this.verifier = new RoamingCredentialSource(sourceName, roamingConfig);
	}
	
	public RoamingCredentialReader(String sourceName, String migrationPath, boolean initialize) throws FileNotFoundException, RoamingException {
		super();
		RoamingConfiguration roamingConfig = new RoamingConfiguration(migrationPath, initialize);
		this.verifier = new RoamingCredentialSource(sourceName, roamingConfig);
	}
	
	public RoamingCredentialReader(String sourceName, RoamingConfiguration roamingConfig) {
		super();
		this.verifier = new RoamingCredentialSource(sourceName, roamingConfig);
	}
	
	/**
	 * Returns a RoamingCredentialWriter object for the same credential source
	 * @return a RoamingCredentialWriter object
	 */
	public RoamingCredentialWriter getRoamingCredentialWriter() {
		// The cast holds because all three constructors install a RoamingCredentialSource.
		RoamingCredentialSource source = (RoamingCredentialSource)this.verifier;
		return new RoamingCredentialWriter(source.getSourceName(), source.getConfiguration());
	}
		
	/**
	 * Deregisters this reader's credential source through the roaming credential store 
	 * @throws UserNotLoggedInException
	 * @throws RoamingException
	 * @throws IOException
	 */
	public void deregister() throws UserNotLoggedInException, RoamingException, IOException {
		// Deregistration goes through a fresh writer built for the same source name and
		// configuration.
		RoamingCredentialWriter ussWriter = getRoamingCredentialWriter();
		// The cast holds because every RoamingCredentialWriter constructor installs a
		// RoamingCredentialStore.
		RoamingCredentialStore ussStore = (RoamingCredentialStore)ussWriter.getWriter();
		ussStore.deregister(this.verifier);
	}

	/**
	 * Provides a means to determine the type of this credential reader at runtime
	 */
	@Override
	public String getType() {
		return "RoamingCredentialReader";
	}
}
