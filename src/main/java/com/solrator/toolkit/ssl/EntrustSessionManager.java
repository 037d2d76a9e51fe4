package com.solrator.toolkit.ssl;

import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;

/**
 * EntrustSessionManager is a DefaultSessionManager that can be used with the
 * EntrustChainVerifier, and is part of the Entrust ToolKit Internals
 * implementation of the IAIK Java SSL API.
 * <P>To use it - simply initialize it in the sslContext as follows:
 * <pre>
 * EntrustSessionManager sessionMgr=EntrustSessionManager.getEntrustSessionManager();
 * sslContext.init(null,null,sessionMgr,sessionMgr,chainVerifier);
 * </pre>
 *   
 * @see EntrustChainVerifier
 */
public class EntrustSessionManager extends DefaultSessionManager
{
    /**
     * Shared instance handed out by getEntrustSessionManager().
     */
    private static EntrustSessionManager instance = null;

    /**
     * Creates a new EntrustSessionManager.
     */
    protected EntrustSessionManager()
    {
      // Protected, so code outside the package and its subclasses obtains an instance only through
      // getEntrustSessionManager().
      super();
    }
    
    /*
     * get the single instance of EntrustSessionManager
     */
    public static synchronized EntrustSessionManager getEntrustSessionManager()
    {
        // The first call creates the instance. Later calls return the same object.
        if(instance == null) {
            instance = new EntrustSessionManager();
        }
        return instance;
    }

	/**
	     * <p style="margin-bottom: 3em"> Looks up an existing Session for the given key, in the sessions
	     * cache.<br>
	     * Overrides DefaultSessionManager. Returns null if
	     * the key is null, and otherwise returns whatever the
	     * DefaultSessionManager would have returned. </p> 
         * <p><pre style="margin-left: 2em"> See {@link iaik.security.ssl.SessionManager#getSession 
         * getSession()} for more detailed information. </pre> </p>
	     *
	     * @param transport        The connection's data I/O streams.
	     * 
	     * @param key              The session key.
	     * 
	     * @return the session found by the DefaultSessionManager, or null if the key is null.
	     */
	@Override
	protected Session getSession(SSLTransport transport, Object key) 
	{
	    // A null key never reaches the superclass lookup, and null means no cached session.
	    if (key == null) {
	    	return null;
	    }
	    return super.getSession(transport, key);
	}
}
