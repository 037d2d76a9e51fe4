package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;

/**
 * A symmetric cipher based MAC that uses the CAST128 cipher. The MAC length
 * can be set through either a MacParameterSpec or a CAST128MacParameterSpec.
 * <P>
 * 
 * @see com.solrator.toolkit.security.spec.MacParameterSpec
 * @see com.solrator.toolkit.security.spec.CAST128MacParameterSpec
 */
public class CAST128Mac extends SymmetricCipherMac
{
   /**
    * Constructs the Mac instance using the CAST128 cipher.
    */
   public CAST128Mac() throws NoSuchAlgorithmException, NoSuchPaddingException
   {
      super("CAST128");
   }

   /**
    * MacParameterSpec is tried first, then CAST128MacParameterSpec, which exposes its length
    * through getMacLength. Both go through setMacLength, so the same rule applies: a multiple of 8
    * bits, between 16 bits and the block size.
    */
   final void applyParameterSpec( AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException
   {
      try
      {
         setMacLength(((MacParameterSpec) parameterSpec).getLength());
      } catch (ClassCastException cce1)
      {
         try
         {
            setMacLength(((CAST128MacParameterSpec) parameterSpec).getMacLength());
         } catch (ClassCastException cce2)
         {
            throw new InvalidAlgorithmParameterException("Only MacParameterSpec and CAST128MacParameterSpec are supported");
         }
      }
   }

}
