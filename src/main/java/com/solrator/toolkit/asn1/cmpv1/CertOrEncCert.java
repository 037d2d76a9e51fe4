/*
 * Decodes and encodes a two-way choice whose context tag selects the content. decode reads the
 * tag, unwraps the inner object and builds either a certificate or an EncryptedValue, keeping the
 * tag in type. toASN1Object casts value according to type and wraps it again under the same tag.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.x509.X509Certificate;

/**
 * CertOrEncCert ::= CHOICE { certificate [0] CMPCertificate, encryptedCert [1] EncryptedValue }
 * (RFC 4210 5.3.4; EXPLICIT tags). The type is the tag: 0 gives an X509Certificate value, 1 an
 * EncryptedValue.
 */
public class CertOrEncCert implements ASN1Type {

    public static final int certificate = 0;
    public static final int encryptedCert = 1;

    private int type;
    private Object value;

    public CertOrEncCert(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            CON_SPEC tagged = (CON_SPEC) obj;
            // The tag number read here doubles as the choice index compared below; for example,
            // tag 1 leads to the EncryptedValue branch.
            type = tagged.getAsnType().getTag();
            ASN1Object inner = (ASN1Object) tagged.getValue();
            if (type == certificate) {
                value = CertRepMessage.decodeCertificate(inner);
            } else if (type == encryptedCert) {
                value = new EncryptedValue(inner);
            } else {
                throw new CodingException("invalid tag " + type);
            }
        } catch (ClassCastException e) {
            throw new CodingException("CertOrEncCert decode error - must be a context-specific tagged value");
        } catch (CodingException e) {
            throw new CodingException("CertOrEncCert decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        // Any type other than certificate is cast to EncryptedValue. After a successful decode,
        // type is only 0 or 1, so the cast matches what was decoded.
        ASN1Object inner = type == certificate ? ((X509Certificate) value).toASN1Object()
                                               : ((EncryptedValue) value).toASN1Object();
        return new CON_SPEC(type, inner);
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
