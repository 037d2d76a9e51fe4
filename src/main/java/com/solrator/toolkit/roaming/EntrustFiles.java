/*
 * Holds file descriptions as one indefinite-length ASN.1 SEQUENCE of their encoded forms. It
 * offers decoding, appending, DER encoding and lookup by file type over that sequence.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * This class defines roaming data exchanged between a client and a server.
 * The definition of this class in ASN.1 is the following:
 *
 * <pre>
 * EntrustFiles ::= SEQUENCE OF EntrustFileDesc
 * </pre>
 *
 */
public class EntrustFiles implements ASN1Type {
    private SEQUENCE sequence;

    public EntrustFiles(){
        this.sequence = new SEQUENCE();
        this.sequence.setIndefiniteLength(true);
    }

    public void decode(ASN1Object obj)throws CodingException{
        if(obj.getAsnType()!=ASN.SEQUENCE){
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");
        }
        SEQUENCE newSeq=(SEQUENCE)obj;
        // Each component is decoded into an EntrustFileDesc, which requires a three-part SEQUENCE,
        // and is then encoded again and appended after the entries already held.
        for(int i=0;i<newSeq.countComponents();i++){
            EntrustFileDesc efd=new EntrustFileDesc();
            efd.decode(newSeq.getComponentAt(i));
            this.addFile(efd);
        }
    }

    public void addFile(EntrustFileDesc file)  {
         this.sequence.addComponent(file.toASN1Object());
    }

    /**
     * Returns the held sequence itself rather than a new one, so later calls to addFile change
     * what the caller sees.
     */
    public ASN1Object toASN1Object(){
        return this.sequence;
    }

    public byte[] encode(){
        return DerCoder.encode(this.sequence);
    }

    public OCTET_STRING getFile(ObjectID fileType){
      SEQUENCE fileSeq;
      int length=this.sequence.countComponents();
      // Entries are scanned in order, and the content in the third component of the first entry
      // whose first component equals fileType is returned. The result is null when no entry
      // matches or the list is empty.
      for(int i=0;i<length;i++){
          fileSeq=(SEQUENCE)this.sequence.getComponentAt(i);
          if(((ObjectID)fileSeq.getComponentAt(0)).equals(fileType)){
              return (OCTET_STRING)fileSeq.getComponentAt(2);
          }
      }
      return null;
    }
}
