package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The Capability extension as defined in the Entrust CMPv1 protocol. 
 *
 * <p><b>ASN1 Definition:</b>
 * <pre>
 *  entrustCapabilities                   OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 16}
 *  
 *   EntrustCapabilitiesSyntax            ::= SEQUENCE { 
 *            EntrustProofOfRaFlag        ::= BOOLEAN OPTIONAL}
 * </pre>
 * Note: if the flag is not provided in the extension it defaults to false.
 */
public class EntrustCapabilities 
{
  /** The OID of the extension. */
  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.16", "entrustCapabilities,");
  
  
  /**
   * Tri-state field. Null means the BOOLEAN is absent and is encoded as an empty SEQUENCE. This
   * differs from an explicit FALSE, which is encoded.
   */
  private Boolean entrustProofOfRAFlag;

  
 
  /**
   * Constructor.
   *
   * @param proofOfRA the flag indicating whether to enforce proof-of-RA
   */
  public EntrustCapabilities(Boolean proofOfRA) 
  {   
     this.entrustProofOfRAFlag = proofOfRA;
  }  
  
  /**
   * Constructor.
   *
   * @param obj the ASN1Object to decode
   * @exception CodingException thrown if there is a decoding error
   */
  public EntrustCapabilities(ASN1Object obj) throws CodingException 
  {
    decode(obj);
  }
 
 
  /**
   * Returns the value of the 'Proof of RA' flag.
   *
   * @return The boolean or null if not set
   */
  public Boolean getEntrustProofOfRAFlag() 
  {
    return this.entrustProofOfRAFlag;
  }

  
  /**
   * Returns whether or not the 'Proof of RA' feature is supported.
   * When the flag is present it denotes whether the feature is supported, returns
   * false if absent.
   *
   * @return true if supported, false otherwise
   */
  public boolean isEntrustProofOfRASupported() 
  {  
    if (this.entrustProofOfRAFlag == null) 
    {//according to spec if flag absent it defaults to false
      return false;
    }
    return ((Boolean)this.entrustProofOfRAFlag).booleanValue();
  }
  
  
    
  /**
   * Decodes the object.
   *
   * @param obj the object to be decoded
   * @exception CodingException thrown if there is a decoding error
   */
  public void decode(ASN1Object obj) throws CodingException 
  {
    if (obj == null) 
    {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    try 
    {
      SEQUENCE seq = null;
      try 
      {
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) 
      {
        throw new CodingException("EntrustCapabilitiesSyntax must be a SEQUENCE");
      }
      // Reset only after the type check, so an empty SEQUENCE decodes to the absent state instead
      // of keeping an earlier value.
      this.entrustProofOfRAFlag = null;
      int count = seq.countComponents();
      // An empty SEQUENCE is valid. isEntrustProofOfRASupported then reports false.
      if (count == 0)
      {// flag is implicitly false
         return;
      }
      int offset = 0;
      try 
      {
        BOOLEAN b = (BOOLEAN)seq.getComponentAt(offset++);
        this.entrustProofOfRAFlag = (Boolean)b.getValue();
      } 
      catch (Exception e) 
      {
        throw new CodingException("'entrustProofOfRAFlag' must be an BOOLEAN");
      }
    } 
    catch (Exception e) 
    {
      // Catches every exception, including the CodingExceptions thrown above, so all messages
      // carry this prefix. A null obj is rejected before the try, so its IllegalArgumentException
      // is not wrapped.
      throw new CodingException("EntrustCapabilitiesSyntax decode error - " + e.getMessage());
    }
  }
   
   /**
    * Returns an ASN1Object which holds the data for this object.
    *
    * @return An ASN1Object ready for DER-encoding
    */
   public ASN1Object toASN1Object() 
   {
     SEQUENCE seq = new SEQUENCE();
     // A null flag gives an empty SEQUENCE, which decodes back to null, so the absent state
     // survives a round trip.
     if (this.entrustProofOfRAFlag != null) 
     {
       seq.addComponent(new BOOLEAN(this.entrustProofOfRAFlag.booleanValue()));
     }
     return seq;
   }

   /**
    * Creates a legible textual representation of this object.
    *
    * @return the textual representation
    */
   public String toString() 
   {
     return ASN1.print(this.toASN1Object());
   }

}
