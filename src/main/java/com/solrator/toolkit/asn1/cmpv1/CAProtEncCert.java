/*
 * Wraps the single certificate that a general message carries under the identifier below. decode
 * reads it through CertRepMessage's shared certificate decoder, and toASN1Object writes the
 * certificate's own encoding with no extra wrapper.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

/**
 * The CA protocol encryption certificate of a general message (RFC 4210 5.3.19.1):
 * id-it-caProtEncCert with value CMPCertificate.
 */
public class CAProtEncCert implements ASN1Type {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.4.1", "caProtEncCert");

    private X509Certificate caProtEncCert;

    public CAProtEncCert(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public X509Certificate getCAProtEncCert() {
        return caProtEncCert;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // A null input is refused here with its own message, before the certificate decoder is
        // reached.
        if (obj == null) {
            throw new CodingException("CAProtEncCert decode error - the certificate is missing");
        }
        try {
            caProtEncCert = CertRepMessage.decodeCertificate(obj);
        } catch (CodingException e) {
            // Failures from the certificate decoder are re-thrown with this class's prefix in
            // front of their message.
            throw new CodingException("CAProtEncCert decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        return caProtEncCert.toASN1Object();
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
