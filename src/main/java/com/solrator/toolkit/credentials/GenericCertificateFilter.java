package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

/**
 * Used by GenericIdentities.getCertificateAndKeyInfos. A rejected certificate is only traced; it
 * stays on the identity.
 */
public interface GenericCertificateFilter {
    /**
     * User implemented callback to allow specifying which certificate's meet the applications requirements. If a certificate
     * qualifies, return true, otherwise return false.
     *
     * @param certificate The certificate to evaluate.
     * @return Return true if the certificate will be returned, returned false otherwise.
     */

    boolean acceptCertificate(X509Certificate certificate);
}
