/*
 * Decodes and encodes a key recovery reply: a status followed by up to three tagged optionals,
 * namely a new signing certificate, CA certificates and a history of recovered key pairs.
 * Certificates go through CertRepMessage's helpers and each history entry through
 * CertifiedKeyPair; toASN1Object writes the optionals in tag order 0, 1, 2.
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
 * KeyRecRepContent ::= SEQUENCE { status PKIStatusInfo, newSigCert [0] CMPCertificate OPTIONAL,
 * caCerts [1] SEQUENCE SIZE (1..MAX) OF CMPCertificate OPTIONAL,
 * keyPairHist [2] SEQUENCE SIZE (1..MAX) OF CertifiedKeyPair OPTIONAL } (RFC 4210 5.3.8; EXPLICIT tags).
 */
public class KeyRecRepContent implements ASN1Type {

    private static final int newSigCertTag = 0;
    private static final int caCertsTag = 1;
    private static final int keyPairHistTag = 2;

    private PKIStatusInfo status;
    private X509Certificate newSigCert;
    private X509Certificate[] caCerts;
    private CertifiedKeyPair[] keyPairHist;

    public KeyRecRepContent(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /** Null when absent, as are the other optional fields. */
    public X509Certificate getNewSigCert() {
        return newSigCert;
    }

    public X509Certificate[] getCaCerts() {
        return caCerts;
    }

    public CertifiedKeyPair[] getKeyPairHist() {
        return keyPairHist;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // The optionals are cleared first so a reused object keeps nothing from an earlier decode.
        newSigCert = null;
        caCerts = null;
        keyPairHist = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            // Four is the status plus one of each of the three tags.
            if (count < 1 || count > 4) {
                throw new CodingException("must have one to four components");
            }
            status = new PKIStatusInfo(seq.getComponentAt(0));
            // Starting at -1 lets any first tag pass the order check below.
            int lastTag = -1;
            for (int i = 1; i < count; i++) {
                CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i);
                int tag = tagged.getAsnType().getTag();
                ASN1Object value = (ASN1Object) tagged.getValue();
                // Tags must strictly increase, which also rules out repeats: 0 then 2 is accepted,
                // while 1 then 1, or 2 then 0, is rejected.
                if (tag <= lastTag) {
                    throw new CodingException("invalid component tag " + tag);
                }
                switch (tag) {
                    case newSigCertTag:
                        newSigCert = CertRepMessage.decodeCertificate(value);
                        break;
                    case caCertsTag:
                        caCerts = CertRepMessage.decodeCertificates(value);
                        break;
                    case keyPairHistTag:
                        // A history that is not a SEQUENCE raises ClassCastException, which is
                        // reported as a wrong component type.
                        SEQUENCE pairs = (SEQUENCE) value;
                        // Like the certificate list, the history must hold at least one entry, so
                        // a decoded keyPairHist is either null or non-empty.
                        if (pairs.countComponents() < 1) {
                            throw new CodingException("'keyPairHist' must not be empty");
                        }
                        keyPairHist = new CertifiedKeyPair[pairs.countComponents()];
                        for (int j = 0; j < keyPairHist.length; j++) {
                            keyPairHist[j] = new CertifiedKeyPair(pairs.getComponentAt(j));
                        }
                        break;
                    // Any tag above 2 falls through to here.
                    default:
                        throw new CodingException("invalid component tag " + tag);
                }
                lastTag = tag;
            }
        } catch (ClassCastException e) {
            throw new CodingException("KeyRecRepContent decode error - wrong component type");
        } catch (CodingException e) {
            // Errors from the nested decoders are re-thrown with this prefix added.
            throw new CodingException("KeyRecRepContent decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(status.toASN1Object());
        if (newSigCert != null) {
            seq.addComponent(new CON_SPEC(newSigCertTag, newSigCert.toASN1Object()));
        }
        if (caCerts != null) {
            seq.addComponent(new CON_SPEC(caCertsTag, CertRepMessage.encodeCertificates(caCerts)));
        }
        if (keyPairHist != null) {
            // Each history entry is re-encoded through CertifiedKeyPair, and the list is wrapped
            // under tag 2.
            SEQUENCE pairs = new SEQUENCE();
            for (int i = 0; i < keyPairHist.length; i++) {
                pairs.addComponent(keyPairHist[i].toASN1Object());
            }
            seq.addComponent(new CON_SPEC(keyPairHistTag, pairs));
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
