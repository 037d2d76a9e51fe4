/*
 * Holds the settings for one OCSP responder. These cover where to reach it (a URI GeneralName kept
 * in step with a URL), which CA DNs it serves and which responder certificates it accepts. They
 * also cover the request signing and CertID hash algorithms, timeouts, retries and request flags.
 * Setters check or clamp their input: timeouts stay non-negative, retries stay within 0 to
 * MAX_RETRIES, and algorithm names are matched case-insensitively against a fixed set, keeping the
 * current value when none matches. The add methods ignore nulls and duplicates, so the DN and
 * certificate lists never hold repeats. equals and hashCode take in every field.
 */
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


public class OCSPConfiguration {

    /**
     * The log is static, so every configuration shares one trace log, and the static
     * convertAccessLocation can use it too.
     */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
                                                                            "com.solrator.toolkit.x509.revocation.ocsp.OCSPConfiguration",
                                                                            "OCSPConfiguration");

    /**
     * Returns null when location is not a URI name or when its text is not a valid URL, so callers
     * must handle null.
     */
    public static URL convertAccessLocation(GeneralName location) {
        URL url = null;
        if (location.getType() == GeneralName.uniformResourceIdentifier) {
            try {
                url = new URL((String)location.getName());
            } catch (MalformedURLException ex) {
                log.trace("OCSPConfiguraiton(): convertAccessLocation() - The URL for "
                          + "the AccessLocation was Malformed", ex, TraceLevel.BASIC);
            }
        }

        return url;
    }

    /**
     * accessLocation and urlLocation are set together by setAccessLocation and setURLLocation.
     * Both of these methods clear the pair first.
     */
    private GeneralName accessLocation;

    /**
     * The CA Names this responder serves. MultiOCSPLocalRevocationChecker treats a configuration
     * with an empty list as a default responder.
     */
    private ArrayList cadnList;

    private AlgorithmID certIDHashAlgorithm;

    private int connectTimeout;

    private boolean includeAcceptableResponses;

    private boolean includeRequestorName;

    private int readTimeout;

    private ArrayList responderCertificateList;

    private int retries;

    private AlgorithmID signingAlgorithm;

    /**
     * Meant to hold INCLUDE_VERIFICATION_CERT, INCLUDE_ALL_CERTS or INCLUDE_NONE. setSignRequest
     * stores whatever int it is given.
     */
    private int includeVerificationChain;

    private boolean signRequest;

    private URL urlLocation;

    private boolean aiaChecking;

    private boolean useNonce;

    /**
     * Defaults are a SHA-256 CertID hash, sha256WithRSAEncryption signing, 2 retries and zero
     * timeouts. Requests include the requestor name, are unsigned and carry no nonce, with AIA
     * checking on and only the verification certificate included. includeAcceptableResponses keeps
     * its field default of false.
     */
    public OCSPConfiguration() {
        accessLocation = null;
        cadnList = new ArrayList();
        certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
        connectTimeout = 0;
        includeRequestorName = true;
        signRequest = false;
        readTimeout = 0;
        retries = 2;
        aiaChecking = true;
        includeVerificationChain = INCLUDE_VERIFICATION_CERT;
        signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
        responderCertificateList = new ArrayList();
        urlLocation = null;
        aiaChecking = true;
        useNonce = false;
    }

    public OCSPConfiguration(GeneralName accessLocation) {
        this();
        setAccessLocation(accessLocation);
    }

    public OCSPConfiguration(URL aUrl) {
        this();
        setURLLocation(aUrl);
    }

    public void addCADN(Name dn) {
        // Duplicates are found with ArrayList.contains, which uses Name.equals, so adding the same
        // DN twice keeps one entry.
        if (dn != null && !cadnList.contains(dn)) {
            cadnList.add(dn);
        }
    }

    public void addCADNList(ArrayList dns) {
        if (dns != null) {
            for (int i = 0; i < dns.size(); i++) {
                // Entries that are not Name objects, nulls included, are skipped without notice.
                if (dns.get(i) instanceof Name) {
                    addCADN((Name)dns.get(i));
                }
            }
        }
    }

    public void addCADNList(Name[] dns) {
        if (dns == null) {
            return;
        }

        for (int i = 0; i < dns.length; i++) {
            addCADN(dns[i]);
        }
    }

    public void addResponderCertificate(X509Certificate responderCertificate) {
        if (responderCertificate != null && !responderCertificateList.contains(responderCertificate)) {
            responderCertificateList.add(responderCertificate);
        }
    }

    public void addResponderCertificates(ArrayList responderCertificates) {
        if (responderCertificates != null) {
            for (int i = 0; i < responderCertificates.size(); i++) {
                if (responderCertificates.get(i) instanceof X509Certificate) {
                    addResponderCertificate((X509Certificate)responderCertificates.get(i));
                }
            }
        }
    }

    public void addResponderCertificates(X509Certificate[] responderCertificates) {
        if (responderCertificates == null) {
            return;
        }

        for (int i = 0; i < responderCertificates.length; i++) {
            addResponderCertificate(responderCertificates[i]);
        }
    }

    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // The classes must match exactly, so a subclass instance never equals a base-class
        // instance.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        OCSPConfiguration caOcspConfig = (OCSPConfiguration)obj;

        if (!objectsEqual(caOcspConfig.accessLocation, accessLocation)) {
            return false;
        }

        if (!objectsEqual(caOcspConfig.urlLocation, urlLocation)) {
            return false;
        }

        if (caOcspConfig.aiaChecking != aiaChecking) {
            return false;
        }

        if (!caOcspConfig.responderCertificateList.equals(responderCertificateList)) {
            return false;
        }

        // Signing algorithms are compared by OID only, while the CertID hash algorithms are
        // compared with full AlgorithmID equality.
        if (!caOcspConfig.signingAlgorithm.equalOIDs(signingAlgorithm)) {
            return false;
        }

        if (!caOcspConfig.certIDHashAlgorithm.equals(certIDHashAlgorithm)) {
            return false;
        }

        // List equality depends on order, so the same DNs added in a different order make two
        // configurations unequal.
        if (!caOcspConfig.cadnList.equals(cadnList)) {
            return false;
        }

        if (caOcspConfig.signRequest != signRequest) {
            return false;
        }

        if (caOcspConfig.includeVerificationChain != includeVerificationChain) {
            return false;
        }

        if (caOcspConfig.connectTimeout != connectTimeout) {
            return false;
        }

        if (caOcspConfig.readTimeout != readTimeout) {
            return false;
        }

        if (caOcspConfig.retries != retries) {
            return false;
        }

        if (caOcspConfig.useNonce != useNonce) {
            return false;
        }

        if (caOcspConfig.includeRequestorName != includeRequestorName) {
            return false;
        }

        if (caOcspConfig.includeAcceptableResponses != includeAcceptableResponses) {
            return false;
        }

        return true;
    }

    public GeneralName getAccessLocation() {
        return accessLocation;
    }

    public boolean getAIAChecking() {
        return aiaChecking;
    }

    /**
     * Returns the live list. Changes the caller makes through it bypass the null and duplicate
     * checks in addCADN.
     */
    public ArrayList getCADNList() {
        return cadnList;
    }

    /**
     * Returns a new array filled from the list, so changing the array does not affect the
     * configuration.
     */
    public Name[] getCADNs() {
        Name[] nameList = null;

        if (cadnList != null) {
            nameList = (Name[])cadnList.toArray(new Name[cadnList.size()]);
        }

        return nameList;
    }

    public AlgorithmID getCertIDHashAlgorithm() {
        return certIDHashAlgorithm;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public boolean getIncludeAcceptableResponses() {
        return includeAcceptableResponses;
    }

    public boolean getIncludeRequestorName() {
        return includeRequestorName;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public ArrayList getResponderCertificateList() {
        return responderCertificateList;
    }

    public X509Certificate[] getResponderCertificates() {
        X509Certificate[] returnCerts = null;

        if (responderCertificateList != null) {
            returnCerts = (X509Certificate[])responderCertificateList.toArray(new X509Certificate[responderCertificateList.size()]);
        }

        return returnCerts;
    }

    public int getRetries() {
        return retries;
    }

    public AlgorithmID getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public int getIncludeVerificationChain() {
        return includeVerificationChain;
    }

    public boolean getSignRequest() {
        return signRequest;
    }

    public URL getURLLocation() {
        return urlLocation;
    }

    public boolean getUseNonce() {
        return useNonce;
    }

    public int hashCode() {

        int hash = 7;

        // The timeouts, retries and chain option are added together before mixing. For example,
        // connect 5 with read 0 gives the same contribution as connect 0 with read 5.
        hash = 31 * hash + connectTimeout + readTimeout + retries + includeVerificationChain;

        // Each boolean is mixed in as 0 for true and 1 for false, after multiplying the running
        // hash by 31.
        hash = 31 * hash + (true == aiaChecking ? 0 : 1);
        hash = 31 * hash + (true == signRequest ? 0 : 1);
        hash = 31 * hash + (true == useNonce ? 0 : 1);
        hash = 31 * hash + (true == includeRequestorName ? 0 : 1);
        hash = 31 * hash + (true == includeAcceptableResponses ? 0 : 1);

        hash = 31 * hash + (null == responderCertificateList ? 0 : responderCertificateList.hashCode());
        hash = 31 * hash + (null == accessLocation ? 0 : accessLocation.hashCode());
        hash = 31 * hash + (null == urlLocation ? 0 : urlLocation.hashCode());
        hash = 31 * hash + (null == signingAlgorithm ? 0 : signingAlgorithm.hashCode());
        hash = 31 * hash + (null == certIDHashAlgorithm ? 0 : certIDHashAlgorithm.hashCode());
        hash = 31 * hash + (null == cadnList ? 0 : cadnList.hashCode());

        return hash;
    }

    /**
     * Equality that handles null: two nulls are equal, but null and non-null are not.
     */
    private boolean objectsEqual(Object obj1, Object obj2) {
        if (obj1 != null) {
            if (!obj1.equals(obj2)) {
                return false;
            }
        } else {
            if (obj2 != null) {
                return false;
            }
        }

        return true;
    }

    public void removeCADN(Name dn) {
        if (dn != null) {
            cadnList.remove(dn);
        }
    }

    public void removeResponderCertificate(X509Certificate responderCertificate) {
        if (responderCertificate != null) {
            responderCertificateList.remove(responderCertificate);
        }
    }

    public void setAccessLocation(GeneralName accessLoc) {
        // Both locations are cleared first, so a null or non-URI argument leaves the configuration
        // with no location at all.
        this.accessLocation = null;
        this.urlLocation = null;

        if (accessLoc == null) {
            return;
        }

        if (accessLoc.getType() == GeneralName.uniformResourceIdentifier) {
            URL url = convertAccessLocation(accessLoc);
            // A URI that is not a valid URL still becomes the access location, but urlLocation
            // stays null.
            if (url != null) {
                this.urlLocation = url;
            }
            this.accessLocation = accessLoc;
        } else {
            log.trace("The Access Location is not in a URL format.  It is of type " + accessLoc.getType()
                     + " (See GeneralName) class for type information", TraceLevel.BASIC);
        }
    }

    public void setAIAChecking(boolean setAIAChecking) {
        this.aiaChecking = setAIAChecking;
    }

    /**
     * Matching is case-insensitive against sha1, sha256, sha384 and sha512. For example, "SHA384"
     * selects id_sha384, while "sha-256" or null keeps the previous algorithm and only logs.
     */
    public void setCertIDHashAlgorithm(String algorithm) {
        boolean configSet = false;

        if (algorithm != null) {
            if (algorithm.equalsIgnoreCase("sha1")) {
                certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;
                configSet = true;
            }

            if (algorithm.equalsIgnoreCase("sha256")) {
                certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
                configSet = true;
            }

            if (algorithm.equalsIgnoreCase("sha384")) {
                certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha384;
                configSet = true;
            }

            if (algorithm.equalsIgnoreCase("sha512")) {
                certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha512;
                configSet = true;
            }
        }

        if (!configSet) {
            log.trace("invalid or null CertID signing algorithm specified.  " + certIDHashAlgorithm.toString()
                      + " is set as " + "the current CertID hashing algorithm.", TraceLevel.FINEST);
        }
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;

        // Negative timeouts become 0, so -1 gives 0. 0 is also the constructor default.
        if (timeout < 0) {
            connectTimeout = 0;
        }
    }

    public void setIncludeAcceptableResponses(boolean includeAcceptableResponses) {
        this.includeAcceptableResponses = includeAcceptableResponses;
    }

    public void setIncludeRequestorName(boolean includeRequestorName) {
        this.includeRequestorName = includeRequestorName;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;

        if (timeout < 0) {
            readTimeout = 0;
        }
    }

    /**
     * The result is clamped to the range 0 to MAX_RETRIES: -3 gives 0, 9 gives 6 and 4 stays 4.
     */
    public void setRetries(int numRetries) {
        this.retries = numRetries;
        if (numRetries < 0) {
            this.retries = 0;
        }

        if (numRetries > OCSPConfiguration.MAX_RETRIES) {
            this.retries = OCSPConfiguration.MAX_RETRIES;
        }
    }

    /**
     * The flag and the chain option are stored as given. Only the algorithm name is checked,
     * case-insensitively, and an unknown or null name keeps the previous signing algorithm.
     */
    public void setSignRequest(boolean setSignRequest, int includeCertInChain, String sigAlgorithm) {
        this.signRequest = setSignRequest;
        this.includeVerificationChain = includeCertInChain;

        boolean configSet = false;

        if (sigAlgorithm != null) {
            if (sigAlgorithm.equalsIgnoreCase("sha256WithRSAEncryption")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;
                configSet = true;
            }

            if (sigAlgorithm.equalsIgnoreCase("sha384WithRSAEncryption")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.sha384WithRSAEncryption;
                configSet = true;
            }

            if (sigAlgorithm.equalsIgnoreCase("sha512WithRSAEncryption")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.sha512WithRSAEncryption;
                configSet = true;
            }

            if (sigAlgorithm.equalsIgnoreCase("sha1WithRSAEncryption")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
                configSet = true;
            }

            if (sigAlgorithm.equalsIgnoreCase("dsaWithSHA1")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.dsaWithSHA1;
                configSet = true;
            }

            if (sigAlgorithm.equalsIgnoreCase("ecdsaWithSHA1")) {
                signingAlgorithm = AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
                configSet = true;
            }
        }

        if (!configSet) {
            log.trace("invalid or null OCSP Request signing algorithm specified.  " + signingAlgorithm.toString()
                      + " is " + "set as the current signing algorithm.", TraceLevel.FINEST);
        }
    }

    public void setURLLocation(URL aURL) {
        this.urlLocation = null;
        this.accessLocation = null;

        if (aURL == null) {
            return;
        }

        this.urlLocation = aURL;
        // The access location is rebuilt from aURL.toString(), so both fields describe the same
        // endpoint.
        this.accessLocation = new GeneralName(GeneralName.uniformResourceIdentifier, aURL.toString());

    }

    /**
     * Scalar fields and algorithm references are copied. The CA DN and responder certificate lists
     * are the same instances, so adding a DN to the copy also adds it to the original.
     */
    public OCSPConfiguration shallowCopy() {
        OCSPConfiguration returnedConfig = new OCSPConfiguration();

        returnedConfig.signRequest = this.signRequest;
        returnedConfig.connectTimeout = this.connectTimeout;
        returnedConfig.readTimeout = this.readTimeout;
        returnedConfig.retries = this.retries;

        returnedConfig.aiaChecking = this.aiaChecking;
        returnedConfig.useNonce = this.useNonce;
        returnedConfig.includeRequestorName = this.includeRequestorName;
        returnedConfig.includeAcceptableResponses = this.includeAcceptableResponses;

        returnedConfig.includeVerificationChain = this.includeVerificationChain;

        returnedConfig.signingAlgorithm = this.signingAlgorithm;
        returnedConfig.certIDHashAlgorithm = this.certIDHashAlgorithm;

        returnedConfig.accessLocation = this.accessLocation;
        returnedConfig.cadnList = this.cadnList;
        returnedConfig.responderCertificateList = this.responderCertificateList;
        returnedConfig.urlLocation = this.urlLocation;

        return returnedConfig;
    }

    public void setUseNonce(boolean useNonce) {
        this.useNonce = useNonce;
    }

    /**
     * The upper bound that setRetries applies.
     */
    public static final int MAX_RETRIES = 6;

    /**
     * Values for includeVerificationChain, passed in through setSignRequest.
     */
    public final static int INCLUDE_VERIFICATION_CERT = 0;

    public final static int INCLUDE_ALL_CERTS = 1;

    public final static int INCLUDE_NONE = 2;

}
