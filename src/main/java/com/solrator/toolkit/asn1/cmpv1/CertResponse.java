/*
 * Decodes and encodes one per-request response: a request id, a status passed to PKIStatusInfo,
 * and two optional trailing parts told apart by type and position, with the certified key pair
 * going to CertifiedKeyPair.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * CertResponse ::= SEQUENCE { certReqId INTEGER, status PKIStatusInfo,
 * certifiedKeyPair CertifiedKeyPair OPTIONAL, rspInfo OCTET STRING OPTIONAL } (RFC 4210 5.3.4).
 */
public class CertResponse implements ASN1Type {

    private BigInteger certReqId;
    private PKIStatusInfo status;
    private CertifiedKeyPair certifiedKeyPair;
    private byte[] rspInfo;

    public CertResponse(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    /** The certificate (and key), or null if none was issued. */
    public CertifiedKeyPair getCertifiedKeyPair() {
        return certifiedKeyPair;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // The optionals are cleared first so values from an earlier decode do not survive when the
        // new input omits them.
        certifiedKeyPair = null;
        rspInfo = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            if (count < 2 || count > 4) {
                throw new CodingException("must have two to four components");
            }
            // A non-INTEGER id raises ClassCastException, which is reported as a wrong component
            // type.
            certReqId = (BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue();
            status = new PKIStatusInfo(seq.getComponentAt(1));
            for (int i = 2; i < count; i++) {
                ASN1Object comp = seq.getComponentAt(i);
                // An optional SEQUENCE is accepted only in third place and an OCTET STRING only in
                // last place. With three components either kind fits; with four, the order must be
                // key pair then rspInfo, and anything else, such as two OCTET STRINGs, is
                // rejected.
                if (comp instanceof SEQUENCE && i == 2) {
                    certifiedKeyPair = new CertifiedKeyPair(comp);
                } else if (comp instanceof OCTET_STRING && i == count - 1) {
                    rspInfo = ((OCTET_STRING) comp).getWholeValue();
                } else {
                    throw new CodingException("invalid optional component");
                }
            }
        } catch (ClassCastException e) {
            throw new CodingException("CertResponse decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("CertResponse decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(certReqId));
        seq.addComponent(status.toASN1Object());
        // Optionals are written only when set, in the same order that decode requires.
        if (certifiedKeyPair != null) {
            seq.addComponent(certifiedKeyPair.toASN1Object());
        }
        if (rspInfo != null) {
            seq.addComponent(new OCTET_STRING(rspInfo));
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
