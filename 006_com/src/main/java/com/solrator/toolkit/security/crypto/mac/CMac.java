package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The "Entrust" CMac MAC implementation for symmetric block ciphers with a
 * block size of 8 or 16 bytes. The underlying cipher is used in CBC mode
 * without padding and an all-zero IV.
 * <P>
 * Two subkeys are derived from the encryption of an all-zero block. The last
 * block of the message is XORed with the first subkey if it is complete, or
 * padded with 0x80 and zero bytes and XORed with the second subkey otherwise,
 * before it is encrypted. The MAC is the leftmost bytes of the last cipher
 * block; its length can be set through a MacParameterSpec.
 * <P>
 * engineDoFinal() resets the instance to the state directly after
 * initialization.
 * <P>
 * 
 * @see com.solrator.toolkit.security.spec.MacParameterSpec
 */
public abstract class CMac extends MacSpi
{
   /**
    * Only the first blockSize bytes are used, through IvParameterSpec(zeroIv, 0, blockSize).
    */
   private final static byte[] zeroIv =
   { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

   private final static byte[] zeroBlock16 =
   { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

   private final static byte[] zeroBlock8 =
   { 0, 0, 0, 0, 0, 0, 0, 0 };

   /**
    * Rb constants for 128-bit and 64-bit blocks, XORed into the last byte when doubling shifts out
    * a set top bit.
    */
   private final static byte rbFor128BitBlock = (byte) 0x87;

   private final static byte rbFor64BitBlock = (byte) 0x1b;

   private Cipher cipher;

   private int processedLength;

   private int blockSize;

   private int macLength;

   private Key key;

   private byte[] subkey1;

   private byte[] subkey2;

   private AlgorithmParameterSpec initialParams;

   private byte finalBlockFlag = (byte) 0x00;

   private byte[] buffer;

   /**
    * Number of valid bytes in buffer, 0..blockSize. A full buffer is held back as the possible
    * last block.
    */
   private int bufferedLength;

   /**
    * Constructs the Mac instance to obtain an underlying Cipher through the
    * "<CODE><I>specificCipher</I>/CBC/NoPadding</CODE>" transformation.
    * Cipher implementations are requested from Entrust (first), then IAIK, and
    * finally from any installed provider.
    * <P>
    * 
    * @param cipherSuiteName
    *           the name of the underlying cipher
    *           <CODE><I>specificCipher</I></CODE>
    * @exception NoSuchPaddingException
    *               if the <CODE>NoPadding</CODE> padding is not available
    * @exception NoSuchAlgorithmException
    *               if the <CODE><I>specificCipher</I>/CBC/NoPadding</CODE>
    *               transformation is not available
    * @see com.solrator.toolkit.security.provider.Entrust
    */
   protected CMac( String cipherSuiteName) throws NoSuchAlgorithmException, NoSuchPaddingException
   {
      super();
      // Padding is done by this class, so the cipher must not pad.
      String cryptoService = cipherSuiteName + "/CBC/NoPadding";
      try
      { // Entrust IMPL
         cipher = Cipher.getInstance(cryptoService, "Entrust");
      } catch (GeneralSecurityException e)
      {
         try
         { // IAIK IMPL
            cipher = Cipher.getInstance(cryptoService, "IAIK");
         } catch (GeneralSecurityException e2)
         { // any provider
            cipher = Cipher.getInstance(cryptoService);
         }
      }
      // The MAC defaults to one full cipher block.
      buffer = new byte[blockSize = cipher.getBlockSize()];
      macLength = blockSize;
   }

   protected final int engineGetMacLength()
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      return macLength;
   }

   /**
    * Initializes the Mac with the given Key and algorithm parameters, deriving
    * the two CMac subkeys from the encryption of an all-zero block.
    * <P>
    * 
    * @param key
    *           the symmetric key used to authenticate the message
    * @param params
    *           null, or a MacParameterSpec giving the MAC length in bits
    * @throws IllegalArgumentException
    *            if the key is null or the cipher block size is neither 8 nor
    *            16 bytes
    * @throws InvalidKeyException
    *            if the underlying cipher rejects the key
    * @throws InvalidAlgorithmParameterException
    *            if the parameters are not a MacParameterSpec or give an
    *            invalid MAC length
    */
   protected final void engineInit( Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      if (key == null)
      {
         throw new IllegalArgumentException("'key' cannot be null");
      }

      // The block size is checked here rather than in the constructor, so construction succeeds
      // for any block cipher.
      if (blockSize != 16 && blockSize != 8)
      {
         throw new IllegalArgumentException("BlockSize must be either 8 or 16 bytes");
      }

      processedLength = 0;
      bufferedLength = 0;
      this.key = key;

      byte[] revisedSubkey1 = null;
      byte rbValue = rbFor128BitBlock;
      try
      {
         if (blockSize == 16)
         {
            // CBC with a zero IV over one zero block yields the encryption of the zero block, the
            // value from which both subkeys are derived.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroBlock16));
            revisedSubkey1 = cipher.doFinal(zeroBlock16);
         } else
         {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroBlock8));
            revisedSubkey1 = cipher.doFinal(zeroBlock8);
            rbValue = rbFor64BitBlock;
         }
      } catch (BadPaddingException bpe)
      {
         throw new RuntimeException("Logic Error: padding error can only occur on decryption, MACing must only used encryption");
      } catch (IllegalBlockSizeException ibse)
      {
         throw new RuntimeException("Logic Error: internal padding routine must ensure a proper block size");
      }

      subkey1 = doubleBlock(revisedSubkey1, rbValue);
      // subkey2 is subkey1 doubled once more; the order matters.
      subkey2 = doubleBlock(subkey1, rbValue);
      initialParams = new IvParameterSpec(zeroIv, 0, blockSize);

      // Re-initialized because subkey derivation used the cipher; this gives a fresh zero-IV chain
      // for the message.
      cipher.init(Cipher.ENCRYPT_MODE, key, initialParams);

      // process algorithm parameters
      if (params == null)
      {
         // A null spec restores the full-block MAC length, overriding any earlier setting.
         macLength = blockSize;
      } else
      {
         setParameterSpec(params);
      }
   }

   // shifts the block left by one bit, XORing in rb if the top bit was set
   private byte[] doubleBlock( byte[] block, byte rb)
   {
      byte[] result = new byte[blockSize];

      // Top bit of the whole block; it decides whether rb is XORed in after the shift.
      int in1stByte = block[0] & 0x80;

      for (int i = 0; i < blockSize - 1; i++)
      {
         // Each byte takes its own bits shifted left plus the top bit of the next byte. For
         // example, 0x01 0x80 becomes 0x03 0x00.
         result[i] = (byte) (block[i] << 1 | ((block[i + 1] & 0xff) >>> 7));
      }
      result[blockSize - 1] = (byte) ((block[blockSize - 1] << 1) ^ (in1stByte != 0 ? rb : 0));

      return result;
   }

   private byte[] xorBlocks( byte[] block1, byte[] block2)
   {
      byte[] result = new byte[blockSize];

      for (int i = 0; i < blockSize; i++)
      {
         result[i] = (byte) (block1[i] ^ block2[i]);
      }

      return result;
   }

   protected final void engineUpdate( byte input)
   {
      engineUpdate(new byte[]
      { input }, 0, 1);
   }

   protected final void engineUpdate( byte input[], int offset, int len)
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      if (bufferedLength != 0)
      {
         int goodLen = blockSize - bufferedLength;
         // Input that exactly fills the buffer is also kept unencrypted, since it may be the last
         // block.
         if (goodLen >= len)
         {
            CryptoUtils.arraycopy(input, offset, buffer, bufferedLength, len);
            bufferedLength += len;
            return;
         }
         CryptoUtils.arraycopy(input, offset, buffer, bufferedLength, goodLen);
         cipher.update(buffer, 0, blockSize);

         offset += goodLen;
         len -= goodLen;
         processedLength += blockSize;
         bufferedLength = 0;
      }

      // Always keep the last block buffered so engineDoFinal can process it
      int block_count = len / blockSize;
      finalBlockFlag = (byte) 0x00;
      int bufferedNumBytes = len % blockSize;

      if (block_count > 0)
      {
         if (bufferedNumBytes > 0)
         {
            finalBlockFlag = (byte) 0x80;
         } else
         { // no left-over bytes, keep the last complete block as the "final"
            // block
            block_count--;
            // For whole-block input the last block is held back. For example, 32 bytes with
            // 16-byte blocks encrypts one block and buffers one.
            bufferedNumBytes = blockSize;
         }
      }

      // For example, 20 bytes with 16-byte blocks encrypts one block and buffers 4 bytes.
      while (--block_count >= 0)
      {
         cipher.update(input, offset, blockSize);
         offset += blockSize;
         processedLength += blockSize;
      }

      CryptoUtils.arraycopy(input, offset, buffer, 0, bufferedNumBytes);
      bufferedLength = bufferedNumBytes;
   }

   protected final byte[] engineDoFinal()
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      byte[] hashcode;
      try
      {
         // Zero means the buffered block is complete, which selects subkey1. For example, 16
         // processed and 4 buffered gives 4, which selects padding and subkey2.
         int remainder = (processedLength + bufferedLength) % blockSize;
         // An empty message takes the padding path, so its last block is 0x80 followed by zeros.
         if (processedLength == 0 && remainder == 0 && bufferedLength == 0)
         { // plaintext was zero-length
            if (blockSize == 16)
            {
               buffer = zeroBlock16.clone();
            } else
            {
               buffer = zeroBlock8.clone();
            }
            remainder = buffer.length;
         }

         if (remainder == 0)
         { // complete blocks
            buffer = xorBlocks(buffer, subkey1);
            hashcode = cipher.doFinal(buffer);
         } else
         { // incomplete blocks
            // Example with 4 bytes buffered in a 16-byte block: byte 4 becomes 0x80 and bytes
            // 5..15 become zero.
            buffer[bufferedLength] = (byte) 0x80;
            for (int i = bufferedLength + 1; i < buffer.length; i++)
            {
               buffer[i] = 0;
            }
            buffer = xorBlocks(buffer, subkey2);
            hashcode = cipher.doFinal(buffer);
         }
      } catch (IllegalBlockSizeException ibse)
      {
         // not possible since already checked blockSize
         throw new RuntimeException("Logic Error: internal padding routine must ensure a proper block size");
      } catch (BadPaddingException bpe)
      {
         // not possible since already checked cipher mode
         throw new RuntimeException("Logic Error: padding error can only occur on decryption, MACing must only used encryption");
      }

      int hashcodeLength = hashcode.length;
      if (hashcodeLength == 0)
      { // the cipher returned no output; use the buffer instead
         hashcode = buffer;
         hashcodeLength = hashcode.length;
      }

      // Reset both the Mac algorithm instance and the underlying Cipher to
      // the state directly after initialization.
      engineReset();

      // With a 16-byte hashcode, the offset is 0, so the leftmost macLength bytes of the last
      // cipher block are kept.
      if (hashcodeLength == macLength)
         return hashcode;
      byte[] truncatedHash = new byte[macLength];
      System.arraycopy(hashcode, hashcodeLength - blockSize, truncatedHash, 0, macLength);
      return truncatedHash;
   }

   protected final void engineReset()
   {
      SecurityEngine.assertCryptoOperationsAllowed();

      processedLength = 0;
      bufferedLength = 0;
      // Clears whatever array buffer currently refers to, which after engineDoFinal is the XORed
      // last block.
      for (int i = 0; i < buffer.length; i++)
      {
         buffer[i] = 0;
      }

      try
      {
         // Restores the zero IV so the next message starts a new CBC chain.
         cipher.init(Cipher.ENCRYPT_MODE, key, initialParams);
      } catch (InvalidKeyException ike)
      {
         // not possible since already checked key when init was first called
         throw new RuntimeException("Logic Error: key should have already been checked for validity in a previous initialize operation");
      } catch (InvalidAlgorithmParameterException iape)
      {
         // not possible since already checked iv when init was first called
         throw new RuntimeException("Logic Error: algorithm parameters should have already been checked for validity in a previous initialize operation");

      }
   }

   void setParameterSpec( AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException
   {
      try
      {
         setMacLength(((MacParameterSpec) parameterSpec).getLength());
      } catch (ClassCastException cce)
      {
         throw new InvalidAlgorithmParameterException("Only MacParameterSpec is supported");
      }
   }

   final void setMacLength( int macLen) throws InvalidAlgorithmParameterException
   {
      // Checked in bits before converting to bytes. For example, 64 becomes 8 bytes, 12 is
      // rejected, 8 bits (1 byte) is below the minimum, and 256 exceeds a 16-byte block.
      if (macLen % 8 != 0) throw new InvalidAlgorithmParameterException("MAC length must be a mutlitple of 8 bits (byte oriented)");
      macLen >>= 3; // bits -> bytes
      if (macLen < 2) throw new InvalidAlgorithmParameterException("MAC length must be at least 16 bits");
      if (macLen > blockSize) throw new InvalidAlgorithmParameterException(
            "MAC length cannot be larger than the underlying Symmetric Cipher block size, " + (blockSize << 3) + " bits");
      macLength = macLen;
   }

}
