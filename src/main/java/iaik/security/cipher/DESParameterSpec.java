package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is used to specify the parameters needed to compute 
 * the Data Encryption Standard (DES) algorithms.
 * <p>
 * This class provides constructors to supply an initialization
 * vector. It does not check the attributes of the vector, either
 * for specific fields or parity.
 * <p>
 * This class also allows the use of non-standard S-boxes and non-standard P-boxes.
 */
public class DESParameterSpec implements AlgorithmParameterSpec
{

  private byte[] iv;
  private byte[] sBoxes;
  private byte[] pBox;

  /** Creates parameter using a new IV. 
   * 
   * @param sBoxes the S-boxes to use
   * @param pBox the P-box to use
   * @param iv the iv to use
   */
  public DESParameterSpec(byte[] sBoxes, byte[] pBox, byte[] iv)
  {
    // The S-boxes and P-box are kept by reference, and their getters return the same arrays.
    // Changes made by the caller are therefore seen here.
    this.sBoxes = sBoxes;
    this.pBox = pBox;
    // The iv is copied, so later changes to the caller's array have no effect. Exactly 8 bytes are
    // taken, and a null or short array throws.
    this.iv = new byte[8];
    System.arraycopy(iv, 0, this.iv, 0, 8);
  }

  /** Creates parameter using a new IV. 
   * 
   * @param sBoxes the S-boxes to use
   * @param pBox the P-box to use
   * @param iv the array that contains the iv at the specified offset.
   * @param offset the starting offset in the array.
   */
  public DESParameterSpec(byte[] sBoxes, byte[] pBox, byte[] iv, int offset)
  {
    this.sBoxes = sBoxes;
    this.pBox = pBox;
    this.iv = new byte[8];
    System.arraycopy(iv, offset, this.iv, 0, 8);
  }

  /** Returns a new array containing the IV bytes. 
   * 
   * @return a new array containing the IV bytes
   */
  public byte[] getIV()
  {
    if (iv == null) {
      return null;
    }
    return iv.clone();
  }

  /** Returns the S-boxes. 
   * 
   * @return the S-boxes
   */
  public byte[] getSBoxes()
  {
    return sBoxes;
  }

  /** Returns the P-box. 
   * 
   * @return the P-box
   */
  public byte[] getPBox()
  {
    return pBox;
  }

}
