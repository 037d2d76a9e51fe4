package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

    /**
     * <p>Title: EntrustSSLSocketFactory.java</p>
     * <p>Description: SSL socket factory that wraps the sockets it creates so that
     * the server hostname is verified on the socket after the handshake, and that
     * configures the enabled cipher suites of the sockets.</p>
     *
     **/
    public class EntrustSSLSocketFactory extends SSLSocketFactory
    {
    	//tracelog
    	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory", "EntrustSSLSocketFactory");                                      
    	
    	//store the singletons
    	private static javax.net.ssl.X509TrustManager trustManager;
    	/**
    	 * The trust manager, key manager and random are shared by all calls to getDefault.
    	 * delegate belongs to each instance.
    	 */
    	private static javax.net.ssl.X509KeyManager keyManager;
    	private static SecureRandom secureRandom;
    	private SSLSocketFactory delegate;
    	
    	/**
    	 * When this is null, configureCipherSuites tries to put AES-256 suites first instead of
    	 * applying a fixed list.
    	 */
    	private String[] enabledCipherSuites = null;
    	
    	public static final String DEFAULT_SSL_PROVIDER = "IAIK_JSSE";

    	/**
    	 * This is the provider used when the one passed to the constructor is unavailable.
    	 * setDefault replaces it.
    	 */
    	private static String sslProvider = DEFAULT_SSL_PROVIDER;
    	
    	public EntrustSSLSocketFactory(javax.net.ssl.TrustManager[] tms,
    								   javax.net.ssl.KeyManager[] kms, 
    								   SecureRandom secureRandom, String sslProvider)
    	{                      
            SSLContext sslContext;
    		// Providers are tried in order: the one given, then the global one, then the platform
    		// default. A null provider falls through to the next. If init still fails, the
    		// exception is printed and rethrown as an IllegalStateException.
    		try
    		{
	    		//create the ssl context
    		    //first try to set the ssl context to use the specified ssl provider
                try {
                    sslContext = SSLContext.getInstance("TLS", sslProvider);
                } catch (Exception e) {
                    //try to set the ssl context to use the globally set ssl provider
                    try {
                        sslContext = SSLContext.getInstance("TLS", EntrustSSLSocketFactory.sslProvider);
                    } catch (Exception f) {
                        //global settings failed, just use the default provider
                	    sslContext = SSLContext.getInstance("TLS");
                    }
                }
	    		
		    	sslContext.init(kms, tms, secureRandom);
				this.delegate = sslContext.getSocketFactory();
    		}
    	    catch (Exception e)
    		{
    			e.printStackTrace();	
    			throw new IllegalStateException("Unable to initialize the SSL context", e);
    		}			
    	}
    	
    	public EntrustSSLSocketFactory(javax.net.ssl.TrustManager[] tms,
				   javax.net.ssl.KeyManager[] kms, 
				   SecureRandom secureRandom)
    	{
    		this(tms, kms, secureRandom, DEFAULT_SSL_PROVIDER);
    	}

        
        /**
         * This is synchronized because it reads and may replace the shared trust manager and
         * random. It returns a new factory on each call.
         */
        public static synchronized SocketFactory getDefault()
        {
         	//Unless a trust manager of another kind has been set, (re)create
        	//the singleton TrustManager as an LDAPSTrustManager
        	if((trustManager != null 
        			&&trustManager instanceof LDAPSTrustManager)||(trustManager==null))
        	{
	        	//get LDAPS trust store certs
	        	X509Certificate[] ldapsCerts = LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().getLDAPSTrustStoreCerts();
	        	//create an LDAPS Trust Manager   	
	        	trustManager = new LDAPSTrustManager(ldapsCerts);
        	}
        	if(secureRandom == null)
        	{
	        	secureRandom = new SecureRandom();
        	}
        	
        	return new EntrustSSLSocketFactory(new javax.net.ssl.TrustManager[]{trustManager}, 
        	            				       new javax.net.ssl.KeyManager[]{keyManager},
        	            					   secureRandom,
        	            					   sslProvider);
        }
        
    	/**
    	 * Passing a null trust manager makes the next getDefault build an LDAPSTrustManager.
    	 */
    	public static void setDefault(javax.net.ssl.X509TrustManager tm,
    								  javax.net.ssl.X509KeyManager km,
    								  SecureRandom secureRandom, String sslProvider)
    	{
    		trustManager = tm;
    		keyManager = km;
    		
    		EntrustSSLSocketFactory.secureRandom = secureRandom;
    		
    		EntrustSSLSocketFactory.sslProvider = sslProvider;
    	}
    	
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket(s, host, port, autoClose));
       		configureCipherSuites(socket);
       		return socket.verifyHostname();
       	}
        
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                                                                                int localPort) throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket (address, port, localAddress,
                                          localPort));
        	configureCipherSuites(socket);
       		return socket.verifyHostname();
       	}
        
        public Socket createSocket(InetAddress host, int port) throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket (host, port));
        	configureCipherSuites(socket);
       		return socket.verifyHostname();	}
        
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                                                                                                throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket (host, port, localHost, localPort));
        	configureCipherSuites(socket);
       		return socket.verifyHostname();	}
        
        /**
         * The unconnected socket has no host yet, so it is returned without verifyHostname.
         */
        public Socket createSocket() throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket ());
        	configureCipherSuites(socket);
			return socket;	}
        
        
        public Socket createSocket(String host, int port) throws IOException {
        	HostnameVerifyingSocket socket =
        		new HostnameVerifyingSocket((SSLSocket) delegate.createSocket (host, port));
        	configureCipherSuites(socket);
       		return socket.verifyHostname();	}    
        
        
        public String[] getDefaultCipherSuites()
        {
            return delegate.getDefaultCipherSuites();
         }
        
        public String[] getSupportedCipherSuites()
        {
            return delegate.getSupportedCipherSuites();
        }
        
        
        public void setEnabledCipherSuites(String[] cipherSuites)
        {
        	// A null argument is ignored and the earlier list is kept.
        	if (cipherSuites != null)
        		this.enabledCipherSuites = cipherSuites;
        }
        
        void configureCipherSuites(SSLSocket socket)
        {
        	// The handshake listener is added to every socket, including those with an explicit
        	// cipher list.
        	socket.addHandshakeCompletedListener(new HandshakeCompleteInfo());
        	if (enabledCipherSuites != null) 
        	{
        		//Do not modify these cipher suites in any way...
        		socket.setEnabledCipherSuites(enabledCipherSuites);
        	}
        	else 
        	{
        		//If very strong crypto is available then make sure one
        		//of the strongest cipher suites (AES-256) is selected
        		//(note the JDK order of Cipher Suites seems to take into
        		//consideration strength)
        		try
        		{
        			// This throws when very strong crypto is not permitted, and the catch below
        			// then leaves the default list.
        			Initializer.assertVeryStrongCryptoAllowed();
        			
        			log.trace("Very Strong Crypto is permitted.  Will try to set strong Cipher Suites: ");

        			
                    List cipherSuites = Arrays.asList(socket.getEnabledCipherSuites());
                    ArrayList cipherSuitesArray = new ArrayList(cipherSuites);
	        		
                    //manually put the strongest cipher suites in front of the enabled ones
    		     	cipherSuitesArray.add(0, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
    		     	// Each insert goes at index 0, so the final order is TLS_RSA, then
    		     	// TLS_DHE_RSA, then TLS_DHE_DSS, followed by the previously enabled suites.
    		     	cipherSuitesArray.add(0, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
    		     	cipherSuitesArray.add(0, "TLS_RSA_WITH_AES_256_CBC_SHA");

    		     	String[] newEnabledCiphers = (String[])cipherSuitesArray.toArray(new String[0]);	     	
    		     	// If the socket does not support one of the added suites, this throws and the
    		     	// catch keeps the defaults.
    		     	socket.setEnabledCipherSuites(newEnabledCiphers);

        		
        		}
        		catch(Exception e)
        		{
        			//if problem happened the socket keeps its default ciphers
        			log.trace("A problem occured when trying to set strong Cipher Suites.  Default Cipher Suites will be used: " + e);
        		}
        	}
        }
    }
