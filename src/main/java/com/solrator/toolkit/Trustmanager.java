package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.V3Extension;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 *  Uses the details contained in the User object for handling the
 *  certificate-based authentication to certify / validate parties during  the
 *  TLS connection établishment phase according to the entrustLoggedUser object
 */

public class Trustmanager
    implements X509TrustManagerInterface
{

    private static final boolean debugEnabled = false;
    /**
     * Static, so one monitor is shared by every Trustmanager instance and validations run one at a
     * time across all of them.
     */
    private static Object lock;
    private KeyAndCertificateSource keySource;


    /**
     * Without a key source, isTrusted cannot validate. Its failure is reported as an
     * X509TrustManagerException.
     */
    public Trustmanager() {
    	this.keySource = null;
    }


    public Trustmanager(User user)
        throws UserNotLoggedInException
    {
    	this.keySource = null;
        load(user);
}

    public Trustmanager(KeyAndCertificateSource source) {
    	this.keySource = null;
        keySource = source;
    }

    /**
     * load
     *
     * @param user a user object
     */
    public void load(User user)
        throws UserNotLoggedInException
    {
        // A null user leaves the current key source in place.
        if(user == null) {
            return;
        }
        try {
            keySource = new KeyAndCertificateSource(user);
        }
        catch(UserFatalException e) {
            // The fatal user error is reported as not logged in, with the cause's text appended.
            throw new UserNotLoggedInException("Either the user is not logged in  or a valid certificate chain to a root CA was not found." + e.toString());
        }
    }

    /**
     * put CA (and other issuing cert) certificates.  Since Trustmanager searches the certificate graph, these will be automatically used when validating certificates
     */
    public void putCertificates(X509Certificate caCerts[])
    {
        if(caCerts == null) {
            return;
        }

        // Each certificate is handled on its own. One that cannot be converted or is not an
        // issuing CA certificate is skipped without error.
        for(int i = 0; i < caCerts.length; i++) {
            iaik.x509.X509Certificate caCert = null;
            try {
                caCert = toIaikCertificate(caCerts[i]);
                CertVerifier certVerifier = null;
                if(keySource != null) {
                    certVerifier = keySource.getCertVerifier();
                }

// Default value for forcing v1Certs as CA is config dependent.
                boolean forceV1CertsAsCAUsage = CertVerifier.readForceV1CertsAsCAUsage();

// If certVerifier is specified, then use it's value.
                if(certVerifier != null) {
                    forceV1CertsAsCAUsage = certVerifier.getForceV1CertAsCA();
                }
                if(!iaik.x509.X509Certificate.isCertIssuingCaCert(caCert, forceV1CertsAsCAUsage)) {
                    continue;
                }
            }
            catch(Exception eie) {
                continue;
            }
            // The graph is a single shared instance, so added certificates are visible to every
            // Trustmanager.
            CertificateGraph.Graph().addCertificate(caCert);
        }
    }

    /**
     * Get a collection of certificates which the given principal is a SUBJECT
     * of within the graph.
     *
     * @param principal principal who has requested a collection of certificates
     * @return the matching certificates, or null if there are none
     */
    public X509Certificate[] getCertificates(Principal principal)
        throws X509TrustManagerException {
        Vector framework_certs = new Vector();
        try {
            iaik.x509.X509Certificate principal_certs[] = CertificateGraph.Graph().getCertificates();

            // An empty graph gives null, not an empty array.
            if(principal_certs.length == 0) {
                return null;
            }

            // Subject names are compared as parsed Name objects rather than as raw strings.
            Name requested_name = new Name(principal.getName());

            for(int i = 0; i < principal_certs.length; i++) {

                Name nameFrom = new Name(principal_certs[i].getSubjectDN().getName());

                if(nameFrom.equals(requested_name)) {


                    iaik.x509.X509Certificate iaikCert =  toIaikCertificate(principal_certs[i]);
                    V3Extension usage = iaikCert.getExtension(KeyUsage.oid);
                    // If KeyUsage is critical, the certificate is kept only when bit 0
                    // (digitalSignature) or bit 1 (nonRepudiation) is set. If KeyUsage is
                    // non-critical, it is kept whatever the bits. Certificates with no KeyUsage
                    // extension are never returned.
                    if (usage != null && usage.isCritical()){
                        boolean keyUsage[] = principal_certs[i].getKeyUsage();
                        if( keyUsage[0] || keyUsage[1])
                            framework_certs.addElement(principal_certs[i]);
                    } else if(usage != null){
                        framework_certs.addElement(principal_certs[i]);
                    }

                }
            }
        }

        catch(Exception ex) {
        }

        // An exception during the scan ends it, but certificates collected before it are still
        // returned. With none, the result is null.
        if(framework_certs.isEmpty() == true) {
            return null;
        }
        else {


            X509Certificate return_certs[] = new X509Certificate[framework_certs.size()];
            framework_certs.copyInto(return_certs);
            return return_certs;


        }

    }


    /**
     * put Certificate Revocation List (CRL).  This method is unused (we don't store them)
     */
    public void putCRL(X509CRL crl)
    {
    }


    static {
        lock = new Object();
    }

/**
     * isTrusted
     *
     * @param certificate IAIK X509Certificate to be verified
     * @return whether the passed certificate can be trusted
     */
    public boolean isTrusted(X509Certificate certificate)
    throws X509TrustManagerException
	{
		try {
		    // A monitor is used instead of declaring the method synchronized.
		    synchronized(lock) {
		    	// The shared lock is held for the whole validation.
		    	return validateCertificate(certificate);
		    }

		}
		catch(Exception ex) {
			// Any failure becomes a trust manager exception keyed "X509TrustManager.100", carrying
			// the original exception's text.
			Object args[] = {
				ex.toString()
			};
			throw new X509TrustManagerException("X509TrustManager.100", args);
		}
	}


/**
     * getCertificate - Get a certificate if it is in the graph
     * using the issuer's name & issuer's serial number.
     *
     * @param principal the issuer of the certificate that is sought
     * @param bi the serial number of the certificate
     * @return X509Certificate the certificate whose issuer field matches
     * the Principal parameter and whose serial number matches bi.
     */
    public X509Certificate getCertificate(Principal principal, BigInteger bi) throws
            X509TrustManagerException {

        iaik.x509.X509Certificate matching_certificate = null;

        try {
            iaik.x509.X509Certificate[] certs = CertificateGraph.Graph().getCertificates();

            if(certs.length == 0) {
                return null;
            }

            Name reqName = new Name(principal.getName());
            Name actName = null;

            for(int i = 0; i < certs.length; i++) {
                actName = new Name(certs[i].getIssuerDN().getName());

                // Issuer and serial number must both match. The first such certificate in graph
                // order is returned.
                if(actName.equals(reqName) && certs[i].getSerialNumber().equals(bi)) {
                    return certs[i];
                }
            }
        }

        catch(Exception ex) {
        }

        // Still null here when nothing matched, the graph was empty, or an exception ended the
        // search.
        return matching_certificate;
    }

    /**
     * getCertificate - Get a certificate if it is present in the certstore using the keyID.
     *
     * @param keyIdentifier identifier of the certificate to look for.
     * @return X509Certificate the certificate whose subject key identifier matches
     * keyIdentifier, or null if there is none.
     */
    public X509Certificate getCertificate(byte[] keyIdentifier) throws
    X509TrustManagerException {

        try {
            iaik.x509.X509Certificate[] certs = CertificateGraph.Graph().getCertificates();

            if(certs.length == 0) {
                return null;
            }

            for(int i = 0; i < certs.length; i++) {
                // A certificate lacking a subject key identifier is skipped.
                SubjectKeyIdentifier ski = (SubjectKeyIdentifier)certs[i].getExtension(SubjectKeyIdentifier.oid);
                if(ski == null) {
                    continue;
                }
                byte[] keyId = ski.get();

                // Only identifiers of equal length are compared, byte by byte.
                if(keyId.length == keyIdentifier.length) {
                    boolean match = true;
                    for(int j = 0; j < keyId.length; j++) {
                        if(keyId[j] != keyIdentifier[j]) {
                            match = false;
                            break;
                        }
                    }
                    if(match) {
                        return certs[i];
                    }
                }
            }
        }

        catch(Exception ex) {
        }

        return null;
    }

    /**
     * getCertificateVector - Get a vector containing all off the certificates stored in the graph/
     *
     * @return Vector the vector containing all off the certificates stored in the graph
     */
    private Vector getCertificateVector() {
        iaik.x509.X509Certificate certs[] = CertificateGraph.Graph().getCertificates();
        Vector certVec = new Vector();
        for (int i=0; i < certs.length; i++){
            certVec.addElement(certs[i]);
        }
        return certVec;
    }

    /**
     * The certificate is re-parsed from its encoding so IAIK-specific methods are available. A
     * null input gives null.
     */
    private iaik.x509.X509Certificate toIaikCertificate(X509Certificate theCert)
        throws CertificateException, CertificateEncodingException {
        if(theCert == null) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = null;
        try {
            iaikCert = new iaik.x509.X509Certificate(theCert.getEncoded());
        }
        catch(CertificateEncodingException certEncEx) {
            throw certEncEx;
        }

        return iaikCert;
    }

    private boolean validateCertificate(X509Certificate certificate)
        throws CertificationException,
               UserNotLoggedInException

    {
        iaik.x509.X509Certificate iaikCert = null;
        try {
            // A certificate that cannot be encoded or parsed is reported as untrusted rather than
            // as an exception.
            iaikCert = toIaikCertificate(certificate);
        }
        catch(Exception certEncEx) {
            return false;
        }


// validate certificate
        keySource.getCertStore().validate(iaikCert);
        // Validation reports failure by throwing. Reaching here means the store accepted the
        // certificate.
        return true;

    }

    private void checkCertificate(X509Certificate certificate)
            throws CertificationException,
            UserNotLoggedInException {
    }



    private void exportCertificate(X509Certificate certificate, String fileName) throws
            CertificationException, UserNotLoggedInException {
        FileOutputStream fos = null;

        try {
            // Write certificate to file

            fos = new FileOutputStream(fileName);
            fos.write(certificate.getEncoded());
            fos.flush();
            fos.close();

        }

        catch(Exception ex) {
        }
    }

}
