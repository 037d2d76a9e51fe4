package com.solrator.toolkit.x509.jsse.provider;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.Version;

import java.security.Provider;
import java.security.Security;

/*
* Lets us customise the policy that the jsse TLS algorithm can be over ridden
*
* Overrides the default Provider and looks for jsse algorithms in the first instance
* If it cant see any it returns the default jsse impl. This allows us to store overrides
* to the TrustManagerFactory and KeyManagerFactory impls
*
* Registered through the security property file.
* Works as follows:
*
* /usr/java/{name_of_java}/lib/security/java.security:
*          security.provider.1=sun.security.provider.Sun
*          security.provider.2=com.sun.net.ssl.internal.ssl.Provider
*          security.provider.3 = com.solrator.toolkit.x509.jsse.provider.EntrustJSSEProvider
*          etc.
*/
public final class EntrustJSSEProvider extends Provider
{
	public EntrustJSSEProvider()
	{
		// Security.getProvider and getInstance look this provider up by the name "ENTRUST_JSSE".
		super("ENTRUST_JSSE", Version.VERSION_NUMBER,"Entrust JSSE service provider");
		Initializer.getInstance().setProviders(); 

		// All four TrustManagerFactory names, including the vendor names SunX509 and IbmX509, map
		// to one class, so a request under any of them gets the same factory from this provider.
		put("TrustManagerFactory.PKIX", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		put("TrustManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");

		put("TrustManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");
		put("TrustManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory");

		// KeyManagerFactory gets the same four-name mapping.
		put("KeyManagerFactory.PKIX", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		put("KeyManagerFactory.X509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");

		put("KeyManagerFactory.SunX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
		put("KeyManagerFactory.IbmX509", "com.solrator.toolkit.x509.jsse.JSSEX509KeyManagerFactory");
	}

	 @Override
	 public synchronized String getProperty(String key) 
	 {
		traceLog.trace("EntrustJSSEProvider.getProperty(String key): " + key, TraceLevel.FINER);
		// Looks up this provider's own entries first, then inherited properties, then the
		// installed SunJSSE provider. Returns null if none of them has the key, or if SunJSSE is
		// not installed.
		if( containsKey (key) )
			return (String)get (key);
		else if( super.containsKey (key) )
			return super.getProperty(key);
		else if( Security.getProvider("SunJSSE") != null )
			return Security.getProvider("SunJSSE").getProperty (key);
		else
			return null;
	 }

	 /**
	  * Created once when the class loads and shared by all instances.
	  */
	 static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.provider.EntrustJSSEProvider", "EntrustJSSEProvider");

} //class EntrustJSSEProvider
