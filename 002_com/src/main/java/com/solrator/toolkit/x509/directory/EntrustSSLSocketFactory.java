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
 * This class is used to initialize the SSLContext with the
 * Entrust SSL provider.
 *
 */
public class EntrustSSLSocketFactory extends SSLSocketFactory{

    /**
     * Wraps an SSLContext socket factory so that every socket it creates gets the handshake
     * listener and cipher-suite handling of configureSocket.
     */
    static TraceLog log = TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory",
                                   "EntrustSSLSocketFactory");

    private SSLSocketFactory delegate;

    private String[] enabledCipherSuites = null;


    public static final String DEFAULT_SSL_PROVIDER = "IAIK_JSSE";
    
    private static String defaultProvider = DEFAULT_SSL_PROVIDER;

    /**
     * EntrustSSLSocketFactory, constructor for creating an instance of
     * EntrustSSLSocketFactory.
     *
     * @param tm TrustManager[] trust managers to use
     * @param km KeyManager[] key managers to use
     * @param r SecureRandom the secure random to use 
     * @param provider the SSL provider to try first
     */
    public EntrustSSLSocketFactory(
            TrustManager[] tm,
            KeyManager[] km,
            SecureRandom r,
            String provider){
     try {
           
        SSLContext context = null;
        
        // Try the requested provider, then the default provider, then any provider.
        try {
          // A null or unknown provider makes getInstance throw, so the next choice is tried.
          // defaultProvider can be changed through setDefault.
          context = SSLContext.getInstance("TLS", provider);
        } catch (Exception ee) {
          try {
            context = SSLContext.getInstance("TLS", defaultProvider);
          } catch (Exception e) {
                context = SSLContext.getInstance("TLS");
          }
        }
        
        // Key managers come before trust managers in SSLContext.init. If every lookup or the init
        // throws, the exception is printed and rethrown as an IllegalStateException.
        context.init(km, tm, r);
        delegate = context.getSocketFactory();


      }catch (Exception e){
	e.printStackTrace();
	throw new IllegalStateException("Unable to initialize the SSL context", e);
      }
    }
        

    /**
     * EntrustSSLSocketFactory, constructor for creating an instance of
     * EntrustSSLSocketFactory.
     *
     * @param tm TrustManager[] trust managers to use
     * @param km KeyManager[] key managers to use
     * @param r SecureRandom the secure random to use 
     */
    public EntrustSSLSocketFactory(
            TrustManager[] tm,
            KeyManager[] km,
            SecureRandom r){
    
        this(tm,km,r,DEFAULT_SSL_PROVIDER);
        

    }

    /**
     * getDefault, returns this socket factory
     *
     * @return SocketFactory this socket factory object.
     */
    public static synchronized SocketFactory getDefault(){
        // The trust manager is rebuilt from the LDAPS trust store on every call when none is set
        // or the current one is an LDAPSTrustManager. A trust manager of another type set through
        // setDefault is kept.
        if(defaultTrustManager != null &&
              defaultTrustManager instanceof LDAPSTrustManager
           || defaultTrustManager == null){
            LDAPSTrustStoreSingleton ldapsTSImpl = LDAPSTrustStoreSingleton.
                    getLDAPSTrustStoreSingleton();

            X509Certificate trustedCerts[] = ldapsTSImpl.getLDAPSTrustStoreCerts();
            defaultTrustManager = new LDAPSTrustManager(trustedCerts);
        }

        if(defaultRandom == null){
             defaultRandom = new SecureRandom();  
        }

        // Every call builds a new factory with its own SSLContext.
        return new EntrustSSLSocketFactory(new TrustManager []
        {
            defaultTrustManager
        },new KeyManager[]
        {
            defaultKeyManager
        }
        ,defaultRandom,defaultProvider);
    }

    private static X509TrustManager defaultTrustManager = null;
    private static X509KeyManager defaultKeyManager = null;
    private static SecureRandom defaultRandom = null;
    
    /**
     * setDefault
     *
     * Set the default values to be used when getDefault is called.
     *
     * @param tm   the trust manager to use
     * @param km   the key manager to use, can be null if not required.
     * @param r    the secure random to use
     * @param provider the SSL Provider to use.
     */
    public static void setDefault(X509TrustManager tm, X509KeyManager km,
                                  SecureRandom r, String provider) {
        // Takes effect on the next getDefault call. Factories already built keep their settings.
        defaultTrustManager = tm;
        defaultKeyManager = km;
        defaultRandom = r;
        defaultProvider = provider;
    }

    /**
     * createSocket
     *
     * Create a socket using the underlying delegate, 
     * but apply the socket configuration to the created socket. 
     *
     * @param s the Socket
     * @param host the host the socket is to connect to
     * @param port the port on which the socket is to connect
     * @param autoClose true if the Socket is automatically closed once
     *                  it gets out of scope.
     *
     * @return Socket the Socket that was created
     */
    public Socket createSocket(Socket s, String host, int port,boolean autoClose)
        throws IOException{
        // The holder is itself an SSLSocket, since configureSocket accepts it. The wrapped socket
        // is what gets returned.
        SSLSocketHolder h = new SSLSocketHolder(
            (SSLSocket)delegate.createSocket(s,host,port,autoClose));

        configureSocket(h);
        return h.getSocket();
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int port2)
        throws IOException{
        SSLSocketHolder h = new SSLSocketHolder(
           (SSLSocket)delegate.createSocket(address,port,localAddress,port2));

        configureSocket(h);
        return h.getSocket();
    }

    public Socket createSocket(InetAddress host, int port) throws IOException{
        SSLSocketHolder h = new SSLSocketHolder(
              (SSLSocket)delegate.createSocket(host,port));

        configureSocket(h);
        return h.getSocket();
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException{
        SSLSocketHolder h = new SSLSocketHolder(
           (SSLSocket)delegate.createSocket(host,port,localHost,localPort));

        configureSocket(h);
        return h.getSocket();
    }

    /**
     * The unconnected socket is returned as the holder itself, not as the wrapped socket.
     */
    public Socket createSocket() throws IOException{
        SSLSocket s = (SSLSocket)delegate.createSocket();
        SSLSocketHolder h = new SSLSocketHolder(s);
        configureSocket( h );
        return h;
    }

    public Socket createSocket(String host, int port) throws IOException{
        SSLSocketHolder h = new SSLSocketHolder(
         (SSLSocket)delegate.createSocket(host,port));

        configureSocket(h);
        return h.getSocket();
    }

    public String[] getDefaultCipherSuites(){
        return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites(){
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Null is ignored, so once suites are set they cannot be cleared back to the automatic choice.
     * The setting applies only to sockets created afterwards.
     */
    public void setEnabledCipherSuites( String[] cipherSuites ){
        if( cipherSuites != null){
            this.enabledCipherSuites = cipherSuites;
        }
    }

    void configureSocket(SSLSocket s){

        // Each socket gets its own listener, but all listeners record into one shared static event
        // list.
        s.addHandshakeCompletedListener( new HandshakeCompleteInfo() );

        // Explicit suites replace the enabled list outright and skip the strong-suite step.
        if(enabledCipherSuites != null){
            s.setEnabledCipherSuites(enabledCipherSuites);
        }else{
            try{
                // Throws when very strong crypto is not allowed, which leaves the socket's enabled
                // suites unchanged.
                Initializer.assertVeryStrongCryptoAllowed();
                
                log.trace("Very Strong Crypto is permitted.  Will try to set strong Cipher Suites: ");
                List list = Arrays.asList(s.getEnabledCipherSuites());
    
                ArrayList strongCS = new ArrayList(list);
                // Put the AES-256 suites ahead of the currently enabled ones.
                strongCS.add(0, 
                        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
                strongCS.add(0, 
                        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
                // After three inserts at index 0 the order is TLS_RSA, DHE_RSA, DHE_DSS, then the
                // previously enabled suites. A suite that was already enabled appears twice.
                strongCS.add(0,"TLS_RSA_WITH_AES_256_CBC_SHA");
    
                // If the provider does not support one of these suites, this throws
                // IllegalArgumentException, and the catch keeps the original suites.
                s.setEnabledCipherSuites((String []) strongCS.toArray(new String[0]));
                
            }catch (Exception e ){
                log.trace("A problem occured when trying to set strong Cipher Suites.  " +
                "Default Cipher Suites will be used: " + e);
            }
        }
    }
}
