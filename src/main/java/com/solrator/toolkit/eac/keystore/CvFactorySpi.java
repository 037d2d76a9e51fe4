/*
 * Both generate methods share read, which takes one ASN.1 object at a time from an ASN1InputStream
 * around the caller's stream and hands it to the subclass's generate. At end of stream, read
 * returns null. The single form therefore fails on an empty stream, while the collection form
 * returns an empty list. Any parse or subclass failure becomes a CertificateException, and both
 * CRL methods always throw.
 */
package com.solrator.toolkit.eac.keystore;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the CV certificate factories: reads the data objects from the stream one after another
 * and has the subclass turn each into a certificate. CV certificates have no revocation lists.
 */
abstract class CvFactorySpi extends CertificateFactorySpi
{
    abstract Certificate generate(ASN1Primitive dataObject) throws IOException;

    public final Certificate engineGenerateCertificate(InputStream in) throws CertificateException
    {
        Certificate cert = read(new ASN1InputStream(in));
        if (cert == null) throw new CertificateException("No CV data object found");
        return cert;
    }

    public final Collection<? extends Certificate> engineGenerateCertificates(InputStream in)
        throws CertificateException
    {
        ASN1InputStream asn1In = new ASN1InputStream(in);
        List<Certificate> certs = new ArrayList<Certificate>();
        // A bad object partway through throws and discards the certificates already read.
        for (Certificate cert = read(asn1In); cert != null; cert = read(asn1In)) certs.add(cert);
        return certs;
    }

    private Certificate read(ASN1InputStream in) throws CertificateException
    {
        try
        {
            ASN1Primitive dataObject = in.readObject();
            // readObject returns null at end of stream, which both callers take as no more data.
            return dataObject == null ? null : generate(dataObject);
        }
        catch (IOException | RuntimeException e)
        {
            throw new CertificateException("Not a valid CV data object", e);
        }
    }

    public final CRL engineGenerateCRL(InputStream in) throws CRLException
    {
        throw new CRLException("There are no CV revocation lists");
    }

    public final Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException
    {
        throw new CRLException("There are no CV revocation lists");
    }
}
