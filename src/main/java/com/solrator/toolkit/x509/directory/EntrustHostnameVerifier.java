package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * <p>Title: EntrustHostNameVerifier.java</p> 
 * <p>Description: TLS Server name verifier </p> 
 *
 *
 **/
public class EntrustHostnameVerifier implements HostnameVerifier {
	/**
	 * When this is false, verifyServer(String, X509Certificate[]) accepts every host without
	 * checking.
	 */
	private boolean enabled = true;

	//tracelog
	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.EntrustHostnameVerifier", "EntrustHostNameVerifier");

	/**
	 * Verifies the host name against the peer certificate chain of the session
	 * @return boolean 
	 *
	 */
	public boolean verify(String hostname, SSLSession session)
	{
		// get peer certificate chain
		boolean result = false;
		X509Certificate[] x509certificates = null;
		// If the peer chain cannot be read or converted, the exception is only traced and the
		// result stays false, so the host is rejected.
		try
		{
			// retrieve the server's certificate chain
			x509certificates = Util.convertCertificateChain(session.getPeerCertificates());
			// Only the first certificate of the chain, the server's own, is matched.
			result = verifyServer(hostname, x509certificates);
		}
		catch (SSLPeerUnverifiedException spue)
		{
			log.trace("SSLPeerUnverifiedException thrown with the following message: " + spue.getMessage());
		}
		catch (CertificateException ce){
			log.trace("CertificateException thrown with the following message: " + ce.getMessage());
		}
		return result;
	}



	/**
	* This certificate is checked for a SubjectAltName extension whose
	* DNS names, directory names or IP addresses are matched against the host.
	* If none of them matches, the common name of the certificate subject
	* is matched instead.
	*
	* @return true if the host matches a name in the certificate, otherwise false.
	*/
	protected boolean getTLSServerNameAndMatch(String host, X509Certificate cert) {
		// An exception while reading the SubjectAltName is traced and control falls through to the
		// subject common-name check. That check also runs when the extension is present but
		// nothing in it matched.
		try {

			log.trace("Checking for SubjectAltNameExtension...", TraceLevel.FINEST);

			// try to get the SubjectAltNameExtension
			SubjectAltName extension = (SubjectAltName)cert.getExtension(SubjectAltName.oid);

			// check if the extension is present
			if (extension != null) {
				// get all names
				Enumeration names = extension.getGeneralNames().getNames();
				// Entries are tried in order, and the first match returns true.
				while(names.hasMoreElements()) {
					GeneralName genName = (GeneralName)names.nextElement();
					
					// check DNS Names
					if(genName.getType() == GeneralName.dNSName)
					{
						// A dNSName that looks like an IP address is skipped, so an IP host can
						// match only iPAddress entries or common names.
						String dnsName = genName.getName().toString();
						log.trace("found SubjectAltNameExtension: " + dnsName, TraceLevel.FINEST);

						//if the DNS Name is an IP address string then there is a problem...
						if(isIpAddress(dnsName))
						{
							log.trace("found IP address String in DNS Name, this is not allowed");
						}
						else
						{
							// compare if we found the server
							if(verifyServer(host, new String[]{dnsName}))
							{
								return true;
							}
						}
					}
					


					//check the directory name
					if(genName.getType() == GeneralName.directoryName)
					{
						log.trace("found SubjectAltNameExtension: " + genName.getName().toString(), TraceLevel.FINEST);
						
						// A directoryName entry is matched by its common-name values, using the
						// same rules as the subject.
						if(matchCommonName(host, (Name)genName.getName()))
						{
							return true;
						}
					}
					
					//check the IP address
					if(genName.getType() == GeneralName.iPAddress)
					{
						log.trace("found SubjectAltNameExtension: " + genName.toString(), TraceLevel.FINEST);
						
						//check that the name in the alt name is actually an ip address
						if(isIpAddress(genName.toString()) && isIpAddress(host))
						{
							// Both the entry and the host must look like IP addresses. They are
							// compared as address bytes, so "::1" and "0:0:0:0:0:0:0:1" match.
							if(verifyServerIP(host, new String[]{genName.toString()}))
							{
								//String IP in the Alt Name matches so TLSServer name verified
								return true;
							}
						}
						else
						{
							log.trace("Could not find an IP address String.");
						}
					}
					
				}
			} else {
				log.trace("No SubjectAltNameExtension found", TraceLevel.FINEST);
				
			}
		} catch (Exception e) {
			log.trace("Exception occured when trying to get a SubjectAltName Extension: " + e.getMessage());
		}
		
		// get the certificate subject DN and check for matched common name
		Name subject = (Name)cert.getSubjectDN();


		// The subject common name is the last resort, reached when no SubjectAltName entry
		// matched.
		return matchCommonName(host, subject);
	}
	
	
	/**
	 * determines if the string passed in is an IP address string,
	 * IPv6 and IPv4 help here...
	 * @param String   the string to be checked as an IP address.
	 * @return boolean whether the string is an IPV4/V6 address or not.
	 *
	 */
	boolean isIpAddress(String str)
	{
		//BEGIN IPV6 - look for a colon
		if(str.indexOf(":")!=-1) //treated as IPV6 without further tests
		{
			// Any colon counts as IPv6 with no further check, so "a:b" returns true.
			return true;
		}
		//END IPV6
		else
		{
			//BEGIN IPV4 - look for four tokens, divided by period
			//we do not allow the string to start or end with a period
			if(str.startsWith(".")||str.endsWith("."))
				return false;
			
			String tok = ".";
			StringTokenizer st = new StringTokenizer(str, tok);
			int count = 0;
			
			while(st.hasMoreTokens())
			{
				try
				{
					String tk = st.nextToken();
					//030.2.2.2 is bad and can be treated as base 8...
					if(tk.startsWith("0")&&tk.length()>1)//don't allow leading zeros in ip parts
						return false;
					//get the number in base 10, fail if it contains non-numeric characters
					int p = Integer.parseInt(tk);
					if(p<=-1||p>=256)//only 0 to 255 is allowed
						return false;
					else count++;
				}
				catch(Exception nfe){return false;}
				// Counting stops after a fifth part, so "1.2.3.4.5" reaches count 5 and fails the
				// exactly-four test.
				if(count>4)break;
			}
			
			if(count==4)//exactly four numbers separated by periods (not ending in a period...)
			{
				return true;
			}
			else
			{
				return false;	
			}
		}
	}
	
	/**
	 * Matches the host against the common names of the given name
	 * @return boolean 
	 *
	 */
	private boolean matchCommonName(String host, Name subject)
	{
		try
		{
			log.trace("Checking Name Extension...", TraceLevel.FINEST);
			
			// A null result means the name has no common name, and the method returns false. Each
			// of several common-name values is tried.
			Object[] values = subject.getRDNValues(ObjectID.commonName);
			if ( values != null )
			{
				for (int i = 0; i < values.length; i++)
				{
					log.trace("found subject DN Extension: " + values[i].toString(), TraceLevel.FINEST);

					// An IP host is compared only with values that look like IP addresses, and by
					// address. A name host goes through verifyServer, which allows wildcards.
					if(isIpAddress(host))
					{
						if(isIpAddress(values[i].toString()))
						{
							if(verifyServerIP(host, new String[]{values[i].toString()}))
							{
								//String IP in the Name matches so TLSServer name verified
								return true;
							}
						}
					}
					else
					{
						if (verifyServer(host, new String[]{values[i].toString()}))
						{
							return true;
						}
					}
				}

				return false;
				
			}
			else {
				log.trace("No Subject DN Extension found", TraceLevel.FINEST);

				return false;
			}
		} 
		catch (Exception e)
		{
			log.trace("Exception occured while trying to get a Subject DN Extension: " + e.getMessage());

			// Any failure while reading the name counts as no match.
			return false;
		}
	}



	/**
	 * This method determines is the server is trusted
	 *
	 * @param host host
	 * @param certs the server's certificate chain
     * @return true if the Server Name provided (host) matches the TLS Server name
	 * indicated in the certificate (certs[0]).
	 *
	 */
	public boolean verifyServer(String host, X509Certificate[] certs)
	{
		// no hostname check - accept everything
		if (!enabled)
			return true;

		// no hostname - do not accept
		if (host == null)
		{
			// The host must be non-null, and certs must hold at least one certificate because
			// certs[0] is read.
			return false;
		}

		// verify TLS server name
		return getTLSServerNameAndMatch(host, certs[0]);


	}

	/**
	 * This method determines is the server is trusted or not.
	 *
	 * @param hostname hostname (String) which contains the name of the host
	 * to validate
	 * @param servers servers (array of String) containing the name as specified
	 * in the certificate that was presented by the server
	 *
	 *
	 * @return true if the hostname is allowed, false if this
	 * hostname is not allowed or if the certificate does not
	 * contain the name.
	 */
	protected boolean verifyServer(String hostname, String[] servers)
	{
		// server does not deliver matching servername
		if (servers == null)
		{
			return false;
		}
		
		if(servers.length == 0)
		{
			log.trace("Certificate does not contain a server name!");
			return false;
		}
	

		for (int i = 0; i < servers.length; i++)
		{
			String serverName = servers[i];

			// Matching ignores case. hostname must be non-null because toLowerCase is called on
			// it.
			String checkServer = hostname.toLowerCase();
			serverName = serverName.toLowerCase();
	
			if (serverName.startsWith("*"))
			{
				// try wildcard matching
				String wildcard = serverName.substring(1);
				
				//a bare "*" matches nothing, try the next name
				if(wildcard.length() == 0)
				{
					continue;
				}
				
				//Check that the wildcard suffix ends the host name and that
				//the part of the host name before it contains no "."
				
				//next check if we have a match from the end of the string to the string length of servername
				int index = checkServer.indexOf(wildcard);
				// An absent suffix (index -1) is rejected either here or by the index check below,
				// so "example.com" does not match "*.example.com".
				if((index + wildcard.length()) < checkServer.length())
				{
					log.trace("End match failed: " + servers[i] + " != " + checkServer);
				}
				
				else
				{
					if (index == -1)
					{
						log.trace("wildcard match failed: " + servers[i] + " != " + checkServer);
					}
					else if(checkServer.substring(0,index).indexOf(".") == -1)
					{ // hostname matches, return name is allowed.
						log.trace("wildcard match: " + servers[i] + " == " +  checkServer);
						return true;
					}
					else
					{
						log.trace("wildcard match failed: " + servers[i] + " != " + checkServer);
					}
				}
				
			}

			else
			{
				if (checkServer.equals(serverName))
				{  // name matches, return name is allowed.
					log.trace("name match: " + servers[i] + " == " + checkServer);
					return true;
				}
				else
				{
					log.trace("name match failed: " + servers[i] + " != " + checkServer);

				}
			}
		
			
		}

		return false;
	}

    /**
     * This method determines if the server is trusted or not.
     * 
     * @param hostname hostname (String) which contains the host to validate an IP address
     * @param servers servers (String array) containing the IP as specified in the certificate 
     * that was presented by the server
     * @return true if the hostname matches one of the names (servers), otherwise false.
     */
    protected boolean verifyServerIP(String hostname, String[] servers)
    {
        byte[] hostnameAddr;
        
        // convert hostname to bytes for comparison
        try
        {
            // A literal address is parsed without a lookup. An unresolvable host gives false.
            hostnameAddr = InetAddress.getByName(hostname).getAddress();
        }
        catch (UnknownHostException e)
        {
            log.trace("Could not get IP Address for '" + hostname 
                               + "' in network byte order: " + e.getMessage());
            return false;
        }
    
        // compare the addresses in network byte order

        for (int i = 0; i < servers.length; i++)
        {
            try
            {
                // use network byte order      
                byte[] serverNameNetwork = InetAddress.getByName(servers[i]).getAddress();
        
                // return true if server address and host address match
                if (Arrays.equals(hostnameAddr, serverNameNetwork))
                {        
                    return true;
                }
            }
            catch (UnknownHostException ue)
            {
                // An entry that cannot be resolved is skipped, and the remaining entries are still
                // tried.
                log.trace("Could not get IP Address for '" + servers[i] + "' in network byte order: " 
                                 + ue.getMessage());
            }
         }
    
        return false;
    }   
}
