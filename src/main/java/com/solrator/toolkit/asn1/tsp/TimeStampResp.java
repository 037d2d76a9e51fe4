package com.solrator.toolkit.asn1.tsp;

import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * Implementation of Time Stamp Response ASN.1 structure:
 *
 * TimeStampResp ::= SEQUENCE  {
 * status                  PKIStatusInfo,
 * timeStampToken          TimeStampToken     OPTIONAL  }
 *
 */
public class TimeStampResp implements ASN1Type {

private PKIStatusInfo status;
private TimeStampToken timeStampToken;
  
  /**
   * status is mandatory and must not be null; the token starts absent.
   */
  public TimeStampResp(PKIStatusInfo status)
  {
    setStatus(status);
  }
  
  public TimeStampResp(ASN1Object asn1Object) throws CodingException
  {
    decode(asn1Object);
  }
  
  public PKIStatusInfo getStatus() 
  {
    return status;
  }
  
  /**
   * @return null if this component is not present
   */
  public TimeStampToken getTimeStampToken()
  {
    return timeStampToken;
  }
  
  private void setStatus(PKIStatusInfo status) 
  {
    if (status == null) {
      throw new IllegalArgumentException("'status' cannot be null");
    }
    this.status = status;
  }
  
 //
 // Optional components
 //
  public void setTimeStampToken(TimeStampToken timeStampToken)
  {
    this.timeStampToken = timeStampToken;
  }
   
  /**
   * Decode the ASN.1 structure from the given object.
   * 
   * @param obj  The object to be decoded. This object must be decodeable
   * into a TimeStampResp. This ASN.1 type must conform to the structure of
   * the TimeStampResp, this object represents.
   * @exception IllegalArgumentException  If the given object is null.
   * @exception CodingException If the given object contains an invalid ASN.1
   * structure.
   */
  public void decode (ASN1Object obj) 
    throws CodingException
  {
    // This check sits outside the try, so a null object yields IllegalArgumentException, not
    // CodingException.
    if (obj == null) {
      throw new IllegalArgumentException("'obj' cannot be null");
    }
    // The token is cleared so a response decoded without one does not keep a token from an earlier
    // decode.
    timeStampToken = null;

    try {
      
      SEQUENCE seq;
      try {
        seq = (SEQUENCE)obj;
      } 
      catch (Exception e) {
        throw new CodingException("must be a SEQUENCE");
      }
      
      // Only status is mandatory, so the sequence holds one or two components.
      int numComponents = seq.countComponents();
      if (numComponents < 1) {
        throw new CodingException("not enough components");
      }
      else if (numComponents > 2) {
        throw new CodingException("too many components");
      }
      
      int component = 0;
    
      PKIStatusInfo status = null;
      try {
        status = new PKIStatusInfo(seq.getComponentAt(component++));
      }
      catch (Exception e) {
        throw new CodingException("'status': "+e.getMessage());
      }
      setStatus(status);

      TimeStampToken timeStampToken = null;
      if (numComponents > 1)
      {
        try {
          // Failures here, including ClassNotFoundException when the CMS class cannot be loaded,
          // become CodingException.
          timeStampToken = TimeStampToken.newInstance(seq.getComponentAt(component++));
        }
        catch (Exception e) {
          throw new CodingException("'timeStampToken: "+e.getMessage());
        }
        setTimeStampToken(timeStampToken);
      }
    }
    catch (Exception e) {
      throw new CodingException("TimeStampResp decode error - "+e.getMessage());
    }
  }
 
  public ASN1Object toASN1Object() throws CodingException 
  {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(this.status.toASN1Object());
   
    if (this.timeStampToken != null)
    {
      sequence.addComponent(this.timeStampToken.toASN1Object());
    }
    return sequence; 
  }
  
  /**
   * Returns the exception text instead of throwing when encoding fails.
   */
  public String toString() {
    try {
      return (ASN1.print(toASN1Object()));
    }
    catch (Exception e) {
      return (e.toString());
    }
  }
  
}
