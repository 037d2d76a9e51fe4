package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Extension of JavaxIvParameterSpec class that is encoded as an
 * OCTET STRING.
 * (And allows an IV of any size).
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec
  implements AlgorithmParameterSpec, ASN1Type
{

  /**
   * Holds the real IV. The superclass only receives an empty array, and getIV is overridden to
   * read this field.
   */
  private byte[] iv;


  /**
   * Creates an IvParameterSpec with an IV of eight zero bytes.
   */
  public IvParameterSpec()
  {
    // The superclass gets an empty IV; the default value here is eight zero bytes.
    super(new byte[0]);

    this.iv = new byte[8];
  }


  /**
   * Creates a new IvParameterSpec with the bytes of iv as the IV.
   * @param iv The IV value.
   */
  public IvParameterSpec(byte[] iv)
  {
    super(new byte[0]);

    if (iv == null) throw(new IllegalArgumentException("'iv' cannot be null"));

    // An IV of any length is accepted, including zero, and is stored as a copy.
    this.iv = iv.clone();
  }

  /**
   * Creates a new IvParameterSpec with IV as the byte array with size len and
   * starting at offset off of the parameter iv.
   * @param iv The bytes of the IV value.
   * @param offset The offset of the first byte of the IV value.
   * @param len The size of the IV.
   */
  public IvParameterSpec(byte[] iv, int offset, int len)
  {
    super(new byte[0]);

    setIV(iv, offset, len);
  }


  /**
   * Construct a new INSTANCE of <code>IvParameterSpec</code> with the specified
   * <code>ASN1Object</code>.
   * <p>
   * 
   * @param  obj                                The <code>ASN1Object</code> to decode.
   * 
   * @exception  CodingException                If the <code>ASN1Object</code> does not represent
   *                                            a valid IvParameterSpec
   * 
   */

  public IvParameterSpec(ASN1Object obj)
  throws CodingException
  {
    super(new byte[0]);

    decode(obj);
  }
  

  /**
   * Returns the initial value.
   * @return  The initial value.
   */

  public byte[] getIV()
  {
    return iv.clone();
  }


  /**
   * Sets the initial value.
   * @param iv The initial value.
   * @param offset The offset in iv where the initial value starts
   * @param length The length of the initial value
   */
  public void setIV(byte[] iv, int offset, int length)
  {
    if (iv == null) throw (new IllegalArgumentException("'iv' cannot be null"));

    // There is no length check. A negative length fails on allocation, and arraycopy throws if
    // offset + length runs past iv.
    this.iv = new byte[length];

    System.arraycopy(iv, offset, this.iv, 0, length);
  }


  /**
   * Reset this object with the specified <code>ASN1Object</code>.
   * <p>
   * 
   * @param  obj                                the <code>ASN1Object</code> to decode.
   * 
   * @exception  CodingException                if the <code>ASN1Object</code> does not represent a valid
   *                                            IvParameterSpec.
   * 
   */

  public void decode(ASN1Object obj)
  throws CodingException
  {
    if (obj == null) throw(new IllegalArgumentException("'obj' cannot be null"));

    try
    {
      // The whole OCTET STRING content becomes the IV, whatever its length. Any other type becomes
      // a CodingException.
      this.iv = (byte[])(((OCTET_STRING) obj).getValue());
    }
    catch (Exception e)
    { throw(new CodingException("IVParameter decode error - must be an OCTET_STRING")); }
  }
  
  
  /**
   * Get the <code>ASN1Object</code> representation of this object.
   * <p>
   * 
   * @return  The <code>ASN1Object</code> representing this object.
   * 
   */

  public ASN1Object toASN1Object()
  {
    // Encoded as a bare OCTET STRING, not wrapped in a SEQUENCE.
    return(new OCTET_STRING(this.iv));
  }


  /**
   * Get a string representation of this object.
   * <p>
   * 
   * @return  The string representation of this object.
   */

  public String toString()
  {
    return(ASN1.print(toASN1Object()));
  }
}
