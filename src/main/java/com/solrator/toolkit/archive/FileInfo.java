/*
 * Records one archive entry: an index, its FileDirInfo, the entry's offset and size, an encoding
 * flag that tells raw content from Base64, and optional X.509 extensions. These are mapped to and
 * from an ASN.1 SEQUENCE in that field order, with the extensions last. setEncoding and
 * getEncoding translate between the two int constants and a one-bit BIT_STRING. decode rejects any
 * entry that carries a critical extension.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

class FileInfo implements iaik.asn1.ASN1Type {

    private FileDirInfo dirInfo;
    private INTEGER offset;
    private INTEGER size;
    private BIT_STRING encoding;
    private INTEGER index;
    private X509Extensions extensions;

    /* constants for possible file encodings */
    public static final int RAW_ENCODED = 0;
    public static final int BASE64_ENCODED = 1;

    void setFile(java.io.File file) {
        dirInfo.setFile(file);
    }

    /**
     * Stores the choice as a single bit, false for raw and true for Base64; any other value throws
     * and leaves the current encoding unchanged.
     */
    void setEncoding(int op) throws ArchiveException {
        if (op == RAW_ENCODED) {
            encoding = new BIT_STRING(
                    new boolean[]{
                            false});
        } else if (op == BASE64_ENCODED) {
            encoding = new BIT_STRING(
                    new boolean[]{
                            true});
        } else {
            throw new ArchiveException(
                    "Bad file encoding op");
        }
    }

    void setDirInfo(FileDirInfo dirInfo) {
        this.dirInfo = dirInfo;
    }

    /**
     * Reads the packed bytes of the bit string and decides on the first bit. Under DER packing a
     * lone true bit gives 0x80 and a lone false bit gives 0x00, while 0xC0 and 0x40 are the same
     * with the second bit also set, so only the leading bit picks Base64 or raw. An empty bit
     * string counts as raw, and any other first byte throws.
     */
    int getEncoding() throws ArchiveException {
        byte[] bs = (byte[]) encoding.getValue();
        // Supports reading of absence of file encoding info
        if (bs.length == 0) {
            return FileInfo.RAW_ENCODED;
        } else if (((byte) 0x80 == bs[0]) || ((byte) 0xC0 == bs[0])) {
            return FileInfo.BASE64_ENCODED;
        } else if (((byte) 0x40 == bs[0]) || ((byte) 0x00 == bs[0])) {
            return FileInfo.RAW_ENCODED;
        } else {
            throw new ArchiveException("Bad file encoding op");
        }
    }

    X509Extensions getExtensions() {
        return extensions;
    }

    int getIndex() {
        return ((java.math.BigInteger) index.getValue()).intValue();
    }

    FileDirInfo getDirInfo() {
        return dirInfo;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE s = new SEQUENCE();
        s.addComponent(index);
        s.addComponent(dirInfo.toASN1Object());
        s.addComponent(offset);
        s.addComponent(size);
        s.addComponent(encoding);
        // Extensions are written only when present, which makes the SEQUENCE five or six
        // components long, as decode expects.
        if (extensions != null) {
            try {
                s.addComponent(extensions.toASN1Object());
            } catch (X509ExtensionException ex) {
                throw new CodingException(
                        "Could not encode optional extensions: " +
                                ex.toString());
            }
        }
        return s;
    }

    public void decode(ASN1Object obj) throws CodingException {

        try {
            SEQUENCE s = (SEQUENCE) obj;
            if (s.countComponents() != 5 && s.countComponents() != 6) {
                throw new CodingException(
                        "Bad ASN.1 encoding for FileInfo: wrong number of components in the SEQUENCE");
            }
            index = (INTEGER) s.getComponentAt(0);
            // The held dirInfo object is decoded in place, so a FileDirInfo passed to setDirInfo
            // earlier is overwritten with the decoded values.
            dirInfo.decode((SEQUENCE) s.getComponentAt(1));
            offset = (INTEGER) s.getComponentAt(2);
            size = (INTEGER) s.getComponentAt(3);
            encoding = (BIT_STRING) s.getComponentAt(4);
            try {
                if (s.countComponents() == 6) {
                    extensions = new X509Extensions(s.getComponentAt(5));
                    // Any critical extension makes decoding fail; non-critical ones are kept and
                    // returned by getExtensions.
                    if (extensions.getCriticalExtensionOIDs().size() != 0) {
                        // No critical extensions are supported
                        throw new CodingException(
                                "Cannot decode FileInfo, unknown critical extension present");
                    }

                }
            } catch (X509ExtensionException ex) {
                throw new CodingException(
                        "Error decoding X509 extensions in FileInfo: " +
                                ex.toString());
            }
        } catch (ClassCastException ex) {
            throw new CodingException(
                    "Bad ASN.1 encoding for ArchiveFile: " + ex.toString());
        }
    }

    FileInfo() {
        index = new INTEGER(0);
        dirInfo = new FileDirInfo();
        offset = new INTEGER(0);
        size = new INTEGER(-1);
        encoding = new BIT_STRING(
                new boolean[]{
                        false});
        extensions = null;
    }
}
