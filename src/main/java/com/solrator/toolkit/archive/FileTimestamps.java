/*
 * Keeps a file's last-modified time plus optional access and creation times, and maps them to and
 * from an ASN.1 SEQUENCE. When encoding, the last-modified time always comes first, then the
 * access time under implicit tag 0 and the creation time under tag 1. decode reverses this and
 * accepts one to three components.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.ChoiceOfTime;

class FileTimestamps implements iaik.asn1.ASN1Type {

    private ChoiceOfTime createTime;
    private ChoiceOfTime accessTime;
    private ChoiceOfTime lastModified;

    /**
     * lastModified must first be set by setLastModified, decode or toASN1Object, because on a new
     * instance it is null.
     */
    public java.util.Date getLastModified() {
        return lastModified.getDate();
    }

    public void setLastModified(long millis) {
        lastModified = new ChoiceOfTime(new java.util.Date(millis));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE s = new SEQUENCE();
        // Filling in the current time here also stores it, so later calls and getLastModified see
        // that same value.
        if (lastModified == null) {
            lastModified = new ChoiceOfTime(new java.util.Date());
        }
        s.addComponent(lastModified.toASN1Object());
        if (accessTime != null) {
            CON_SPEC cs = new CON_SPEC(0, accessTime.toASN1Object(),
                    true);
            s.addComponent(cs);
        }
        if (createTime != null) {
            CON_SPEC cs2 = new CON_SPEC(1, createTime.toASN1Object(),
                    true);
            s.addComponent(cs2);
        }
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            iaik.asn1.SEQUENCE s = (iaik.asn1.SEQUENCE) obj;
            if (s.countComponents() > 3 || s.countComponents() == 0) {
                throw new CodingException(
                        "Bad ASN.1 encoding for FileTimestamps: wrong numer of components in the SEQUENCE");
            }
            // The first component must be a UTCTime; any other time type fails the cast and
            // becomes a CodingException.
            lastModified = new ChoiceOfTime((UTCTime) s.getComponentAt(0));
            for (int i = 1; i < s.countComponents(); i++) {
                CON_SPEC cs = (CON_SPEC) s.getComponentAt(i);
                if (0 == cs.getAsnType().getTag()) {
                    ASN md = ASN.UTCTime;
                    // Forcing UTCTime tells the CON_SPEC how to read its implicitly tagged content
                    // before the value is taken.
                    cs.forceImplicitlyTagged(md);
                    accessTime = new ChoiceOfTime((UTCTime) cs
                            .getValue());
                } else if (1 == cs.getAsnType().getTag()) {
                    ASN md = ASN.UTCTime;
                    cs.forceImplicitlyTagged(md);
                    createTime = new ChoiceOfTime((UTCTime) cs
                            .getValue());
                } else {
                    throw new CodingException(
                            "Bad ASN.1 encoding for FileTimestamps: badly tagged component");
                }
            }
        } catch (ClassCastException ex) {
            throw new CodingException("Bad ASN.1 encoding for Archive: "
                    + ex.toString());
        }
    }
}
