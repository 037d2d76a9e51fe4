/*
 * Decodes and re-encodes a certificate response message: an optional tagged list of CA
 * certificates, then a list of per-request responses, each handed to CertResponse. It also holds
 * package-level helpers for single certificates and certificate lists, which CertOrEncCert,
 * CAProtEncCert and KeyRecRepContent call, so their certificate decoding goes through here.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

/**
 * CertRepMessage ::= SEQUENCE { caPubs [1] SEQUENCE SIZE (1..MAX) OF CMPCertificate OPTIONAL,
 * response SEQUENCE OF CertResponse } (RFC 4210 5.3.4; the CMP module uses EXPLICIT tags).
 */
public class CertRepMessage implements ASN1Type {

    private static final int caPubsTag = 1;

    private X509Certificate[] caPubs;
    private CertResponse[] response;

    public CertRepMessage(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** The CA certificates, or null if the field is absent. */
    public X509Certificate[] getCaPubs() {
        return caPubs;
    }

    public CertResponse[] getResponse() {
        return response;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Reset first so that decoding a message without caPubs into a reused object does not keep
        // the list from an earlier decode.
        caPubs = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            if (count < 1 || count > 2) {
                throw new CodingException("must have one or two components");
            }
            // With two components, the first must be the caPubs wrapper tagged 1. With one, the
            // sole component is the response list, which is why the list is read at count - 1
            // below.
            if (count == 2) {
                CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(0);
                if (tagged.getAsnType().getTag() != caPubsTag) {
                    throw new CodingException("invalid component tag " + tagged.getAsnType().getTag());
                }
                caPubs = decodeCertificates((ASN1Object) tagged.getValue());
            }
            SEQUENCE responses = (SEQUENCE) seq.getComponentAt(count - 1);
            response = new CertResponse[responses.countComponents()];
            for (int i = 0; i < response.length; i++) {
                response[i] = new CertResponse(responses.getComponentAt(i));
            }
        } catch (ClassCastException e) {
            throw new CodingException("CertRepMessage decode error - wrong component type");
        } catch (CodingException e) {
            // Errors from nested types are wrapped again, so a bad response reads as
            // "CertRepMessage decode error - CertResponse decode error - ...".
            throw new CodingException("CertRepMessage decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (caPubs != null) {
            seq.addComponent(new CON_SPEC(caPubsTag, encodeCertificates(caPubs)));
        }
        SEQUENCE responses = new SEQUENCE();
        for (int i = 0; i < response.length; i++) {
            responses.addComponent(response[i].toASN1Object());
        }
        seq.addComponent(responses);
        return seq;
    }

    /** SEQUENCE SIZE (1..MAX) OF CMPCertificate. */
    static X509Certificate[] decodeCertificates(ASN1Object obj) throws CodingException {
        SEQUENCE seq = (SEQUENCE) obj;
        // An empty list is rejected, so a decoded caPubs array holds at least one certificate.
        if (seq.countComponents() < 1) {
            throw new CodingException("a certificate list must not be empty");
        }
        X509Certificate[] certs = new X509Certificate[seq.countComponents()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = decodeCertificate(seq.getComponentAt(i));
        }
        return certs;
    }

    static X509Certificate decodeCertificate(ASN1Object obj) throws CodingException {
        // A fresh certificate object is decoded from obj, and the library's CodingException passes
        // to the caller unwrapped.
        X509Certificate cert = new X509Certificate();
        cert.decode(obj);
        return cert;
    }

    static SEQUENCE encodeCertificates(X509Certificate[] certs) {
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < certs.length; i++) {
            seq.addComponent(certs[i].toASN1Object());
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
