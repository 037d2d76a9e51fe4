package com.solrator.toolkit.eac.keystore;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

import java.io.IOException;
import java.security.cert.Certificate;

/**
 * CertificateFactory "CVDataWrapper": wraps any CV data object (an application-tagged
 * BER-TLV) as a certificate, so that CV data other than certificates and requests can be kept
 * where certificates are kept; it carries no key and no signature.
 */
public class CvCertificateWrapperFactorySpi extends CvFactorySpi
{
    Certificate generate(ASN1Primitive dataObject) throws IOException
    {
        if (!(dataObject instanceof ASN1TaggedObject)
            || ((ASN1TaggedObject) dataObject).getTagClass() != BERTags.APPLICATION)
        {
            throw new IOException("Not a CV data object (application tag expected)");
        }
        return new CvCertificate("CVDataWrapper", dataObject.getEncoded(), null, null, null);
    }
}
