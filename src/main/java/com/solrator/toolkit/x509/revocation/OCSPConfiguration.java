package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OCSPConfiguration 
{
    //Used for logging setting messages...
    static TraceLog log = TraceLogFactory.getInstance().
        getTraceLogInstance("com.solrator.toolkit.x509.revocation.ocsp.OCSPConfiguration", "OCSPConfiguration");
    
    // Maximum number of retries to send OCSP request
    public static final int MAX_RETRIES = 6;

    // List of CA DNs for which this configuration does OCSP checking
    private ArrayList caDnList                       = new ArrayList();

    // OIDs for indicating inclusion of acceptable OCSP response types within the request
    private boolean includeAcceptableResponses       = false;

    // General Name representing the URL and/or some name describing the location
    private GeneralName accessLocation               = null;

    // algorithm to use for creating digest containing certid
    private AlgorithmID certIDHashAlgorithm          = AlgorithmID.MessageDigestAlgs.id_sha256;

    // The timeout in milliseconds to use for connecting to the URL.
    private int connectTimeout                       = 0;

    // OIDs for indicating inclusion of Requestor Name within the request
    private boolean includeRequestorName             = true;

    // Whether the signing of the OCSP request is required or not
    private boolean signRequest                      = false;

    // The timeout in milliseconds to use for reading the resulting response.
    private int readTimeout                          = 0;

    // Number of retries to send OCSP request if first attempt(s) fail
    private int retries                              = 2;

    // internal constants describing how many and which certificates to include
    // in the optoinal ocspSigning extension.
    public static final int INCLUDE_VERIFICATION_CERT = 0;
    /**
     * Values stored in includeVerificationChain. setSignRequest stores numCerts without checking
     * that it is one of them.
     */
    public static final int INCLUDE_ALL_CERTS         = 1;
    public static final int INCLUDE_NONE              = 2;
    
    // Chain Inclusion Inclusion for OCSP requests:
    //   0 = Include verification certificate only
    //   1 = Include supplied certificate chain
    //   2 = include no chain certificates
    private int includeVerificationChain             = INCLUDE_VERIFICATION_CERT;

    // Signing algorithm to use for signing the OCSP request.
    private AlgorithmID signingAlgorithm             = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;

    // list of certificates to use for validation if
    // acceptable responses are included in the request.
    private ArrayList responderCertificateList       = new ArrayList();

    // Location from which this configuration can get revocation information.
    private URL urlLocation                          = null;

    // Used to tell the trust engine that this configuration should do the requisite AIA checking
    private boolean aiaChecking                      = true;

    // whether a nonce should be included with the OCSP request
    private boolean useNonce                         = false;

    /** Convert the given AccessLocation value, if possible, to a URL type object.
     *
     * @return A URL object which is created by converting a GeneralName containing a URL to a URL type object, OR
     *  <code>null</code> if this AccessLocation does not contain a URL format location type.
     */
    static public URL convertAccessLocation(GeneralName accessLocation)
    {
        // accessLocation must not be null. Returns null for any non-URI name, and for a URI that
        // java.net.URL cannot parse; a parse failure is only traced.
        URL url = null;

        if (accessLocation.getType() == GeneralName.uniformResourceIdentifier)
        {
            try
            {
                url = new URL((String)accessLocation.getName());
            }
            catch (MalformedURLException ce)
            {
                log.trace("OCSPConfiguraiton(): convertAccessLocation() - The URL for the AccessLocation was Malformed", ce, TraceLevel.BASIC);
            }
        }

        return url;
    }  //End of convertAccessLocation method

    /** Create a new, empty OCSP configuration.
     *
     */
    public OCSPConfiguration() {}

    /** Create a new OCSP configuration from an AccessLocation value.  Sets the value of the Access Location value
     *  and the URL location, if possible.
     *
     *  @param accessLocation The location from which revocation information can be retrieved.
     */
    public OCSPConfiguration(GeneralName accessLocation) 
    {
        // A name that is not a URI leaves both the access location and the URL location null.
        setAccessLocation(accessLocation);
    }

    /** Create a new OCSP configuration from a URL location value.  Sets the value of the URL location and the
     *  Access Location value, if possible.
     *
     *  @param urlLocation The location from which revocation information can be retrieved.
     */
    public OCSPConfiguration(URL urlLocation) 
    {
        // A null URL leaves both locations null.
        setURLLocation(urlLocation);
    }

    /** Add a DN representing a CA for which this OCSP configuration does real-time OCSP checking.
     *
     */
    public void addCADN(Name dn)
    {
        // must have CA DN, and it should not already be there
        if ((dn == null) || (caDnList.contains(dn)))
            return;

        // add the CA to the list
        caDnList.add(dn);

    }

    /** Add a list of DNs representing a CA, each of these for which this OCSP configuration does real-time OCSP checking.
     *
     */
    public void addCADNList(ArrayList dList)
    {
        if (dList == null)
            return;

        // Elements that are not Name instances are skipped silently. addCADN drops null and
        // already-present DNs, so the order of first appearance is kept.
        for (int i = 0; i < dList.size(); i++)
            if (dList.get(i) instanceof Name)
                addCADN((Name)dList.get(i));
    }

    /** Add a list of DNs representing a CA, each of these for which this OCSP configuration does real-time OCSP checking.
     *
     */
    public void addCADNList(Name[] dArr)
    {
        if (dArr == null)
            return;

        for (int i = 0; i < dArr.length; i++)
            addCADN(dArr[i]);
    }

    /** Add a certificate to the list of certificates used for verifying
     * responses if the acceptable responses option is set to be included.
     */
    public void addResponderCertificate(X509Certificate cert)
    {
        // must have responder certificate, and it should not already be there
        if ((cert == null) || (responderCertificateList.contains(cert)))
            return;

        // add the responder certificate to the Signing Recipients
        responderCertificateList.add(cert);
    }

    /** Add a list of responder certificates to the OCSP configuration.
     */
    public void addResponderCertificates(ArrayList certList)
    {
        if (certList == null)
            return;

        for (int i = 0; i < certList.size(); i++)
        {
            // Elements that are not certificates are skipped. Duplicates are found through
            // List.contains, that is by equals.
            if (certList.get(i) instanceof X509Certificate)
                addResponderCertificate((X509Certificate)(certList.get(i)));
        }
    }

    /** Add an array of responder certificates to the OCSP configuration.
      */
    public void addResponderCertificates(X509Certificate[] certArr)
    {
        if (certArr == null)
            return;

        for (int i = 0; i < certArr.length; i++)
            addResponderCertificate(certArr[i]);
    }

    /** Determine whether a specified object is equal to this one.
     *
     * @param obj the reference object with which to compare.
     *
     * @return <code>true</code> if <code>obj</code> is (logically) equal to this object, <code>false</code> otherwise.
     */
    public boolean equals(Object obj)
    {
      if (obj == this)
        { return true; }

      // Exact class comparison means an instance of a subclass never equals an instance of this
      // class.
      if (obj == null || obj.getClass() != this.getClass())
        { return false; }

      // Both lists are compared with ArrayList.equals, so the same DNs or certificates in a
      // different order make two configurations unequal.
      OCSPConfiguration cOCSP = (OCSPConfiguration)obj;

      // Access Location, null safe
      if (!(valuesEqual(cOCSP.accessLocation, this.accessLocation)))
        { return false; }

      // URLAccessLocation
      if (!(valuesEqual(cOCSP.urlLocation, this.urlLocation)))
        { return false; }

      // AIA Checking :)
      if (cOCSP.aiaChecking != this.aiaChecking)
        { return false; }

      // ResponderCertificates contains equal X509Certificate's
      if (!(cOCSP.responderCertificateList.equals(this.responderCertificateList)))
        { return false; }

      /* Misc other stuff */
      if (!(cOCSP.signingAlgorithm.equalOIDs(this.signingAlgorithm)))
        { return false; }
     
      // The signing algorithm above is compared by OID only, while the CertID hash algorithm uses
      // full AlgorithmID equality.
      if (!(cOCSP.certIDHashAlgorithm.equals(this.certIDHashAlgorithm)))
        { return false; }
      
      //Same ca names?
      if (!(cOCSP.caDnList.equals(this.caDnList)))
        { return false; }

      if (cOCSP.signRequest != this.signRequest)
        { return false; }

      if (cOCSP.includeVerificationChain != this.includeVerificationChain)
        { return false; }

      if (cOCSP.connectTimeout != this.connectTimeout)
        { return false; }

      if (cOCSP.readTimeout != this.readTimeout)
        { return false; }

      if (cOCSP.retries != this.retries)
        { return false; }
      
      if(cOCSP.useNonce != this.useNonce)
          return false;
      
      if(cOCSP.includeRequestorName != this.includeRequestorName)
          return false;
      
      if(cOCSP.includeAcceptableResponses != this.includeAcceptableResponses)
          return false;
      
      return true;
    }  //eof ocsp equals

    /** Gets the GeneralName value from the Access Location
     *
     * @return The stored Access Location
     */
    public GeneralName getAccessLocation()
    {
        return this.accessLocation;
    } //End of getAccessLocation method

    /** Gets the flag determining if AIA checking is enabled/disabled.
     *
     * @return The stored AIA checking boolean flag
     */
    public boolean getAIAChecking()
    {
        return this.aiaChecking;
    } //End of getAIAChecking method

    /** Gets the list of CA DNs for which this configuration does real-time
     * OCSP checking.
     *
     * @return The CA DN ArrayList. Note that list contents have undergone no verification.
     */
    public ArrayList getCADNList()
    {
        // Returns the live list. Edits through it change this configuration and any shallow copy
        // sharing it, and the multi-checker reads it when registering.
        return this.caDnList;
    }

    /** Gets the list of CA DNs for which this configuration does real-time
     * OCSP checking.
     *
     * @return The CA Name[] array, or null.
     */
    public Name[] getCADNs()
    {
        Name[] result = null;

        // convert to array access if possible
        if (this.caDnList != null)
            result = (Name[])(caDnList.toArray(new Name[caDnList.size()]));

        return result;
    }
    
    /** Gets the Hash Algorithm to use for creating the CertID
     * @return The AlgorithmID. Only of type MessageDigestAlgs.
     */
    public AlgorithmID getCertIDHashAlgorithm()
    {
    	return this.certIDHashAlgorithm;
    }

    /** Gets the connect timeout value
     *
     * @return The connect timeout in milliseconds.
     */
    public int getConnectTimeout()
    {
        return this.connectTimeout;
    } //End of getConnectTimeout method

    /** Gets the setting for:
     * Acceptable Response Types OID (OID = 1.3.6.1.5.5.7.48.1.4)
     * @return The acceptable response type OID setting.
     */
    public boolean getIncludeAcceptableResponses()
    {
        return this.includeAcceptableResponses;
    } //End of getIncludeAcceptableResponses method

    /** Gets the setting for:
     * Requestor Name OID (OID = 1.3.6.1.5.5.7.48.1.3)
     * @return The Requestor Name OID setting.
     */
    public boolean getIncludeRequestorName()
    {
        return this.includeRequestorName;
    } //End of getIncludeRequestorName method

    /** Gets the read timeout value
     *
     * @return The read timeout in milliseconds.
     */
    public int getReadTimeout()
    {
        return this.readTimeout;
    } //End of getReadTimeout method

    /** Gets the list of responder certificates for which acceptable responses are to be recognized.
     * This list is only used if the acceptable responses option is set to true.
     *
     * @return The recipient ArrayList.  Note that the contents are not verified.
     */
    public ArrayList getResponderCertificateList()
    {
        // Returns the live list, shared in the same way as the CA DN list.
        return this.responderCertificateList;
    }

    /** Gets the list of responder certificates for which acceptable responses are to be recognized.
     * This list is only used if the acceptable responses option is set to true.
     *
     * @return The X509Certificate[] array of responder certificates, or null.  Note that the contents
     * are not verified. Return null if there is no responder list
     */
    public X509Certificate[] getResponderCertificates()
    {
        X509Certificate[] result = null;
        
        if (this.responderCertificateList != null)
        {
            result = (X509Certificate[])(responderCertificateList.toArray(
                new X509Certificate[responderCertificateList.size()]));
        }

        return result;
    }

    /** Gets the number of retries to send OCSP Request
     *
     * @return The number of retries
     */
    public int getRetries()
    {
        return this.retries;
    } //End of getRetries method

    /** Gets the algorithm used to sign an OCSP request if signing is enabled.
     *
     * @return The stored algorithm
     */
    public AlgorithmID getSigningAlgorithm()
    {
        return this.signingAlgorithm;
    } //End of getSigningAlgorithm method

    /** Gets the number of certificates to be included.  Only used
     *  if signingResponse is set to true.
     *
     * @return The number of certificates to be included; 0 if certficate is used.
     */
    public int getIncludeVerificationChain()
    {
        return this.includeVerificationChain;
    } //End of getIncludeVerificationChain method


    /** Gets the setting for signing OCSP requests.
     * @return The OCPS request signing setting
     */
    public boolean getSignRequest()
    {
        return this.signRequest;
    } //End of getSignRequest method

    /** Gets the URL location from which this configuration can get revocation data.
     *
     * @return The stored URL location
     */
    public URL getURLLocation()
    {
        return this.urlLocation;
    } //End of getURLLocation method

    /** whether or not the use of the nonce field is enabled or not.
     * 
     * @return true if use of the nonce field is enabled
     */
    public boolean getUseNonce()
    {
        return this.useNonce;
    } //End of getUseNonce method
  
    /** Compute the hash coded value for this object. 
     *
     * @retun The hash code
     */
    public int hashCode()
    {
      int hashMult = 7;
      int hashConst = 31;
      int hash = 0;
    
      // The four int settings are summed before mixing, so swapping values between them keeps the
      // hash. With defaults (timeouts 0, retries 2, chain 0) this gives 31*7 + 2 = 219.
      hash = (hashConst * hashMult) + connectTimeout + readTimeout + retries + includeVerificationChain;
      // Each flag adds 0 when true and 1 when false. With default aiaChecking true: 219*31 + 0 =
      // 6789.
      hash = (hashConst * hash) + ((true == aiaChecking) ? 0 : 1);
      // With default signRequest false: 6789*31 + 1 = 210460.
      hash = (hashConst * hash) + ((true == signRequest) ? 0 : 1);
      hash = (hashConst * hash) + ((true == useNonce) ? 0 : 1);
      hash = (hashConst * hash) + ((true == includeRequestorName) ? 0 : 1);
      hash = (hashConst * hash) + ((true == includeAcceptableResponses) ? 0 : 1);
      // The running value overflows int within a few more steps and wraps, which only affects the
      // hash value itself.
      hash = (hashConst * hash) + ((null == responderCertificateList) ? 0 : responderCertificateList.hashCode());
      hash = (hashConst * hash) + ((null == accessLocation) ? 0 : accessLocation.hashCode());
      hash = (hashConst * hash) + ((null == urlLocation) ? 0 : urlLocation.hashCode());
      hash = (hashConst * hash) + ((null == signingAlgorithm) ? 0 : signingAlgorithm.hashCode());
      hash = (hashConst * hash) + ((null == certIDHashAlgorithm) ? 0 : certIDHashAlgorithm.hashCode());
      hash = (hashConst * hash) + ((null == caDnList) ? 0 : caDnList.hashCode());
    
      return hash;
    } //End of hashCode method
    
    /**
     * Two nulls count as equal, and a null never equals a non-null.
     */
    private boolean valuesEqual(Object a1, Object a2)
    {
      if (a1 != null)
      {
        if (!(a1.equals(a2)))
        { return false; }
      }
      else if (a2 != null)
      { return false; }

      return true;
    } //End of valuesEqual method
    
    /** Remove a DN representing a CA for which this OCSP configuration does real-time OCSP checking.
     *
     */
    public void removeCADN(Name dn)
    {
        // must have dn
        if ((dn == null))
            return;

        // remove the dn from the list
        caDnList.remove(dn);
    }

    /** Remove a certificate from the list of certificates used for verifying
     * responses if the acceptable responses option is set to be included.
     *
     */
    public void removeResponderCertificate(X509Certificate cert)
    {
        // A null or absent certificate leaves the list unchanged. Removal matches by equals and
        // takes the first matching entry.
        if(cert == null) return;

        //Remove the cert if not null
        responderCertificateList.remove(cert);
    }

    /** Set the value of the Access Location from which revocation information can be retrieved.
     *  Also sets the equivalent value as the URL location, provided that the
     *  GeneralName contains a URL value.
     *
     * @param accessLocation The location from which revocation information can be retrieved.
     */
    public void setAccessLocation(GeneralName accessLocation)
    {
        // Both locations are cleared first, so a null or non-URI argument leaves the configuration
        // with no location at all.
        this.accessLocation = null;
        
        // Also set the urlLocation
        this.urlLocation = null;
        
        //If a null value passed in, just clear out the settings
        if(accessLocation == null) return;
        
        if (accessLocation.getType() == GeneralName.uniformResourceIdentifier)
        {
            URL newURL = convertAccessLocation(accessLocation);

            // A URI that fails to parse still sets accessLocation but leaves urlLocation null.
            if (newURL != null)
                this.urlLocation = newURL;

            this.accessLocation = accessLocation;
        }
        else
        {
            // Non-URI names are not stored; the rejection is only traced.
            log.trace("The Access Location is not in a URL format.  It is of "
                + "type " + accessLocation.getType() + " (See GeneralName) class"
                + " for type information", TraceLevel.BASIC);
        }

    }  //End of setAccessLocation method

    /** Sets the URL location from which revocation information can be retrieved.
     *  Also sets the Access Location GeneralName as an equivalent instance of the URL provided.
     *
     * @param urlLocation The URL location from which revocation information can be retrieved.
     */
    public void setURLLocation(URL urlLocation)
    {
        this.urlLocation = null;
        this.accessLocation = null;

        if (urlLocation == null)
            return;
        else
        {
            this.urlLocation = urlLocation;
            // The access location is rebuilt from the URL's string form, keeping the two fields in
            // step.
            this.accessLocation = new GeneralName(GeneralName.uniformResourceIdentifier, urlLocation.toString());
        }
    }  //End of setURLLocation method
    
    /** Set the value of AIA checking used for this OCSP configuration.
     *
     * @param aiaChecking Whether to do AIA checking or not for this configuration.
     */
    public void setAIAChecking(boolean aiaChecking)
    {
        this.aiaChecking = aiaChecking;
    } //End of setAIAChecking method

    /** Set the algorithm to use for hashing the certid.
     *
     */
    public void setCertIDHashAlgorithm(String str)
    {
    	// Matching ignores case, so "SHA256" and "sha256" both select SHA-256. Null or any other
    	// name leaves the previous algorithm in place (SHA-256 unless changed) and is only traced.
    	boolean validName = false;
    	if (str != null){
    		
    		if (str.equalsIgnoreCase("sha1")) {
    			this.certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;
    			validName = true;
    		}
    		if (str.equalsIgnoreCase("sha256")) {
    			this.certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
    			validName = true;
    		}
    		if (str.equalsIgnoreCase("sha384")) {
    			this.certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha384;
    			validName = true;
    		}
    		if (str.equalsIgnoreCase("sha512")) {
    			this.certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha512;
    			validName = true;
    		}
    	}
    	
    	if (validName == false) {
    		log.trace("invalid or null CertID signing algorithm specified.  " + this.certIDHashAlgorithm.toString() + " is set as the current CertID hashing algorithm.",
                    TraceLevel.FINEST);
    	}
    }

    /** Set the Connect timeout value
     *
     * @param timeout The timeout used when connecting in milliseconds.
     */
    public void setConnectTimeout(int timeout)
    {
        // Negative connect timeouts are stored as 0.
        this.connectTimeout = timeout;

        if (timeout < 0)
            this.connectTimeout = 0;
    }   //End of setConnectTimeout method

    /** Set the setting for:
     * Acceptable Response Types OID (OID = 1.3.6.1.5.5.7.48.1.4)
     * @param setting The acceptable response type OID setting.
     */
    public void setIncludeAcceptableResponses(boolean setting)
    {
        this.includeAcceptableResponses = setting;
    } //End of setIncludeAcceptableResponses method


    /** Set the setting for:
     * Requestor Name OID (OID = 1.3.6.1.5.5.7.48.1.3)
     * @param setting The Requestor name OID setting.
     */
    public void setIncludeRequestorName(boolean setting)
    {
        this.includeRequestorName = setting;
    } //End of setIncludeRequestorName method

    /** Set the read timeout value
     *
     * @param timeout The timeout used when reading in milliseconds.
     */
    public void setReadTimeout(int timeout)
    {
        // Negative read timeouts are stored as 0.
        this.readTimeout = timeout;

        if (timeout < 0)
            this.readTimeout = 0;
    }   //End of setReadTimeout method

    /** Set the number of retries to send OCSP request should the first attempts
     *  fail.
     */
    public void setRetries(int retries)
    {
        // Clamped to 0..MAX_RETRIES, so -3 becomes 0 and 9 becomes 6. Both tests look at the
        // argument, so their order does not matter.
        this.retries = retries;

        if (retries < 0)
            this.retries = 0;

        if (retries > MAX_RETRIES)
            this.retries = MAX_RETRIES;
    }   //End of setRetries method

    /** Set the setting for signing OCSP requests, default algorithm is sha256WithRSAEncryption.
     */
    public void setSignRequest(boolean setting, int numCerts, String sigAlgStr)
    {
        // store the sign request setting
        this.signRequest = setting;

        // store the setting for the number of certs to include
        this.includeVerificationChain = numCerts;

        // The flag and numCerts are already stored, so they take effect even when sigAlgStr is
        // null or not recognised.
        boolean validAlg = false;
        
        // Names match ignoring case. An unrecognised name keeps the previous algorithm, which is
        // sha256WithRSAEncryption unless changed earlier.
        if (sigAlgStr != null)
        {
            if (sigAlgStr.equalsIgnoreCase("sha256WithRSAEncryption"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
                validAlg = true;
            }

	    if (sigAlgStr.equalsIgnoreCase("sha384WithRSAEncryption"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha384WithRSAEncryption;
                validAlg = true;
            }

	    if (sigAlgStr.equalsIgnoreCase("sha512WithRSAEncryption"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha512WithRSAEncryption;
                validAlg = true;
            }
            
            if (sigAlgStr.equalsIgnoreCase("sha1WithRSAEncryption"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
                validAlg = true;
            }
           
            if (sigAlgStr.equalsIgnoreCase("dsaWithSHA1"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.dsaWithSHA1;
                validAlg = true;
            }
            
            if (sigAlgStr.equalsIgnoreCase("ecdsaWithSHA1"))
            {
                this.signingAlgorithm = AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
                validAlg = true;
            }
        }

        if (validAlg == false)
        {
            log.trace("invalid or null OCSP Request signing algorithm specified.  " + this.signingAlgorithm.toString()
                + " is set as the current signing algorithm.",
                TraceLevel.FINEST);
        }
    }   //End of setSignRequest method

    /** set whether the nonce should be used when making the OCSP request.
     *  default: false
     * 
     * @param useNonce true if the nonce should be used, false otherwise
     */
    public void setUseNonce(boolean useNonce)
    {
        this.useNonce = useNonce;
    }
    
    /** Compute a copy of this OCSPConfiguration that is 
     *  a shallow clone, (i.e. fields are just copied over, but no new 
     *  instances are created. 
     */
    public OCSPConfiguration shallowCopy()
    {
      
      // The new object starts with its own empty lists, which are replaced below by this object's
      // lists.
      OCSPConfiguration ocspConf = new OCSPConfiguration();
            
      ocspConf.signRequest = this.signRequest;
      ocspConf.connectTimeout = this.connectTimeout;
      ocspConf.readTimeout = this.readTimeout;
      ocspConf.retries = this.retries;
      ocspConf.aiaChecking = this.aiaChecking;
      ocspConf.useNonce = this.useNonce;
      ocspConf.includeRequestorName = this.includeRequestorName;
      ocspConf.includeAcceptableResponses = this.includeAcceptableResponses;
      ocspConf.includeVerificationChain = this.includeVerificationChain;
      // AlgorithmID references are shared, as are the GeneralName and URL below.
      ocspConf.signingAlgorithm = this.signingAlgorithm;
      ocspConf.certIDHashAlgorithm = this.certIDHashAlgorithm;
     
      ocspConf.accessLocation = this.accessLocation;
      // The lists are shared, not copied. Adding or removing a CA DN or responder certificate on
      // either object changes both.
      ocspConf.caDnList = this.caDnList;
      ocspConf.responderCertificateList = this.responderCertificateList;
      ocspConf.urlLocation = this.urlLocation;
     
      
      return(ocspConf);
    } //End of shallowCopy method
    

}
