package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ConfinedKeyImpl;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;

/**
 * An in-memory container for the data associated with an Entrust private RSA key, which is subject to the Entrust
 * confined key model. The key is held in masked form and is only unmasked for the duration of an operation.
 */
public final class ConfinedRsaKey implements ConfinedKeyImpl
{
  /**
   * This key, masked; the mask value is derived from the seed ('keyData').
   */
  private byte[] maskedKey;

  /**
   * Raw data associated with the Entrust private RSA key which this container represents; this data is required
   * to unmask the masked key.
   * <p>
   * The XOR of all of its bytes carries the usage flags as follows:
   * <ol>
   * <li>bit 0 : if set, the associated key can be used for signing</li>
   * <li>bit 1 : if set, the associated key can be used for decryption</li>
   * </ol>
   */
  private byte[] keyData;

  /**
   * The key size, expressed in bytes.
   * Initialized in the constructor
   */
  private int keyLength;

  /**
   * Constructs an in-memory container for an Entrust private RSA key.
   * @param maskedKey a reference which this container will adopt; with respect to invocations of {@link #wipe},
   *      this reference will be wiped
   * @param keyData a reference which this container will adopt; with respect to invocations of {@link #wipe},
   *      this reference will be wiped
   * @exception InvalidKeyException if the unmasked key is not a properly encoded RSA private key
   */
  public ConfinedRsaKey(byte[] maskedKey, byte[] keyData) throws InvalidKeyException {
    // Both arrays are adopted by reference, not copied, so wipe() also clears the arrays the
    // caller passed in.
    this.maskedKey = maskedKey;

    this.keyData = keyData;

    // We should throw the InvalidKeyException immediately instead of running into it during
    // a cryptographic operation; check here to confirm correct structure when unmasked
    RSAPrivateKey rsaPriKey = null;

    // A null usage argument skips the sign/decrypt permission check, so any key whose unmasked
    // bytes parse as an RSA private key is accepted here whatever its usage flags. A malformed key
    // fails construction with InvalidKeyException.
    try {
      rsaPriKey = loadPrivateKey(null);

      this.keyLength = ( RsaOperations.getKeySizeBits( rsaPriKey ) + 7 ) / 8;
    }
    finally {
      rsaPriKey = null;
    }
  }
  
  /**
   * Low-level operation which sends the message content specified via the parameters '<tt>message</tt>', '<tt>offset</tt>'
   * and '<tt>length</tt>' through the RSA private-key operation; the key must be permitted for signing.
   * @param message the message content to be processed via the RSA algorithm
   * @param offset the offset within '<tt>message</tt>' of where the data to process is to be found
   * @param length the number of bytes contained with '<tt>message</tt>' to be processed after '<tt>offset</tt>'
   * @param paddingType the padding block type
   * @param oaepParam an octet string containing a label (e.g., for OAEP);
   *      <tt>null</tt> indicates an unspecified parameter
   * @param prng the pRNG which may be invoked for padding purposes
   * @return the result of processing the above message content, aligned to the key length
   * @exception BadPaddingException if the private key can not be loaded or is not permitted for signing
   */
  synchronized byte[] encryptPadded(byte[] message, int offset, int length, int paddingType,
      byte[] oaepParam, SecureRandom prng) throws BadPaddingException {
      SecurityEngine.assertCryptoOperationsAllowed();

    // Load the RSA private key
    RSAPrivateKey rsaPriKey = null;

    try {
      // FALSE requests the signing check, so a key without usage bit 0 fails here with
      // BadPaddingException before any RSA work.
      rsaPriKey = loadPrivateKey(Boolean.FALSE);
    }
    catch( InvalidKeyException ikex ) {
      throw new BadPaddingException( ikex.toString() );
    }

    // Perform the RSA private operation on the byte array
    byte[] asymmetricResult = null;

    try {
      CrtOperations crtExecutor = new CrtOperations( this );

      asymmetricResult = crtExecutor.signWithCrt( message, offset, length, paddingType, oaepParam,
          rsaPriKey, prng );
    }
    finally {
      rsaPriKey = null;
    }

    // Align the computed byte array to be the same length as the RSA modulus:
    // If the length of the result is less than the modulus size, then insert leading zeroes.
    // If the length is greater, then strip the leading byte.
    // Note that a byte array 'm' coming out of bignum.toByteArray() will normally have a leading
    // zero byte if the most significant bit of the bignum is 1; it is this value which must be stripped.
    int bigIntFill = keyLength - asymmetricResult.length;
    // Example: keyLength 256 and a 255-byte result give bigIntFill 1, so the result is copied into
    // a 256-byte array behind one zero byte.
    if ( bigIntFill > 0 ) {
        byte[] result = new byte[asymmetricResult.length+bigIntFill];
        System.arraycopy(asymmetricResult, 0, result, bigIntFill, asymmetricResult.length);
        return result;
    } else if ( bigIntFill < 0 ) {
        // Only one leading zero byte is stripped; a 257-byte result starting with 0x00 becomes 256
        // bytes. Any other over-length result is returned as it is.
        if ( asymmetricResult[0] == 0 ) {
        	byte[] result = new byte[asymmetricResult.length-1];
            System.arraycopy(asymmetricResult, 1, result, 0, asymmetricResult.length - 1);
            return result;
        }
    }
    return asymmetricResult;
  }

  /**
   * Low-level operation which sends the message content specified via the parameters '<tt>message</tt>', '<tt>offset</tt>'
   * and '<tt>length</tt>' through the RSA decryption; the key must be permitted for decryption.
   * @param message the message content to be decrypted via the RSA algorithm
   * @param offset the offset within '<tt>message</tt>' of where the data to process is to be found
   * @param length the number of bytes contained with '<tt>message</tt>' to be decrypted after '<tt>offset</tt>'
   * @param paddingType the padding block type
   * @param oaepParam an octet string containing a label (e.g., for OAEP);
   * 	  <tt>null</tt> indicates an unspecified parameter
   * @param prng the pRNG which may be invoked for padding purposes
   * @return the decrypted result of processing the above message content
   * @exception BadPaddingException if the private key can not be used or the message could not be decrypted
   */
  byte[] decrypt(byte[] message, int offset, int length, int paddingType, 
          byte[] oaepParam, SecureRandom prng) throws BadPaddingException {

  SecurityEngine.assertCryptoOperationsAllowed();

      // Load the RSA private key
      RSAPrivateKey rsaPriKey = null;

      try {
          // TRUE requests the decryption check (usage bit 1).
          rsaPriKey = loadPrivateKey(Boolean.TRUE);
      } catch (InvalidKeyException ikex) {
          throw new BadPaddingException(ikex.toString());
      }
      
      // Perform the RSA private operation on the byte array
      byte[] asymmetricResult = null;
      try {
          CrtOperations crtExecutor = new CrtOperations(this);
          asymmetricResult = crtExecutor.decryptBlinded(message, offset, length, paddingType, oaepParam,
                  rsaPriKey, prng);

      } catch (Exception ex) {
          // Every failure of the blinded decryption, not only a padding error, surfaces as
          // BadPaddingException.
          throw new BadPaddingException("Message could not be decrypted!" + ex.getMessage());
      } finally {
          rsaPriKey = null;
      }

      return asymmetricResult;
  }

  /**
   * Loads this container's Entrust private RSA key as an RSA private key, suitable for use by low-level
   * RSA signing and encryption operations.
   * @param decrypting <tt>TRUE</tt> to require that decryption is permitted, <tt>FALSE</tt> to require that
   *      signing is permitted, or <tt>null</tt> to skip the usage check
   * @return the RSA private key
   * @exception InvalidKeyException if the requested usage is not permitted with this private key; also, if
   *      the Entrust private key fails to encode a proper RSA private key
   */
  private RSAPrivateKey loadPrivateKey(Boolean decrypting) throws InvalidKeyException {

    // First UNMASK the key:
    ExtendedHasher h_eh = new ExtendedHasher();

    // A wiped container has a null maskedKey, so this throws NullPointerException after wipe().
    byte[] rsaPriKeyData = new byte[maskedKey.length];

    byte[] h = null;

    try {
      h_eh.setInput(keyData);

      // The mask is as long as the masked key and comes only from keyData, so the same keyData
      // always rebuilds the same mask, and XOR with it restores the encoded key.
      h = h_eh.getOutput(maskedKey.length, 1);

      for( int i = 0 ; i < maskedKey.length ; i++ ){
        // Example: mask byte 0x5A over masked byte 0x3C gives 0x66.
        rsaPriKeyData[i] = (byte)( (h[i]&0xFF) ^ (maskedKey[i]&0xFF) );
      }
    }
    finally{
      // Runs even if hashing throws, so the hasher state and the mask bytes are cleared on every
      // path.
      h_eh.wipe();

      h_eh = null;

      SecureUtils.wipe(h);

      h = null;
    }

    RSAPrivateKey rsaPriKey = null;

    try {
      // The usage check runs after unmasking but inside this try, so a refused usage still wipes
      // the unmasked bytes.
      if (null != decrypting) {
          if (decrypting && !isDecryptionAllowed()) {
              throw new InvalidKeyException("Decryption is not permitted with this private key");
          }
          if (!decrypting && !isSigningAllowed()) {
              throw new InvalidKeyException("Signing is not permitted with this private key");
          }
      }
      // Create a private key
      try {
        // The key must be parsed here, before the finally block wipes the buffer it is parsed
        // from.
        rsaPriKey = new RSAPrivateKey(rsaPriKeyData);
      }
      catch( InvalidKeyException ikex ) {
        throw new InvalidKeyException(
            new StringBuffer(
                "The Entrust private key does not represent a properly encoded RSA private key: ").append(
                ikex.toString() ).toString() );
      }
    }
    finally {
      // Wipes the plain encoding on every path: success, refused usage or parse failure.
      SecureUtils.wipe(rsaPriKeyData);

      rsaPriKeyData = null;
    }

    return rsaPriKey;
  }

  /**
   * Low-level operations which prepares the message content specified via the parameter '<tt>message</tt>' for low-level RSA signing.
   * @param message the message on which the digest has been calculated, and will be appropriately encoded in the result
   * @param prng the pRNG which may be invoked for padding purposes
   * @return the result of the RSA algorithm
   * @exception SignatureException if the private key can not be loaded or is not permitted for signing
   */
  byte[] sign( byte[] message, SecureRandom prng ) throws SignatureException {
    // Load the RSA private key
    RSAPrivateKey rsaPriKey = null;

    try {
      // The usage check in loadPrivateKey calls isSigningAllowed, which makes the SecurityEngine
      // assertion this method does not make itself.
      rsaPriKey = loadPrivateKey(Boolean.FALSE);

      return RsaOperations.signRaw( rsaPriKey, keyLength, message, prng );
    }
    catch( InvalidKeyException ikex ) {
      throw new SignatureException(
          new StringBuffer("Signature could not be calculated because there is a problem with the Entrust private key being used: ").append(
              ikex.toString() ).toString() );
    }
    finally {
      rsaPriKey = null;
    }
  }
  
  /**
   * Wipes the data contained within this key container; any subsequent operation on this in-memory
   * container will fail.
   */
  public void wipe() {
    // The adopted arrays are wiped in place. After this, the usage checks return false and key
    // loading fails.
    SecureUtils.wipe(maskedKey);

    maskedKey = null;

    SecureUtils.wipe(keyData);

    keyData = null;

    // getKeyLength reports 0 once the container is wiped.
    keyLength = 0;
  }

  /**
   * See if signing is allowed based on bit 0 of the XOR of all key data bytes
   * @return boolean indicating signing status
   */
  boolean isSigningAllowed() {
      
      SecurityEngine.assertCryptoOperationsAllowed();
      
      if (null==keyData) {
          return false;    // already wiped
      }
      // Flags are the XOR of every keyData byte. For example, {0x05, 0x03} gives 0x06: bit 0 is
      // clear, so signing is refused, and bit 1 is set, so decryption is allowed. An empty,
      // non-null keyData throws ArrayIndexOutOfBoundsException here. Sign extension from byte to
      // int leaves bits 0 and 1 unchanged.
      int keyFlags = keyData[0];
      for (int i=1; i<keyData.length; i++) {
          keyFlags ^= keyData[i];
      }
      if ((keyFlags&1) != 0) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * See if decryption is allowed based on bit 1 of the XOR of all key data bytes
   * @return boolean indicating status
   */
  boolean isDecryptionAllowed() {
      
      SecurityEngine.assertCryptoOperationsAllowed();
      
      if (null==keyData) {
          return false;    // already wiped
      }
      // Same XOR fold as isSigningAllowed, testing bit 1 instead of bit 0.
      int keyFlags = keyData[0];
      for (int i=1; i<keyData.length; i++) {
          keyFlags ^= keyData[i];
      }
      return (keyFlags&2) != 0;
  }
  
  /** retrieve the length of the key
   * @return int the size of the key in bytes
   */
  int getKeyLength(){
      return keyLength;
  }
}
