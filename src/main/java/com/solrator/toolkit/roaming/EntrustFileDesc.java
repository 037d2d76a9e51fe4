package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * This class defines roaming data exchanged between a client and a server.
 * The definition of this class in ASN.1 is the following:
 *
 * <pre>
 * EntrustFileDesc ::= SEQUENCE {
 *     fileType                       OBJECT IDENTIFIER,
 *     operation                      ENUMERATED {replace, delete},
 *     fileContent                    OCTET STRING
 * }
 * </pre>
 */
public class EntrustFileDesc implements ASN1Type {
    private ObjectID fileType;
    private ENUMERATED fileOperation;
    private OCTET_STRING content;

    /**
     * Default contructor.
     * This contructor is provided for ease of ASN1 handling.
     *
     * @postconditions
     *      fileType == null and
     *      fileOperation == null and
     *      content == null
     */
    public EntrustFileDesc() {
        this.fileType = null;
        this.fileOperation = null;
        this.content = null;
    }

    /**
     * Contructor.
     *
     * @parameters
     *      fileOperation = EntrustFileOperation.REPLACE or fileOperation = EntrustFileOperation.DELETE
     *
     * @postconditions
     *      initialized = true or throw CodingException
     *
     * @see com.solrator.toolkit.roaming.EntrustFileOperation
     */
    public EntrustFileDesc(ObjectID fileType,ENUMERATED fileOperation,
            OCTET_STRING content)throws CodingException{
        this.fileType = fileType;
        // This compares by reference. Only the exact instances EntrustFileOperation.REPLACE and
        // DELETE pass, and a separately built ENUMERATED with the same value is rejected.
        if (fileOperation == EntrustFileOperation.REPLACE
            || fileOperation == EntrustFileOperation.DELETE) {
            this.fileOperation = fileOperation;
        } else {
            throw new CodingException("Invalid EntrustFileOperation.");
        }
        this.content = content;
    }

    public void setFileType(ObjectID fileType) {
        this.fileType = fileType;
    }

    /**
     * This setter does not repeat the REPLACE/DELETE check. Because decode goes through it, any
     * decoded ENUMERATED value is stored.
     */
    public void setFileOperation(ENUMERATED fileOperation) {
        this.fileOperation = fileOperation;
    }

    public void setContent(OCTET_STRING content) {
        this.content = content;
    }

    /**
     * Null fields are skipped, so the output can have fewer than three components. decode would
     * reject such a SEQUENCE, since it requires exactly three.
     */
    public ASN1Object toASN1Object(){
        SEQUENCE seq=new SEQUENCE();
        if(this.fileType!=null){
            seq.addComponent(this.fileType);
        }
        if(this.fileOperation!=null){
            seq.addComponent(this.fileOperation);
        }
        if(this.content!=null){
            seq.addComponent(this.content);
        }
        seq.setIndefiniteLength(true);
        return seq;
    }

    public void decode(ASN1Object obj)throws CodingException{
        if(obj.getAsnType()!=ASN.SEQUENCE){
            throw new CodingException("Invalid ASN type. SEQUENCE is expected");
        }
        SEQUENCE seq=(SEQUENCE)obj;
        // All three components are mandatory and are checked in order: ObjectID, then ENUMERATED,
        // then OCTET_STRING.
        if(seq.countComponents()!=3){
            throw new CodingException("Invalid number of components. 3 components are expected");
        }
        ASN1Object currentComponent=seq.getComponentAt(0);
        //component 1
        if(currentComponent.getAsnType()==ASN.ObjectID){
            this.setFileType((ObjectID)currentComponent);
        }else{
            throw new CodingException("Invalid component. ObjectID is expected.");
        }
        //component 2
        currentComponent=seq.getComponentAt(1);
        if(currentComponent.getAsnType()==ASN.ENUMERATED){
            this.setFileOperation((ENUMERATED)currentComponent);
        }else{
            throw new CodingException("Invalid component. ENUMERATED is expected.");
        }
        //component 3
        currentComponent=seq.getComponentAt(2);
        if(currentComponent.getAsnType()==ASN.OCTET_STRING){
            this.setContent((OCTET_STRING)currentComponent);
        }else{
            throw new CodingException("Invalid component. OCTET_STRING is expected.");
        }
    }
}
