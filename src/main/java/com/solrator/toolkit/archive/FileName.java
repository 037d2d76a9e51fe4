/*
 * Holds a file name in two byte forms plus an enumerated encoding value, encoded as a
 * three-component ASN.1 SEQUENCE and decoded only from exactly three components.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

class FileName implements ASN1Type {

    private ENUMERATED nameEncoding;

    /* Use OCTET STRING's since it is not guaranteed that the local
     file name is an ASCII string */
    private OCTET_STRING asciiName;
    private OCTET_STRING name;

    /**
     * Only the last path element is kept. The first copy is converted by Util.toASCIIBytes and the
     * second uses the platform default charset, so the two can differ for names outside ASCII.
     */
    public void setFile(java.io.File file) {
        String fileName = file.getName();
        asciiName.setValue(Util.toASCIIBytes(fileName));
        name.setValue(fileName.getBytes());
    }

    public ASN1Object toASN1Object() throws CodingException {
        iaik.asn1.SEQUENCE s = new iaik.asn1.SEQUENCE();
        s.addComponent(nameEncoding);
        s.addComponent(asciiName);
        s.addComponent(name);
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            iaik.asn1.SEQUENCE s = (iaik.asn1.SEQUENCE) obj;
            if (s.countComponents() != 3) {
                throw new CodingException(
                        "Bad ASN.1 encoding for FileName: too many components in the SEQUENCE");
            }
            nameEncoding = (ENUMERATED) s.getComponentAt(0);
            asciiName = (OCTET_STRING) s.getComponentAt(1);
            name = (OCTET_STRING) s.getComponentAt(2);
        } catch (ClassCastException ex) {
            throw new CodingException("Bad ASN.1 encoding for Archive: "
                    + ex.toString());
        }
    }

    FileName() {
        // This value is written unchanged by toASN1Object, and setFile does not alter it.
        nameEncoding = new ENUMERATED(2);
        asciiName = new OCTET_STRING();
        name = new OCTET_STRING();
    }
}
