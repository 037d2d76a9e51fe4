package com.solrator.toolkit.eac.keystore;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.eac.CVCertificateRequest;

import java.io.IOException;
import java.security.cert.Certificate;

/**
 * CertificateFactory "CVCertRequest": reads CV certificate requests, plain (tag 7F21) or
 * authenticated (tag 67); the certificate's key and signature are the request's own.
 */
public class CvCertificateRequestFactorySpi extends CvFactorySpi
{
    Certificate generate(ASN1Primitive dataObject) throws IOException
    {
        CVCertificateRequest request = CVCertificateRequest.getInstance(dataObject);
        return new CvCertificate("CVCertRequest", request.getEncoded(ASN1Encoding.DER), request.getPublicKey(),
                                 request.getCertificateBody().getEncoded(ASN1Encoding.DER), request.getInnerSignature());
    }
}
