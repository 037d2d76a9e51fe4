/*
 * Wraps a RoamingCredentialStore as the writer delegate that CredentialWriter holds, built from a
 * source name and a RoamingConfiguration. The constructors differ only in where that configuration
 * comes from: a migration path, a path plus an initialize flag, or a ready object.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

public class RoamingCredentialWriter extends CredentialWriter {

	public RoamingCredentialWriter(String sourceName, String migrationPath) throws RoamingException, FileNotFoundException {
		super();
		RoamingConfiguration roamingConfig = new RoamingConfiguration(migrationPath);
		this.writer = new RoamingCredentialStore(sourceName, roamingConfig);
	}
	
	public RoamingCredentialWriter(String sourceName, String migrationPath, boolean initialize) throws RoamingException, FileNotFoundException {
		super();
		RoamingConfiguration roamingConfig = new RoamingConfiguration(migrationPath, initialize);
		this.writer = new RoamingCredentialStore(sourceName, roamingConfig);
	}
	
	/**
	 * The configuration is used as given, so unlike the path-based constructors this one declares
	 * no checked exceptions.
	 */
	public RoamingCredentialWriter(String sourceName, RoamingConfiguration roamingConfig) {
		super();
		this.writer = new RoamingCredentialStore(sourceName, roamingConfig);
	}
	
	/**
	 * Provides a means to determine the type of this credential writer at runtime
	 */
	@Override
	public String getType() {
		return "RoamingCredentialWriter";
	}
}
