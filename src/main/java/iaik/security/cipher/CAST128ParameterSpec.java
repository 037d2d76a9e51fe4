package iaik.security.cipher;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class holds the CAST-128 cipher parameter spec (optional iv, key length).
 */
public class CAST128ParameterSpec implements AlgorithmParameterSpec, ASN1Type
{

  /** iv octetstring */ 
  private byte[] iv;

  /** key length */ 
  private int keyLength;

  /** 
   * Contructor for a CAST-128 parameters of length 128 bits (default). 
   */
  public CAST128ParameterSpec()
  {
    setKeyLength(128);
  }

  /** 
   * Constructor for CAST-128 parameters of the specified length.
   *
   * @param keyLength the length   in bits
   */
  public CAST128ParameterSpec(int keyLength)
  {
    setKeyLength(keyLength);
  }

  /** 
   * Constructor for CAST-128 parameters of the specified length
   * and the specified iv.
   *
   * @param keyLength the length in bits
   * @param iv the iv to use
   */
  public CAST128ParameterSpec(int keyLength, byte[] iv)
  {
    // Sets the iv first, so an array shorter than offset + 8 fails before the key length is
    // stored. A null iv means no iv.
    setIV(iv, 0);
    setKeyLength(keyLength);
  }

  /** 
   * Constructor for CAST-128 parameters of the specified length
   * and the array containing the iv.
   *
   * @param keyLength the length in bits
   * @param iv the array containing the iv
   * @param offset the offset in the array where the iv starts
   */
  public CAST128ParameterSpec(int keyLength, byte[] iv, int offset)
  {
    setIV(iv, offset);
    setKeyLength(keyLength);
  }

  /** 
   * Constructor.
   *
   * @param asn the ASN.1 object representing this parameter spec
   * @exception CodingException on error
   */
  public CAST128ParameterSpec(ASN1Object asn) throws CodingException
  {
    decode(asn);
  }

  /** Returns the iv. 
   * @return the iv */
  public byte[] getIV()
  {
    // With no iv, a fresh 8-byte zero array is returned. toASN1Object still leaves the iv out.
    if (iv == null) {
      return new byte[8];
    }
    return iv.clone();
  }

  /** Returns the key length. 
   * @return the key length */
  public int getKeyLength()
  {
    return keyLength;
  }

  /** Sets the iv. 
   * @param iv the iv to use
   * @param offset the offset in the array where the iv starts */
  public void setIV(byte[] iv, int offset)
  {
    if (iv == null) {
      this.iv = null;
    } else {
      // A fresh 8-byte buffer is filled on each call. Exactly 8 bytes are copied
      // and any further bytes are ignored. An array shorter than offset + 8 makes System.arraycopy
      // throw IndexOutOfBoundsException.
      byte[] newIV = new byte[8];
      System.arraycopy(iv, offset, newIV, 0, 8);
      this.iv = newIV;
    }
  }

  /** Sets the key length. 
   * @param keyLength the key length */
  public void setKeyLength(int keyLength)
  {
    this.keyLength = keyLength;
  }

  private static final OCTET_STRING zeroIV = new OCTET_STRING(new byte[8]);

  /** Sets the parameter from the given ASN1 object.
   * @param asn the object to decode.
   * @exception CodingException on error
   */
  public void decode(ASN1Object asn) throws CodingException
  {
    if (asn == null) 
      {
	throw new IllegalArgumentException("'obj' cannot be null");
      }
    // Cleared first so that a one-component SEQUENCE leaves no iv behind from earlier state.
    iv = null;
    try {
      SEQUENCE seq = null;
      try {
	seq = (SEQUENCE)asn;
      } catch (Exception ex) {
	throw new CodingException("must be a SEQUENCE");
      }
      final int n = seq.countComponents();
      if (n < 1) {
	throw new CodingException("not enough components");
      }
      if (n > 2) {
	throw new CodingException("too many components");
      }
      int i = 0;
      // With two components the iv comes first and the key length second. With one component it is
      // the key length alone.
      if (n == 2) {
	try {
	  iv = (byte [])((OCTET_STRING)seq.getComponentAt(i++)).getValue();
	} catch (Exception ex) {
	  throw new CodingException("'iv' must be an OCTET_STRING");
	}
      }
      try {
	keyLength = ((BigInteger)((INTEGER)seq.getComponentAt(i)).getValue()).intValue();
      } catch (Exception ex) {
	throw new CodingException("'keyLength' must be an INTEGER");
      }
    } catch (Exception ex) {
      // Every failure, including the CodingExceptions above, is rethrown with this prefix, for
      // example "CAST128Parameter decode error - must be a SEQUENCE".
      throw new CodingException("CAST128Parameter decode error - "+ex.getMessage());
    }
  }

  /** Returns a ASN1 object of this class.
   *  @return the ASN.1 object
   */
  public ASN1Object toASN1Object()
  {
    SEQUENCE seq = new SEQUENCE();
    // The iv is left out when unset, which matches decode accepting one or two components.
    if (iv != null) {
      seq.addComponent(new OCTET_STRING(iv));
    }
    seq.addComponent(new INTEGER(keyLength));
    return seq;
  }

  /** Returns a string representation
   * @return a string representation
   */
  public String toString()
  {
    return ASN1.print(toASN1Object());
  }

}
