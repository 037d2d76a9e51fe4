/*
 * Holds an archive as a version number and an ordered list of ArchiveFile entries. It converts the
 * archive to and from an ASN.1 SEQUENCE made of the version INTEGER followed by a nested SEQUENCE
 * of the entries. Entries added with addFile are encoded in insertion order, and decode rebuilds
 * the list in the order found.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

class Archive implements iaik.asn1.ASN1Type {

    private java.util.Vector files;
    private INTEGER version;

    /**
     * Builds a new array on each call, but the entries in it are the same objects held in the
     * list.
     */
    ArchiveFile[] getFiles() {
        ArchiveFile[] result = new ArchiveFile[files.size()];
        for (int i = 0; i < files.size(); i++) {
            result[i] = (ArchiveFile) files.elementAt(i);
        }
        return result;
    }

    void addFile(ArchiveFile file) {
        files.add(file);
    }

    int getVersion() {
        // Converts the stored BigInteger with intValue, so a version outside the int range comes
        // back as its low 32 bits.
        return ((java.math.BigInteger) version.getValue()).intValue();
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE s = new SEQUENCE();
        s.addComponent(version);
        SEQUENCE filesSeq = new SEQUENCE();
        for (int i = 0; i < files.size(); i++) {
            filesSeq.addComponent(((ArchiveFile) files.elementAt(i)).toASN1Object());
        }
        s.addComponent(filesSeq);
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            SEQUENCE s = (SEQUENCE) obj;
            if (s.countComponents() != 2) {
                throw new CodingException(
                        "Bad ASN.1 encoding for Archive: too many components in the SEQUENCE");
            }
            version = (INTEGER) s.getComponentAt(0);
            SEQUENCE filesSeq = (SEQUENCE) s.getComponentAt(1);
            // A fresh list is built, so decode replaces any entries added earlier instead of
            // appending to them.
            files = new java.util.Vector();
            for (int i = 0; i < filesSeq.countComponents(); i++) {
                SEQUENCE fileSeq = (SEQUENCE) filesSeq.getComponentAt(i);
                ArchiveFile file = new ArchiveFile();
                file.decode(fileSeq);
                files.add(file);
            }
        } catch (ClassCastException ex) {
            throw new CodingException(
                    "Bad ASN.1 encoding for Archive: " + ex.toString());
        }

    }

    Archive() {
        files = new java.util.Vector();
        version = new INTEGER(0);
    }
}
