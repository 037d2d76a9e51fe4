package com.solrator.toolkit.credentials;

import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.tracing.TraceLevel;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.List;

/*
 * Filters to list unverified certs
 *
 */
public class KeychainUnverifiedCertFilter implements KeychainCertFilter {

    private List<Name> issuerNames = null;

    public KeychainUnverifiedCertFilter(List<Name> issuerNames) {
        this.issuerNames = issuerNames;
    }

    private boolean isIssuerListed(X509Certificate cert, List<Name> issuerNames){
        if (cert!=null && issuerNames!=null){
            // Compares the certificate's issuer DN with the list entries using equals.
            if (!issuerNames.contains(cert.getIssuerDN()))
                return false;
        }
        else{
            return false;
        }
        return true;
    }

    public boolean acceptCertificate(X509Certificate cert) {
        X509Certificate[] chain = JniKeychain.buildCertificateChain(cert);
        if (chain==null || chain.length==0){
            KeychainCredentialWriter.traceLog.trace("No chain could be " +
                    "built to a root for this user");
        }
        // Any chain of length one or more accepts, whatever the issuer list holds.
        if (chain!=null && chain.length>=1){
            return true;
        }
        else {
            // Without a chain, the issuer list decides. A null certificate or a null list rejects.
            KeychainCredentialWriter.traceLog.trace("No chain could be " +
                    "built to a root for this user", TraceLevel.FINEST);

            //if we can't build the end-entity cert chain to a root,
            //the cert is still accepted if its issuer is in the list
            //of issuer names.

            return isIssuerListed(cert,  issuerNames);
        }
    }
}
