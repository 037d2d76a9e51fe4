package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * The Application Identifier extension as defined in the Entrust CMPv1 protocol. 
 *
 * <p><b>ASN1 Definition:</b>
 * <pre>
 * entrustApplicationIdentifier ::= SEQUENCE {
 *     applicationID         OCTET STRING,
 *     applicationName       UTF8String OPTIONAL }    
 * </pre>
 *
 */
public class EntrustApplicationIdentifier implements ASN1Type 
{
  /** The OID of the extension. */
  public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.8", "entrustApplicationIdentifier");
  
  
  /**
   * Required and never null after construction. The setter and getter store and return the array
   * reference itself.
   */
  private byte[] applicationID;
  /**
   * Null means applicationName is absent, and it is then left out of the encoding.
   */
  private String applicationName;

  
  /**
   * Constructor.
   *
   * @param applicationID The unique identifier
   * @see #setApplicationID
   */
  public EntrustApplicationIdentifier(byte[] applicationID) 
  {
    setApplicationID(applicationID);
  }

  /** 
   * Constructor.
   *
   * @param obj the ASN1Object to decode
   * @exception CodingException thrown if there is a decoding error
   */
  public EntrustApplicationIdentifier(ASN1Object obj) throws CodingException 
  {
    decode(obj);
  }
  
  
  /**
   * Returns the unique application identifier.
   *
   * @return The application identifier
   */
  public byte[] getApplicationID() 
  {
    return this.applicationID;
  }

  /**
   * Returns the name of the application.
   *
   * @return The application name or null if it is not set
   */
  public String getApplicationName() 
  {
    return this.applicationName;
  }

  /**
   * Sets the unique application identifier.
   *
   * @param applicationID The application identifier (cannot be null)
   * @exception IllegalArgumentException thrown if 'applicationID' is null
   */
  private void setApplicationID(byte[] applicationID) 
  {
    // Rejects null so that toASN1Object always has an OCTET STRING to write.
    if (applicationID == null) {
      throw new IllegalArgumentException("'applicationID' cannot be null");
    }
    this.applicationID = applicationID;
  }

  /**
   * Sets the name of the application.
   *
   * @param appName the application name
   */
  public void setApplicationName(String appName) 
  {
    this.applicationName = appName;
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
    // Cleared first so a reused instance does not keep an old name when the new encoding carries
    // only applicationID.
    applicationName = null;
    try 
    {
      SEQUENCE seq = null;
      try 
      {
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) 
      {
        throw new CodingException("must be a SEQUENCE");
      }
      // Accepts 1 or 2 components: applicationID, optionally followed by applicationName.
      int count = seq.countComponents();
      if (count < 1) 
      {
        throw new CodingException("not enough components");
      } 
      else if (count > 2) 
      {
        throw new CodingException("too many components");
      }
      int offset = 0;
      try 
      {
        OCTET_STRING ai = (OCTET_STRING)seq.getComponentAt(offset++);
        this.applicationID = (byte[])ai.getValue();
      } 
      catch (Exception e) 
      {
        throw new CodingException("'applicationID' must be an OCTET_STRING");
      }
      // Runs at most once because count is at most 2. Any second component that is not a
      // UTF8String fails.
      for (int i=offset; i<count; ++i) 
      {
        ASN1Object comp = seq.getComponentAt(i);
        try
        {
           this.applicationName = (String)(((UTF8String)comp).getValue());
        } 
        catch (Exception e) 
        {
          throw new CodingException("'applicationName' component must a UTF8String");
        }
      }
    } 
    catch (CodingException ce) 
    {
      // Every inner CodingException is re-thrown with this prefix.
      throw new CodingException("EntrustApplicationIdentifier decode error - " + ce.getMessage());
    }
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

  /**
   * Returns an ASN1Object which holds the data for this object.
   *
   * @return An ASN1Object ready for DER-encoding
   */
  public ASN1Object toASN1Object() 
  {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new OCTET_STRING(this.applicationID));
    if (this.applicationName != null) 
    {
      seq.addComponent(new UTF8String(this.applicationName));
    }
    return seq;
  }

}
