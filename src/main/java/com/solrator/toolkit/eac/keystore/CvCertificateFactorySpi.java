/*
 * Turns each object read by the base factory into a CV certificate, keeping the whole DER
 * encoding, the body's key, the body's DER bytes as the signed data, and the signature, so verify
 * checks exactly the body.
 */
package com.solrator.toolkit.eac.keystore;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.eac.CVCertificate;

import java.io.IOException;
import java.security.cert.Certificate;

/**
 * CertificateFactory "CV": reads card-verifiable certificates (tag 7F21).
 */
public class CvCertificateFactorySpi extends CvFactorySpi
{
    Certificate generate(ASN1Primitive dataObject) throws IOException
    {
        CVCertificate cert = CVCertificate.getInstance(dataObject);
        return new CvCertificate("CV", cert.getEncoded(ASN1Encoding.DER), cert.getBody().getPublicKey(),
                                 cert.getBody().getEncoded(ASN1Encoding.DER), cert.getSignature());
    }
}
