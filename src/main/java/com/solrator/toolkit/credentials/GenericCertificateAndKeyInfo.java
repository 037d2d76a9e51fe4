/*
 * Pairs a certificate found on a token with the PKCS#11 handle of the object it came from, and
 * fills the inherited certificate fields.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

public class GenericCertificateAndKeyInfo extends CertificateAndKeyInfo {
    private long certificateHandle = -1;

    public GenericCertificateAndKeyInfo(long certificateHandle, X509Certificate certificate) {
        this(certificateHandle, certificate, null);
    }

    public GenericCertificateAndKeyInfo(long certificateHandle, X509Certificate certificate, X509Certificate[] chain)

    {
        m_certificate = certificate;
        this.certificateHandle = certificateHandle;
        m_containerName = null;
        List certificates = null;
        // The two-argument constructor passes null, so m_chainToRoot is set only when a caller
        // supplies a chain. Entries are copied in array order.
        if (chain != null) {
            certificates = new ArrayList();
            for (int i = 0; i < chain.length; i++) {
                certificates.add(chain[i]);
            }
            m_chainToRoot = certificates;
        }
    }


    public long getCertificateHandle() {
        return certificateHandle;
    }
}
