package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;

/**
 * BlockMechanism is a supporting class for the internal implementation of the
 * block mode ciphers. It does the actual mode slicing and dicing.
 */
public abstract class BlockMechanism {

  /**
   * The owning cipher, set once at construction.
   */
  AbstractModeCipher cipher;

  BlockMechanism(AbstractModeCipher cipher) {
    this.cipher = cipher;
  }

  /**
   * Do we support stateful encryption?
   * @return boolean
   */
  abstract boolean isStateful();

  /**
   * Initialize the mode specific parameters and IV's based on the arguments you
   * are provided with.
   *
   * @param paramSpec an AlgorithmParameterSpec instance setup with the
   * proper parameters
   * @param encrypting boolean representing whether we're an encrypting or
   * decrypting cipher.
   *
   * @return void
   */
  abstract void initParams(AlgorithmParameterSpec paramSpec, boolean encrypting) throws InvalidAlgorithmParameterException;

  /**
   * Do we require block aligned data updates?
   *
   * @return boolean
   */
  boolean isBlockAligned() {
    // By default updates must be block aligned; mechanisms that take arbitrary lengths override
    // this.
    return needsPadding();
  }

  /**
   * Does the mode need whole blocks (padding) for its final block? Modes that handle a partial
   * final block override this or requiresPadding.
   */
  boolean needsPadding() {
    return requiresPadding();
  }

  boolean requiresPadding() {
    return true;
  }

  /**
   * Is this a feedback mode (the cipher is only ever run forward)?
   */
  boolean isFeedback() {
    return false;
  }

  /**
   * Does decryption run the block cipher in its encrypt direction (CFB, OFB, GCM)?
   */
  boolean usesEncryptForDecrypt() {
    return isFeedback();
  }

  /**
   * Encrypt and change appropriate state blocks.
   *
   * @param input byte[] array to process
   * @param inputOffset the offset to start at in the input array
   * @param output byte[] to put the output in
   * @param outputOffset offset in the output array to put data
   *
   * @return void
   */
  abstract void encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

  /**
   * Decrypt and make the appropriate state changes
   *
   * @param input byte[] array to process
   * @param inputOffset the offset to start at in the input array
   * @param output byte[] to put the output in
   * @param outputOffset offset in the output array to put data
   *
   * @return void
   */
  
  abstract void decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

  /**
   * Simple method which will get back the current IV that we're
   * working with
   */
  abstract byte[] getIv();

  /**
   * Allows us to get back the parameterspec that we've built so it can
   * be returned for initialization purposes etc.
   *
   */
  abstract AlgorithmParameterSpec getParameterSpec();

  /**
   * return a string indicating a mode name
   *
   * @return java.lang.String
   */
  final String getMechanismName() {
    return getModeName();
  }

  abstract String getModeName();

  /**
   * Finalizes the given input; returns 0 by default.
   * @param input byte[] the input
   * @param inputOffset int the offset in the input array
   * @param inputLength int the number of bytes
   * @return int
   */
  int finalizeLength(byte[] input, int inputOffset, int inputLength) {
    // By default no extra bytes are produced at finalization.
    return 0;
  }

  /**
   * Do we need to pad this stream?
   *
   */
  boolean isPadded() {
    // The key is set up in the encrypt direction for modes that decrypt with the forward cipher.
    return usesEncryptForDecrypt();
  }

  /**
   * Allows us to perform normal encryption if we need to use multiple
   * stages etc.
   *
   * @param input byte[] the input
   * @param inputOffset int the offset in the input array
   * @param output byte[] the output byte array
   * @param outputOffset int the offset in the output array
   * @param lengthOfData int representing the number of bytes to process
   *
   */
  void encrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int lengthOfData) {
    // The default ignores lengthOfData and processes exactly one block at inputOffset.
    encryptBlock(input, inputOffset, output, outputOffset);
  }

  /**
   * Allows us to perform normal decryption if we need to use multiple
   * stages etc.
   *
   * @param input byte[] the input
   * @param inputOffset int the offset in the input array
   * @param output byte[] the output byte array
   * @param outputOffset int the offset in the output array
   * @param lengthOfData int representing the number of bytes to process
   *
   */
  void decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int lengthOfData)
      throws BadPaddingException
  {
    // Same as encrypt: one block, with lengthOfData ignored.
    decryptBlock(input, inputOffset, output, outputOffset);
  }

  /**
   * Processes the final (possibly partial) block when encrypting.
   */
  void encryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int lengthOfData) {
    encrypt(input, inputOffset, output, outputOffset, lengthOfData);
  }

  /**
   * Processes the final (possibly partial) block when decrypting.
   */
  void decryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int lengthOfData)
      throws BadPaddingException
  {
    decrypt(input, inputOffset, output, outputOffset, lengthOfData);
  }

  /**
   * Allows us to retrieve our block offset length for padding etc
   *
   */
  int getBlockOffset() {
    // The default is 0; only mechanisms that track a position within a block override it.
    return 0;
  }

  /**
   * Allows us to retrieve our feedback size
   *
   */
  int getFeedbackSize() {
    // The default is 0, meaning no feedback size applies.
    return 0;
  }

  /**
   * Allows us to determine whether we support a simple update call that
   * is different from doFinal and allows resumable updates.
   *
   */
  boolean supportsUpdate() {
    // By default, update calls are allowed between init and doFinal.
    return true;
  }

  /**
   * reset our internal state
   *
   */
  void reset() {
  }

  /**
   * is our pseudo-prng ready to be called for keys?
   *
   */
  boolean isKeyStreamReady() {
    // The default is always ready; mechanisms that generate a key stream can override this.
    return true;
  }

  /**
   * Update the counter internally if we are dealing with a CTR cipher
   *
   */

  void setCounter(byte[] pIv, int pOffset) {
  }
}
