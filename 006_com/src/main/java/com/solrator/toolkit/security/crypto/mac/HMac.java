package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * The "Entrust" HMac is a JCA/JCE Mac implementation of keyed-hash message
 * authentication. The HMAC algorithm is specified as<UL>
 * 
 * HMAC[k,text]=H(xor(k,opad) || H(xor(k,ipad) || text)) </UL>
 * 
 * <UL>
 * <LI>H is the underlying message digest
 * <LI>k is padded with zero bytes to the block size of H, or first hashed if
 * it is longer than the block size
 * <LI>ipad is the byte 0x36 repeated until it is of block size of H
 * <LI>opad is the byte 0x5C repeated until it is of block size of H
 * </UL>
 */
public abstract class HMac extends MacSpi
{
   private MessageDigest digest;

   private int blockSize;

   private byte[] keyPads;

   /**
    * blockSize is the digest's input block length. keyPads holds the ipad-keyed block in its first
    * half and the opad-keyed block in its second half.
    */
   HMac( AlgorithmID digestAlgID, int blockSize)
   {
      this.blockSize = blockSize; // the input block length of the message
                                  // digest
      keyPads = new byte[blockSize << 1];
      try
      {
         digest = digestAlgID.getMessageDigestInstance();
      } catch (NoSuchAlgorithmException nsae)
      {
         throw new SecurityException("This HMac algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that"
               + " supports the '" + digestAlgID + "' message digest algorithm: " + nsae.toString());
      }
   }

   protected final void engineInit( Key key, AlgorithmParameterSpec unused) throws InvalidKeyException
   {
      if (key == null) throw new InvalidKeyException("The key cannot be null");
      // Only RAW keys are accepted because getEncoded() is then used directly as the key bytes.
      if (!"RAW".equalsIgnoreCase(key.getFormat())) throw new InvalidKeyException("Only keys that exist in 'RAW' format are supported");
      byte[] rawKey = key.getEncoded();
      int keyLength = rawKey.length;
      // Keys longer than the block are hashed first. For example, a 100-byte key with a 64-byte
      // block becomes a 20-byte SHA-1 digest.
      if (keyLength > blockSize)
      {
         digest.reset();
         rawKey = digest.digest(rawKey);
         keyLength = rawKey.length;
      }

      int i = 0; // XOR the key onto the ipad and opad constants
      for (; i < keyLength; i++)
      {
         keyPads[i] = (byte) (rawKey[i] ^ 0x36);
         keyPads[i + blockSize] = (byte) (rawKey[i] ^ 0x5C);
      }
      // The key is zero-padded, so the remaining bytes are the plain pad constants.
      for (; i < blockSize; i++)
      {
         keyPads[i] = 0x36;
         keyPads[i + blockSize] = 0x5C;
      }
      digest.reset();
      // the inner pad keyPads[0..blockSize-1] always starts the inner digest
      digest.update(keyPads, 0, blockSize);
   }

   protected final byte[] engineDoFinal()
   {
      // digest() resets the digest, so the outer hash below starts empty.
      byte[] digestValue = digest.digest();
      try
      {
         digest.update(keyPads, blockSize, blockSize); // the digest was reset
                                                        // by digest(); start
                                                        // the outer digest
         return (byte[]) digest.digest(digestValue);
      } finally
      {
         SecureUtils.wipe(digestValue); // wipe the inner digest value
         digestValue = null;
         // Runs even if the outer digest throws, so the next message always starts with the inner
         // pad.
         digest.update(keyPads, 0, blockSize); // prepare for the next message
      }
   }

   protected final void engineUpdate( byte input[], int offset, int len)
   {
      digest.update(input, offset, len);
   }

   protected final void engineUpdate( byte input)
   {
      digest.update(input);
   }

   protected final void engineReset()
   {
      digest.reset();
      digest.update(keyPads, 0, blockSize);
   }

   protected final int engineGetMacLength()
   {
      // The MAC is the full outer digest; it is never truncated.
      return digest.getDigestLength();
   }

   protected void finalize()
   {
      // Runs only when the garbage collector finalizes this object; until then the keyed pads stay
      // in memory.
      SecureUtils.wipe(keyPads);
      keyPads = null;
   }
}
