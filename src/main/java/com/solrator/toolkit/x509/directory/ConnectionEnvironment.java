/*
 * Declares how a connection setting supplies, names and removes its JNDI environment entries.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Map;

abstract class ConnectionEnvironment {	
	
	abstract String getFactoryName();

	abstract Map getEnvironment();
		
	abstract Map removeFactory(Map environment);
}
