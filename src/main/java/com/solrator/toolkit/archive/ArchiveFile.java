/*
 * Represents one file entry in an archive: a name, a path, a version number and a two-bit flag for
 * read and/or write crypto operations. The setters and getters work on the held GraphicString and
 * BIT_STRING objects. toASN1Object writes them as a four-part SEQUENCE, and decode replaces all
 * four fields from such a SEQUENCE.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.exceptions.ArchiveException;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

//
// Package-private class used to represent a file in an archive.
//
class ArchiveFile implements ASN1Type {
        
    /**
     * Operation codes accepted by setCryptoOp and returned by getCryptoOp. Bit 0 of the BIT STRING
     * means read and bit 1 means write.
     */
    static final int OP_READ_WRITE		= 2;
    static final int OP_WRITE			= 1;
    static final int OP_READ			= 0;
    
    //
    // ArchiveFile =
    //   SEQUENCE {
    //    name	GraphicString
    //    path	 GraphicString
    //    version INTEGER
    //    cryptoOp	BIT STRING {Read(0), Write(1)}
    //   }
    //
    private GraphicString name;
    private GraphicString path;
    private int version;
    private BIT_STRING   cryptoOp;

    /**
     * Any code other than 0, 1 or 2 throws, and cryptoOp is left unchanged.
     */
    void setCryptoOp(int iOp) throws ArchiveException {
        if (iOp == OP_READ)
            cryptoOp = new BIT_STRING(new boolean[] {true, false});
        else if (iOp == OP_WRITE)
            cryptoOp = new BIT_STRING(new boolean[] {false, true});
        else if (iOp == OP_READ_WRITE)
            cryptoOp = new BIT_STRING(new boolean[] {true, true});
        else
            throw new ArchiveException("Bad crypto op");
    }

    void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * Sets the value on the GraphicString already held, which after decode is the decoded object.
     */
    void setPath(String path) {
        this.path.setValue (path);
    }

    void setName(String name) {
        this.name.setValue (name);
    }
    
    /**
     * Only the first byte is tested. The bits sit in its high end, so 0x80 (read only) maps to 0,
     * 0x40 (write only) to 1, and 0xC0 (both) to 2. Any other pattern throws.
     */
    int getCryptoOp() throws ArchiveException {
        int rv = -1;
        byte[] acBS = (byte[]) cryptoOp.getValue();
        if ((byte)0x80 == acBS[0])
            rv = 0;
        else if ((byte)0x40 == acBS[0])
            rv = 1;
        else if ((byte)0xC0 == acBS[0])
            rv = 2;
        else
            throw new ArchiveException("Bad file crypto op");
        return rv;
    }
    
    int getVersion() {
        return version;
    }
    
    String getPath() {
        return (String)path.getValue();
    }
    
    String getName() {
        return (String) name.getValue();
    }
    
       
    //
    // ASN1Type Interface
    //
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE	seq = new SEQUENCE();
        seq.addComponent(name);
        seq.addComponent(path);
   	seq.addComponent(new INTEGER(version));
   	seq.addComponent(cryptoOp);
   	return seq;
    }
    
    /**
     * The component order is name, path, version, cryptoOp. The count test also rejects fewer than
     * four components. A component of the wrong type becomes a CodingException.
     */
    public void decode(ASN1Object ao) throws CodingException {
        try {
            SEQUENCE	seq = (SEQUENCE) ao;
            if (4 != seq.countComponents())
                throw new CodingException ("Bad ASN.1 encoding for ArchiveFile: " +
                                           "too many components in the SEQUENCE");
            name = (GraphicString) seq.getComponentAt(0);
            path = (GraphicString) seq.getComponentAt(1);
            cryptoOp = (BIT_STRING) seq.getComponentAt(3);
            version = ((BigInteger) ((INTEGER)seq.getComponentAt(2)).getValue()).intValue();
        } catch (ClassCastException cce) {
            throw new CodingException ("Bad ASN.1 encoding for ArchiveFile: " +
                                       cce.toString());
        }
    }
    
    //
    // Constructors
    //
    ArchiveFile() {
        // With both bits clear, getCryptoOp throws until setCryptoOp has been called.
        path = new GraphicString();
        version = 0;
   	cryptoOp = new BIT_STRING(new boolean[] {false, false});
   	name = new GraphicString ();
    }
    
}
