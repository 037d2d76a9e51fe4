package com.solrator.toolkit.ssl;

import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;

/**
 *<p>
 *EntrustSessionManager extends the IAIK Toolkit DefaultSessionManager 
 *class to allow control over what Session keys are valid.  The 
 *EntrustSessionManager implementation extends the the DefaultSessionManager 
 *getSession method with the extra parameter validation; if the passed Session
 *key is null, null is returned.  Clients should override 
 *EntrustSessionManager if more complicated Session key validation is needed.
 *</p>
 */
public class EntrustSessionManager extends DefaultSessionManager
{
    /**
     * Created on the first call to getEntrustSessionManager and reused after that.
     */
    private static EntrustSessionManager instance;

    /**
     * Protected so the class can be subclassed. getEntrustSessionManager still only ever creates
     * this base type.
     */
    protected EntrustSessionManager()
    {
    }
    
    /**
     *<p>
     *The static method returns the single EntrustSessionManager instance.
     *</p>
     *
     * @return the EntrustSessionManager instance
     */
    public static synchronized EntrustSessionManager getEntrustSessionManager()
    {
        if(instance==null)
            instance = new EntrustSessionManager();

        return instance;
    }

    /**
     * A null key returns null without consulting the superclass.
     */
    protected Session getSession(SSLTransport transport, Object sessionKey)
    {
        // If the session key is null, return null.
        if(sessionKey==null)
            return null;

        // Ok, just call superclass
        return super.getSession(transport, sessionKey);
    }
}
