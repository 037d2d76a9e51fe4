/*
 * Forwards each call to LdapServerDelegate: the constructor builds one delegate from a protocol
 * and user, start calls run on that instance, and the configuration, directory, connect and stop
 * calls go to static methods of LdapServerDelegate instead of the held instance.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Public front end to the LDAP server implementation.
 */
public final class HttpsLdapServer
{
    /**
     * Read only by start; every other method goes through LdapServerDelegate's static methods.
     */
    private LdapServerDelegate delegate = null;
	
    public HttpsLdapServer(String protocol, User user) throws IOException, UserFatalException
    {
    	delegate = new LdapServerDelegate(protocol,  user);
    }
    
    public void printConfiguration() throws IOException
    {
    	LdapServerDelegate.printConfiguration();
    }
    
    public void initActiveDirectory(String host, String path, SecureStringBuffer password) throws NamingException
    {
    	LdapServerDelegate.initActiveDirectory(host, path, password);
    }
    
    public void setDirectory(LdapDirectory dir)
    {
    	LdapServerDelegate.setDirectory(dir);
    }
    
    public void connect() throws NamingException
    {
    	LdapServerDelegate.connect();
    }
    
    /**
     * Calls run directly rather than starting a thread, so it executes on the caller's thread.
     */
    public void start()
    {
    	delegate.run();
    }
    
    public void stop()
    {
    	LdapServerDelegate.stop();
    }
}
