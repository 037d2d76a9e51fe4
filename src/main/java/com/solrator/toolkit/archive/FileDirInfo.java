/*
 * Describes one directory entry, made of a file name, its timestamps, a bit string of attribute
 * flags and optional MAC information, and maps these to and from an ASN.1 SEQUENCE. setFile fills
 * in the name and the last-modified time from a java.io.File. The attribute bits keep their
 * defaults unless decode replaces them.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

class FileDirInfo implements ASN1Type {

    /* Attribute flag constants */
    static final int FLAG_8 = 8;
    static final int FLAG_7 = 7;
    static final int FLAG_6 = 6;
    static final int FLAG_5 = 5;
    static final int FLAG_4 = 4;
    static final int FLAG_3 = 3;
    static final int FLAG_2 = 2;
    static final int FLAG_1 = 1;
    static final int FLAG_0 = 0;
    private FileName fileName;
    private FileTimestamps timestamps;
    private BIT_STRING attributes;
    private FileMacInfo macInfo;

    /**
     * Both values are copied from the file at the time of the call, so later changes on disk are
     * not tracked. File.lastModified gives 0 for a file that does not exist, which is then stored
     * as the epoch.
     */
    void setFile(java.io.File file) {
        fileName.setFile(file);
        timestamps.setLastModified(file.lastModified());
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE s = new SEQUENCE();
        s.addComponent(fileName.toASN1Object());
        s.addComponent(timestamps.toASN1Object());
        s.addComponent(attributes);
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            SEQUENCE s = (SEQUENCE) obj;
            // Accepts three or four components and reads the fourth, when present, as FileMacInfo;
            // with three components macInfo keeps whatever value it held before.
            if (s.countComponents() < 3 || s.countComponents() > 4) {
                throw new CodingException(
                        "Bad ASN.1 encoding for FileDirInfo: wrong number of components in the SEQUENCE");
            }
            fileName.decode(s.getComponentAt(0));
            timestamps.decode(s.getComponentAt(1));
            attributes = (BIT_STRING) s.getComponentAt(2);
            if (s.countComponents() == 4) {
                macInfo = new FileMacInfo();
                macInfo.decode(s.getComponentAt(3));
            }
        } catch (ClassCastException ex) {
            throw new CodingException(
                    "Bad ASN.1 encoding for FileDirInfo: " + ex.toString());
        }
    }

    FileDirInfo() {
        fileName = new FileName();
        timestamps = new FileTimestamps();
        /* Default attribute bits: 0, 1, 3 and 6 set */
        attributes = new BIT_STRING(
                new boolean[]{
                        true /* 0 x1*/,
                        true /* 1 x2*/,
                        false /* 2  4*/,
                        true /* 3  8*/,
                        false /* 4  0x10*/,
                        false /* 5  0x20*/,
                        true /* 6  0x40*/,
                        false /* 7  0x80*/,
                        false /* 8  0x100 */});
        // No MAC information is held until an encoding with four components is decoded.
        macInfo = null;
    }
}
