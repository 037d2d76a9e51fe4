/*
 * Carries MAC data for a file entry as a version, the MAC bytes, a salt and a boolean flag. These
 * are encoded as a four-component ASN.1 SEQUENCE in that order and decoded only from exactly that
 * layout.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

class FileMacInfo implements iaik.asn1.ASN1Type {

    private INTEGER version;
    private OCTET_STRING mac;
    private OCTET_STRING macSalt;
    private BOOLEAN flag;

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE s = new SEQUENCE();
        s.addComponent(version);
        s.addComponent(mac);
        s.addComponent(macSalt);
        s.addComponent(flag);
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            SEQUENCE s = (SEQUENCE) obj;
            if (s.countComponents() != 4) {
                throw new CodingException(
                        "Bad ASN.1 encoding for FileMacInfo: "
                                + "wrong number of components in the SEQUENCE");
            }
            // Fields are replaced one by one, so a type mismatch part way through leaves the
            // earlier fields already overwritten when the CodingException is thrown.
            version = (INTEGER) s.getComponentAt(0);
            mac = (OCTET_STRING) s.getComponentAt(1);
            macSalt = (OCTET_STRING) s.getComponentAt(2);
            flag = (BOOLEAN) s.getComponentAt(3);
        } catch (ClassCastException ex) {
            throw new CodingException(
                    "Bad ASN.1 encoding for FileMacInfo: " + ex.toString());
        }
    }

    FileMacInfo() {
        // These defaults let a new instance be encoded without any setter being called.
        version = new INTEGER(0);
        mac = new OCTET_STRING();
        macSalt = new OCTET_STRING();
        flag = new BOOLEAN(false);
    }
}
