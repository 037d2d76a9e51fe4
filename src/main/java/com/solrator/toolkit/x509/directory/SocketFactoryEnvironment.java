package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

class SocketFactoryEnvironment extends ConnectionEnvironment {
	private String socketFactoryName= "com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory";

	@Override
	Map getEnvironment(){
		Map env =  new Hashtable();		
		env.put(SOCKET_FACTORY_PROPERTY, socketFactoryName);
		return env;			
	}

	@Override
	String getFactoryName(){
		return null;
	}
    private static final String SOCKET_FACTORY_PROPERTY = "java.naming.ldap.factory.socket";	

    /**
     * Uses the given SSL socket factory class if it can be loaded and is an SSLSocketFactory
     */
    SocketFactoryEnvironment(String sslSocketFactoryClassName){
    	try{
		     Class test = Class.forName(sslSocketFactoryClassName);
		     if (SSLSocketFactory.class.isAssignableFrom(test)){
		    	 socketFactoryName=sslSocketFactoryClassName;
		     }
    	}catch(ClassNotFoundException e){
    		// do nothing, the internal will be used
    	}    		
    }

    // Package private methods

    @Override
    Map removeFactory(Map environment){
    	environment.remove(SOCKET_FACTORY_PROPERTY);
    	return environment;
    }	
}
