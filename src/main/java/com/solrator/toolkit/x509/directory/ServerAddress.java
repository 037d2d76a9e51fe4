package com.solrator.toolkit.x509.directory;

class ServerAddress {
	private String host;
	private int port;
	private String scheme;
	
	ServerAddress(JNDIDirectory owner) {
		super();
	}
	
	/**
	 * constructor for a server address
	 * url has a form like scheme://host:port
	 * @param host - host for this server
	 * @param port - port for this server
	 * @param scheme - server scheme (eg ldap ldaps)
	 */
	ServerAddress(
		JNDIDirectory owner,
		String host, 
		int port,
		String scheme) 
	{
		super();
		this.host = host;
		this.port = port;
		this.scheme = scheme;
	}
	
	/**
	 * url has a form like scheme://host:port
	 *  
	 * @return String the URL of this server 
	 */
	 String getURL(){
		return scheme + "://" + host + ":" + port;
	 }
	
	/**
	 * @return Host name for this server
	 */
	String getHost() {
		return host;
	}

	/**
	 * @return Port number to use for this server
	 */
	int getPort() {
		return port;
	}
	
	/**
	 * @return Scheme for this server (eg ldap, ldaps)
	 */ 
	String getScheme(){
		return scheme; 
	}
}
