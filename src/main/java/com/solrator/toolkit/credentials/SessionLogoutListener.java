/*
 * Closes the PKCS11 sessions of a token when the user logs out. logout gets the JNI interface from
 * the connection and logs the token out unless keepSession is set. It then closes session s and
 * the temporary sessions in t, each step in its own try so that a UserFatalException in one does
 * not stop the next.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

class SessionLogoutListener implements LogoutListener
{
    private PKCS11LibraryConnection connection;
    private long s;
    private long t;
    private boolean keepSession;
    
    SessionLogoutListener(
    		PKCS11LibraryConnection connection, 
    		long temporarySession, 
    		long session,
    		boolean keepSession)
    {
    	this.connection = connection;
    	this.t = temporarySession;
    	this.s = session;
    	this.keepSession = keepSession;
    }

    /**
     * Closes the temporary session and the session.
     *
     */
    @Override
    public void logout()
    {
    	JNIPKCS11 jni = null;
    	try {
    		jni = connection.getJNIPKCS11();
    	}
    	catch(Exception e){
    		// Without the JNI interface nothing can be closed, so logout returns quietly.
    		return;
    	}
    	
    	// failures are ignored so that the remaining sessions are still closed
    	try 
        {
    		if (false == keepSession) {
    			TokenEntryReader.logoutToken(jni, s, t);
    		}
    	}
        catch (UserFatalException e) {
        }
        
        try 
        {
        	jni.closeSession(s);
        }
        catch (UserFatalException e) {
        }
                    
        try 
        {
        	jni.closeTemporarySessions(t);    
        }
        catch (UserFatalException e) {
        }
    }
}
