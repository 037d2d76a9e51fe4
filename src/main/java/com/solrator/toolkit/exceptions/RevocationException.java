/*
 * Certification exception that can carry the revoked certificate and its revocation entry. The
 * convenience getters read the revocation date and reason from that entry and return null when no
 * entry was given.
 */
package com.solrator.toolkit.exceptions;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ReasonCode;

import java.util.Date;

public class RevocationException extends CertificationException
{
    /**
     * Package-private, so classes in this package can read or replace these fields after
     * construction.
     */
    X509Certificate certificate;
    RevokedCertificate revokedCertificate;

    /**
     * Leaves both certificate fields null, so every getter below returns null.
     */
    public RevocationException(String message)
    {
        super(message);
    }

    public RevocationException(X509Certificate cert, RevokedCertificate revokedCert)
    {
        this("The certificate being validated is revoked.", cert, revokedCert);
    }

    public RevocationException(String message, X509Certificate cert, RevokedCertificate revokedCert)
    {
        super(message);
        certificate = cert;
        revokedCertificate = revokedCert;
    }

    public RevocationException(String message, Exception cause, X509Certificate cert, RevokedCertificate revokedCert)
    {
        super(message, cause);
        certificate = cert;
        revokedCertificate = revokedCert;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public RevokedCertificate getDetails()
    {
        return revokedCertificate;
    }

    //  Convenience methods...
    public Date getRevocationDate()
    {
        if (revokedCertificate != null)
        {
            return revokedCertificate.getRevocationDate();
        }
        return null;
    }

    /**
     * Looks up the reason-code extension by its OID and casts it to ReasonCode. Parsing the
     * extension can throw X509ExtensionInitException.
     */
    public ReasonCode getRevocationReason() throws X509ExtensionInitException
    {
        if (revokedCertificate == null)
        {
            return null;
        }
        return (ReasonCode) revokedCertificate.getExtension(ReasonCode.oid);
    }
}
