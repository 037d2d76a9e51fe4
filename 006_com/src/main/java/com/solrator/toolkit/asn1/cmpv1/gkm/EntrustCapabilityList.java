package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The Capability list extension as defined in the Entrust CMPv1 protocol. 
 *
 * <p><b>ASN1 Definition:</b>
 * <pre>
 * entrustCapabilityList OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 17}
 *
 *  EntrustCapabilityListSyntax ::= BIT STRING { 
 *             entrustProofOfRASupported     (0), 
 *             entrustProofOfPOPRASupported  (1)}
 *  </pre>
 *
 */
public class EntrustCapabilityList 
{
  /** The OID of the extension. */
  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.17", "entrustCapabilityList,");
  
  
  /**
   * Never null after the constructor or a successful decode. Bit 0 is entrustProofOfRASupported
   * and bit 1 is entrustProofOfPOPRASupported.
   */
  private BinaryString entrustCapabilityList;
  
 
  /**
   * Constructor.
   *
   * @param entrustCapabilityList The capabilities supported
   * @see #setEntrustCapabilityList
   */
  public EntrustCapabilityList(BinaryString entrustCapabilityList) 
  {   
     setEntrustCapabilityList(entrustCapabilityList);
  }  
  
  /**
   * Constructor.
   *
   * @param obj the ASN1Object to decode
   * @exception CodingException thrown if there is a decoding error
   */
  public EntrustCapabilityList(ASN1Object obj) throws CodingException 
  {
    decode(obj);
  }
 
 
  /**
   * Returns the capability list.
   *
   * @return The capability list bits
   */
  public BinaryString getEntrustCapabilityList() 
  {
    return entrustCapabilityList;
  }

  
  /**
   * Sets the capability list.
   *
   * @param capabilitiesList the capabilities list
   * @exception IllegalArgumentException thrown if 'capabilitiesList' is null
   */
  public void setEntrustCapabilityList(BinaryString capabilitiesList) 
  {
    // Rejected because toASN1Object and both isBitSet queries dereference the list without
    // checking.
    if (capabilitiesList == null)
    {
       throw new IllegalArgumentException("The Entrust capabilities list value is required (cannot be null)");
    }
    this.entrustCapabilityList = capabilitiesList;
  }
  
  
  /**
   * Returns whether or not the 'Proof of RA' feature is supported by the entity.
   *
   * @return true if Entrust Proof of RA is supported, false otherwise
   */
  public boolean isEntrustProofOfRASupported() 
  {
     // Bit 0 is entrustProofOfRASupported.
     return entrustCapabilityList.isBitSet(0);
  }
  
  
  /**
   * Returns whether or not the 'Proof of POP RA' feature is supported by the entity.
   *
   * @return true if Entrust Proof of POP RA is supported, false otherwise
   */
  public boolean isEntrustProofOfRASignedSupported() 
  {
     // Bit 1 is entrustProofOfPOPRASupported.
     return entrustCapabilityList.isBitSet(1);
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
      try 
      {
        // A failed cast and a BinaryString format error both surface as the same "must be a BIT
        // STRING" message.
        entrustCapabilityList = new BinaryString(((BIT_STRING)obj).getBinaryString());
      } 
      catch (Exception e) 
      {
        throw new CodingException("EntrustCapabilityListSyntax must be a BIT STRING");
      }
    } 
    catch (Exception e) 
    {
      // Adds the decode error prefix to every failure from the block above.
      throw new CodingException("EntrustCapabilityListSyntax decode error - " + e.getMessage());
    }
  }
   
   /**
    * Returns an ASN1Object which holds the data for this object.
    *
    * @return An ASN1Object ready for DER-encoding
    */
   public ASN1Object toASN1Object() 
   {
     // Encoded from the BinaryString's text form, the same form decode parses.
     return new BIT_STRING(entrustCapabilityList.toString());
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
