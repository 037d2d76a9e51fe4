/*
 * Holds a container name that matched neither keychain name format. It matches another such name
 * only by exact string equality and reports the NON_ENTRUST format.
 */
package com.solrator.toolkit.credentials;

final class NonEntrustContainerName extends KeychainContainerName {

	private String containerName;

	NonEntrustContainerName(
			String containerName) {
		this.containerName = containerName;
	}

	@Override
	public boolean belongsToSameIdentity(ContainerName other) {
		if (other instanceof NonEntrustContainerName) {
			return this.containerName.equals(((NonEntrustContainerName)other).containerName);
		}
		return false;
	}

	@Override
	Identity.Format getFormat() {
		return Identity.Format.NON_ENTRUST;
	}
}
