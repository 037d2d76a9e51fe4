// Stand-in for the third-party crypto library: base of its ciphers that the BouncyCastle provider
// runs (the transformation is built from the algorithm, mode and padding set on this object).
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class JceCipher extends CipherSpi {

  static final Provider BC = new BouncyCastleProvider();

  private final String algorithm;

  private String mode;

  private String padding;

  private Cipher cipher;

  /**
   * @param algorithm the BouncyCastle algorithm name
   * @param mode the default mode, or null for a cipher without modes
   * @param padding the default padding, or null
   */
  protected JceCipher(String algorithm, String mode, String padding) {
    this.algorithm = algorithm;
    this.mode = mode;
    this.padding = padding;
  }

  private Cipher cipher() {
    if (cipher == null) {
      String t = mode == null ? algorithm : algorithm + "/" + mode + "/" + (padding == null ? "NoPadding" : padding);
      try {
        // Every operation runs in a BouncyCastle cipher, so the IV, the AlgorithmParameters and
        // the exceptions are BouncyCastle's. The library itself ships its own cipher
        // implementations.
        cipher = Cipher.getInstance(t, BC);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Unsupported transformation " + t, e);
      }
    }
    return cipher;
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (this.mode == null) {
      throw new NoSuchAlgorithmException("No mode can be set for " + algorithm);
    }
    this.mode = mode;
    this.cipher = null;
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (this.mode == null && !"NoPadding".equalsIgnoreCase(padding)) {
      throw new NoSuchPaddingException("No padding can be set for " + algorithm);
    }
    this.padding = padding;
    this.cipher = null;
  }

  protected int engineGetBlockSize() {
    return cipher().getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher().getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher().getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher().getParameters();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    cipher().init(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher().init(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher().init(opmode, key, params, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher().update(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    return cipher().update(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    // Cipher.doFinal() with no input hands on a null array, which the wrapped cipher refuses.
    return input == null ? cipher().doFinal() : cipher().doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return input == null ? cipher().doFinal(output, outputOffset)
        : cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    return cipher().wrap(key);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher().unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
