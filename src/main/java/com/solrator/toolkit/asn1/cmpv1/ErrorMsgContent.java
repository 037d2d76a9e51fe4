/*
 * Holds an error report made of a status, an optional numeric code and optional free-text lines.
 * It can be built from a status and filled through setErrorCode and addErrorDetails, or decoded
 * from ASN.1. toASN1Object encodes it, and toMessageString renders it as one readable line.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;
import java.util.Vector;

/**
 * ErrorMsgContent ::= SEQUENCE { pKIStatusInfo PKIStatusInfo, errorCode INTEGER OPTIONAL,
 * errorDetails PKIFreeText OPTIONAL } (RFC 4210 5.3.21); PKIFreeText ::= SEQUENCE OF UTF8String.
 */
public class ErrorMsgContent implements ASN1Type {

    private PKIStatusInfo status;
    private BigInteger errorCode;
    /**
     * Starts empty, so a newly built report has no details until addErrorDetails is called; an
     * empty list is left out of the encoding.
     */
    private Vector errorDetails = new Vector();

    public ErrorMsgContent(PKIStatusInfo status) {
        if (status == null) {
            throw new IllegalArgumentException("'status' cannot be null");
        }
        this.status = status;
    }

    public ErrorMsgContent(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public BigInteger getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(BigInteger errorCode) {
        this.errorCode = errorCode;
    }

    public void addErrorDetails(String details) {
        // Null details are skipped, so the list holds only strings that toASN1Object can wrap as
        // UTF8String.
        if (details != null) {
            errorDetails.add(details);
        }
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Both optionals are reset so a reused object carries nothing from an earlier decode.
        errorCode = null;
        errorDetails = new Vector();
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            if (count < 1 || count > 3) {
                throw new CodingException("must have one to three components");
            }
            status = new PKIStatusInfo(seq.getComponentAt(0));
            for (int i = 1; i < count; i++) {
                ASN1Object comp = seq.getComponentAt(i);
                // An INTEGER is accepted only in second place and a SEQUENCE only in last place.
                // With two components either fits; with three, the order must be code then
                // details.
                if (comp instanceof INTEGER && i == 1) {
                    errorCode = (BigInteger) comp.getValue();
                } else if (comp instanceof SEQUENCE && i == count - 1) {
                    for (int j = 0; j < comp.countComponents(); j++) {
                        // A detail that is not a UTF8String ends in ClassCastException, reported
                        // as a wrong component type. An empty details SEQUENCE decodes to an empty
                        // list, which toASN1Object then omits.
                        errorDetails.add(((UTF8String) comp.getComponentAt(j)).getValue());
                    }
                } else {
                    throw new CodingException("invalid optional component");
                }
            }
        } catch (ClassCastException e) {
            throw new CodingException("ErrorMsgContent decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("ErrorMsgContent decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(status.toASN1Object());
        if (errorCode != null) {
            seq.addComponent(new INTEGER(errorCode));
        }
        if (!errorDetails.isEmpty()) {
            SEQUENCE details = new SEQUENCE();
            for (int i = 0; i < errorDetails.size(); i++) {
                details.addComponent(new UTF8String((String) errorDetails.get(i)));
            }
            seq.addComponent(details);
        }
        return seq;
    }

    /** The status, then the error code and details when present. */
    public String toMessageString() {
        StringBuffer msg = new StringBuffer(status.toMessageString());
        if (errorCode != null) {
            msg.append(" - error code ").append(errorCode);
        }
        for (int i = 0; i < errorDetails.size(); i++) {
            // The first detail follows " - " and later ones "; ", so code 5 with details a and b
            // gives the status text, then " - error code 5 - a; b".
            msg.append(i == 0 ? " - " : "; ").append(errorDetails.get(i));
        }
        return msg.toString();
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
