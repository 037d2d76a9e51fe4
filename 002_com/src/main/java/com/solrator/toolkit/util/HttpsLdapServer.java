package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * This final class serves as a singular description for an LDAP server.
 * It re-caches certificates and CRLs, and runs just like an LDAP server.
 * <p>
 * THE CLASS IS DECLARED "final" TO PREVENT SUBCLASSING FOR SECURITY PURPOSES.
 *
 * @see com.solrator.toolkit.X500DirectoryInitializer
 * <p>
 */
public final class HttpsLdapServer {

	private LdapServerConnector connector = null;

/**
 * Create an HTTPS LDAP server from the supplied configuration string.
 *
 * @param args configuration parameters for the server.
 * @param env the user for this connection.
 * @exception IOException on I/O problems.
 * @exception	UserFatalException on user problems.
 */
public HttpsLdapServer(String args, User env)
		throws IOException, UserFatalException {

		connector = new LdapServerConnector(args, env);

}//end constructor HttpsLdapServer(String).

public void printConfiguration()
	throws java.io.IOException {

	LdapServerConnector.printConfiguration();

}

/**
 * This method may only be called once, before the server itself is started.
 * String args should be as for the constructor.
 */
public void initActiveDirectory(String args, String bindDN, com.solrator.toolkit.util.SecureStringBuffer password)
	throws NamingException{

		LdapServerConnector.initActiveDirectory(args, bindDN, password);

}//end HttpsLdapServer.initActiveDirectory(String).

/**
 * This method is provided so that an application can provide their own <code>LdapDirectory</code> (rather than the one
 * JTK would provide, which uses a persistent HttpsDirectoryClient). This allows the application more control over the
 * HttpsDirectoryClient instance and thus could be used to enable SSL client authentication of the HttpsLdapServer. It
 * is recommended that before calling <code>setDirectory</code> that the helper method
 * <code>initActiveDirectory</code> is called.
 * 
 * @param directory
 *            an LdapDirectory to obtain certificates and CRLs (created by you)
 */
public void setDirectory( LdapDirectory directory )
{
	LdapServerConnector.setDirectory( directory );
}

/**
 * This method MUST be called before calling the 'start' method.
 */
public void connect() throws NamingException {
			LdapServerConnector.connect();
}

/**
 * Start the LDAP server. You must have called the 'connect' method before calling this method.
 */
public void start(){
	connector.run();
}

/**
 * Stop the server.
 */
public void stop() {
		LdapServerConnector.stop();
}


}
