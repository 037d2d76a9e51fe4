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

import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * The host name is matched against the leaf certificate's DNS subjectAltNames first, then its
 * subject common names. Any exception while reading the session or converting the chain yields
 * false.
 */
public class EntrustHostnameVerifier implements HostnameVerifier
{

    private boolean verificationEnabled = true;

    static TraceLog log = TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.x509.directory.EntrustHostnameVerifier",
                                   "EntrustHostNameVerifier");

    /**
    * verify checking to see if peerCertificates are from 
    * the server that they are expected to be from
    *
    * @param hostname - host name to be verified
    * @param sslSession - ssl session to retrieve peer certificates from
    * @return true if verified, otherwise false
    */
    public boolean verify(String hostname, SSLSession sslSession){ 
        try {
            // Throws SSLPeerUnverifiedException when the peer was not authenticated, which results
            // in false.
            java.security.cert.Certificate[] peerCertificates = 
                sslSession.getPeerCertificates();
            iaik.x509.X509Certificate[] peerCertificatesX509 = 
                Util.convertCertificateChain(peerCertificates); 
            return verifyServer(hostname, peerCertificatesX509);
       
        } catch (javax.net.ssl.SSLPeerUnverifiedException e){
            log.trace("SSLPeerUnverifiedException thrown with the following message: " +
                e.getMessage());
        
        } catch (java.security.cert.CertificateException e){
            log.trace("CertificateException thrown with the following message: " +
                e.getMessage());
        
        } 
        return false;
    }

    /**
    * getTLSServerNameAndMatch, tries to find server name (0x02) inside SubjectAltName extension or in cn 
    * inside DN of first certificate.
    *
    * @param hostname - server name to be verified 
    * @param peerCertificatesX509 - certificate that contains the server name 
    * @return true if verified, otherwise false.
    */
    protected boolean getTLSServerNameAndMatch(String hostname, X509Certificate peerCertificatesX509){
        try{
            log.trace("Checking for SubjectAltNameExtension...", TraceLevel.FINEST);
            // A failure while reading the extension is logged, and the common-name check still
            // runs.
            SubjectAltName extension =(SubjectAltName)peerCertificatesX509.getExtension(SubjectAltName.oid);
            if (extension != null) {

                Enumeration names = extension.getGeneralNames().getNames();
                while (names.hasMoreElements())
                {
                    GeneralName name = (GeneralName)names.nextElement();

                    // Only dNSName entries are compared; IP addresses and other name types are
                    // skipped.
                    if (name.getType() == GeneralName.dNSName)
                    {              
                        log.trace("found SubjectAltNameExtension: " + name.getName().toString(), TraceLevel.FINEST);
                        if(verifyServer(hostname, new String[]{ name.getName().toString()}))
                        {
                            return true;
                        }
                    }
                }
            }else{
                log.trace("No SubjectAltNameExtension found", TraceLevel.FINEST);
            }
        }  catch( java.lang.Exception e){
            log.trace("Exception occured when trying to get a SubjectAltName Extension: " + 
                e.getMessage());
        }

        // Reached whenever no dNSName matched, so common names are checked even when a
        // subjectAltName extension is present.
        try{
            log.trace("Checking for subject DN Extension...", TraceLevel.FINEST);
            Name name = (Name)peerCertificatesX509.getSubjectDN();
            Object[] values = name.getRDNValues(ObjectID.commonName);
            if( values != null ){
                for(int i = 0; i < values.length; i++){
                    log.trace("found subject DN Extension: " + values[i].toString(), TraceLevel.FINEST);
                    if(verifyServer(hostname, new String[]{ values[i].toString()}))
                    {
                        return true;
                    }
                }
            }else{
                log.trace("No Subject DN Extension found", TraceLevel.FINEST);
            }
        }catch (java.lang.Exception e){
            log.trace("Exception occured while trying to get a Subject DN Extension: " +
                e.getMessage());
        } 
        return false;
    }

    /**
    * verifyServer, checks to see if server name is contained in peerCertificate
    *
    * @param hostname - server name 
    * @param peerCertificatesX509 - peerCertificates that may contain the server name
    * @return true if verified, otherwise false
    */
    protected boolean verifyServer(String hostname, X509Certificate peerCertificatesX509[]){

        // When verification is disabled, every host passes, including a null one.
        if( !verificationEnabled ){
             return true;
        }
        // Verify the hostName
        if( hostname == null){
            // if the hostName is null then it must not match.
            return false;
        }

        // Only the first certificate of the chain, the server's own, is examined.
        return getTLSServerNameAndMatch(hostname, peerCertificatesX509[0]);
    }
     
    /**
    * verifyServer, checks to see if the hostname matches one of the servernames in 
    * serverNames.  serverNames may contain a wildcard certificate.
    *
    * @param hostname - hostname that is expected to be in the serverNames
    * @param serverNames - serverNames that may contain the hostname
    * @return true if verified, otherwise false
    */
    protected boolean verifyServer(String hostname, String serverNames[]){

        // A null list never matches.
        if(serverNames == null){
            return false;
        }
        if(serverNames.length == 0){
            log.trace("Certificate does not contain a server name!");
            return false;
        }

        boolean match = false;
        // Both sides are lower-cased, so the comparison ignores case.
        hostname = hostname.toLowerCase();

        /* Check for exact or wildcard name match */
        for(int i = 0; i < serverNames.length; i++){
            String serverName = serverNames[i].toLowerCase();
            
            // For "*.b.c" the suffix is ".b.c". "a.b.c" leaves the prefix "a" and matches.
            // "x.a.b.c" leaves "x.a", whose dot rejects it. "b.c" lacks the suffix entirely. So
            // "*." covers exactly one label.
            if(serverName.startsWith("*")){
                String domainName = serverName.substring(1);
                // A lone "*" has an empty suffix and never matches.
                if (domainName.length() > 0) {
                    // the wildcard domain must be a suffix of the hostname
                    int offset = hostname.endsWith(domainName) ? hostname.length() - domainName.length() : -1;

                    if((offset == -1) || (hostname.substring(0, offset).indexOf(".")) >= 0){
                        // no match if fully qualified hostname includes additional "."
                        log.trace("wildcard match failed: " + serverNames[i] + " != " + hostname);
                    }else{
                        match = true;
                        log.trace("wildcard match: " + serverNames[i] + " == " + hostname);
                        break;
                    }
                }
            }else{
                if(hostname.equals(serverName)){    
                    match = true;
                    log.trace("name match: " + serverNames[i] + " == " + hostname);
                    break;
                }else{
                    log.trace("name match failed: " + serverNames[i] + " != " + hostname);
                }
            }
        }
        return match;
    }
}
