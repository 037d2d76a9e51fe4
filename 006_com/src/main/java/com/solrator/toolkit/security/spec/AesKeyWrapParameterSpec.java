package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.util.SecureUtils;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A specification parameters for AES Key Wrap Algorithm
 *
 * The default initial value for the AES KeyWrap algorithm is
 * "A6A6A6A6A6A6A6A6".
 * 
 * The IV must be 64 bits in size.
 */
public class AesKeyWrapParameterSpec implements AlgorithmParameterSpec
{

    /**
     * The initial value
     */

    private byte[] initialValue;                   


    /**
     * Constructs a default AES Key Wrap parameter spec object with the default 
     * initial value (0xA6A6A6A6A6A6A6A6)
     * 
     */

    public AesKeyWrapParameterSpec()
    {
        
        // The default IV is eight bytes of 0xA6.
        initialValue=new byte[] { (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
                                  (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
                                  (byte) 0xA6, (byte) 0xA6 } ;

    }


    /**
     * Constructs a specification with the specified initial value.
     *
     * @param iv - The initial value.The initial value array must be 
     *             8 bytes long
                 
     */
    public AesKeyWrapParameterSpec(byte[] iv) 
    {

        // Goes through the setter so the 8-byte length check and the copy both apply.
        setInitialValue(iv);

    }


    /**
     * Constructs a specification with the specified initial value.
     *
     * @param iv     - The initial value.
     * @param offset - The offset in iv where the initial value starts
     * @param len    - The number of bytes of initial value.

     */
    public AesKeyWrapParameterSpec(byte[] iv, int offset, int len)
    {

        setInitialValue(iv, offset, len);

    }
  

    /**
     * Returns initial value.
     *
     * @return the initial value.
     */
    public byte[] getInitialValue() 
    {

        // Returns a copy, so callers cannot change the stored IV.
        return ((byte[]) initialValue.clone());

    }


    /**
     * Sets the initial value.
     *
     * @param iv - The initial value to set.
     */
    public void setInitialValue (byte[] iv)
    {

        if (iv == null)
        {
            throw new IllegalArgumentException("initial value cannot be null");
        }
        // Only exactly 8 bytes are accepted; a 16-byte array, for example, is rejected.
        if (iv.length != 8)
        {
            throw new IllegalArgumentException("initial value must be 64 bits " +
                                               "in length");
        }

        // The previous IV is wiped before it is replaced. It is null only during construction.
        if (initialValue!= null)
        {             
            SecureUtils.wipe(initialValue );    
        }
     
        // Stored as a copy, so later changes to the caller's array have no effect here.
        initialValue = ((byte[]) iv .clone());

    }


    /**
     * Sets the initial value.
     *
     * @param iv - The initial value to set.
     * @param offset - The offset in iv where the initial value starts
     * @param len - The number of bytes of initial value.
     */
    public void setInitialValue(byte[] iv, int offset, int len) 
    {

        if (iv == null)
        {
            throw new IllegalArgumentException("initial value cannot be null");
        }
        // Only len is checked. If offset + 8 runs past the end of iv, System.arraycopy throws.
        if (len != 8)
        {
            throw new IllegalArgumentException("initial value must be 64 bits " +
                                               "in length");
        }

        if (initialValue!= null)
        {             
            SecureUtils.wipe(initialValue );    
        }
     
        initialValue = new byte[len];
        System.arraycopy(iv, offset, initialValue, 0, len);

    }

}
