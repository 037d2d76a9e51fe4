/*
 * Reads and writes a CombinedUpdateRegReq as an ASN.1 SEQUENCE made of an optional user id, an
 * optional shared secret, a file encryption algorithm and a set of files. The decode method finds
 * the optional members by checking each component's ASN.1 type in turn, and it moves a position
 * index forward only when a member is present. The toASN1Object method writes the set fields back
 * in that same order. The setters and getters only store and return the fields, and EntrustFiles
 * does its own encoding and decoding of the file set.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class defines roaming data sent from the client to the server.
 * The definition of this class in ASN.1 is the following:
 *
 * <pre>
 * CombinedUpdateRegReq ::= SEQUENCE {
 *      userId                       BMPString OPTIONAL,
 *      sharedSecret                 OCTET STRING OPTIONAL,
 *      fileEncKeyType               AlgorithmIdentifier,
 *      fileSet                      EntrustFiles
 * }
 * </pre>
 *
 * @see com.solrator.toolkit.roaming.RoamingMessageMetaData
 * @see com.solrator.toolkit.roaming.RoamingData
 * @see com.solrator.toolkit.roaming.UPKContent
 * @see com.solrator.toolkit.roaming.ChoiceOfUserInfo
 */
public class CombinedUpdateRegReq implements ASN1Type {
    /**
     * Each field stays null until it is set or decoded, and toASN1Object leaves any null field out
     * of its output.
     */
    private BMPString userId = null;
    private OCTET_STRING sharedSecret = null;
    private AlgorithmID fileEncKeyType = null;
    private EntrustFiles files = null;

    public void decode(ASN1Object obj)throws CodingException{
        // A SEQUENCE of two to four components is required, because only the algorithm and the
        // file set are mandatory.
        if(obj.getAsnType()!=ASN.SEQUENCE){
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");
        }
        SEQUENCE seq=(SEQUENCE)obj;
        if((seq.countComponents()<2)||(seq.countComponents()>4)){
            throw new CodingException("Invalid number of components.");
        }
        // This is the position of the next unread component. For example, with a BMPString, a
        // SEQUENCE and a SEQUENCE, the user id takes index 0. The secret check at index 1 finds no
        // OCTET STRING and leaves i at 1, so the algorithm is read from index 1 and the files from
        // index 2.
        int i=0;
        //component 1
        ASN1Object currentComponent=seq.getComponentAt(i);
        if(currentComponent.getAsnType()==ASN.BMPString){
            this.userId=(BMPString)currentComponent;
            i++;
        }
        //component 2
        currentComponent=seq.getComponentAt(i);
        if(currentComponent.getAsnType()==ASN.OCTET_STRING){
            this.sharedSecret=(OCTET_STRING)currentComponent;
            i++;
        }
        //component 3
        currentComponent=seq.getComponentAt(i);
        if(currentComponent.getAsnType()==ASN.SEQUENCE){
            // The algorithm is built from the SEQUENCE component, and then i moves forward so the
            // file set is read from the next position.
            this.fileEncKeyType=new AlgorithmID(currentComponent);
            i++;
        }else{
            throw new CodingException("Invalid component. AlgorithmIdentifier is expected");
        }
        //component 4
        currentComponent=seq.getComponentAt(i);
        if(currentComponent.getAsnType()==ASN.SEQUENCE){
            // A new EntrustFiles is created here because its decode adds entries after any it
            // already holds.
            this.files=new EntrustFiles();
            this.files.decode((SEQUENCE)currentComponent);
        }else{
            throw new CodingException("Invalid component. AlgorithmIdentifier is expected");
        }
    }

    public ASN1Object toASN1Object(){
        // Components are added in the same order decode reads them, and absent optional members
        // are skipped.
        SEQUENCE seq=new SEQUENCE();
        if(this.userId!=null){
            seq.addComponent(this.userId);
        }
        if(this.sharedSecret!=null){
            seq.addComponent(this.sharedSecret);
        }
        if(this.fileEncKeyType!=null){
            seq.addComponent(this.fileEncKeyType.toASN1Object());
        }
        if(this.files!=null){
            seq.addComponent(this.files.toASN1Object());
        }
        seq.setIndefiniteLength(true);
        return seq;
    }

    public void setUserId(BMPString id){
        this.userId=id;
    }

    public void setSharedSecret(OCTET_STRING sharedSecret){
        this.sharedSecret=sharedSecret;
    }

    public void setFileEncKeyType(AlgorithmID fileEncKeyType){
        this.fileEncKeyType=fileEncKeyType;
    }

    public void setFiles(EntrustFiles files){
        this.files=files;
    }


    public BMPString getUserId(){
        return this.userId;
    }

   public OCTET_STRING getSharedSecret(){
        return this.sharedSecret;
    }

    public AlgorithmID getFileEncKeyType(){
        return this.fileEncKeyType;
    }

    public EntrustFiles getFiles(){
        return this.files;
    }
}
