// Stand-in for the third-party crypto library: Rijndael with 256-bit blocks (ECB or CBC, PKCS#5
// padding or none) on BouncyCastle's Rijndael engine.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class Rijndael256 extends CipherSpi {

  private static final int BLOCK = 32;

  private boolean cbc;

  private boolean padded = true;

  private byte[] iv;

  private BufferedBlockCipher cipher;

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if ("CBC".equalsIgnoreCase(mode)) {
      cbc = true;
    } else if ("ECB".equalsIgnoreCase(mode)) {
      cbc = false;
    } else {
      throw new NoSuchAlgorithmException("Supported modes: ECB, CBC");
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if ("NoPadding".equalsIgnoreCase(padding)) {
      padded = false;
    } else if ("PKCS5Padding".equalsIgnoreCase(padding)) {
      padded = true;
    } else {
      throw new NoSuchPaddingException("Supported paddings: NoPadding, PKCS5Padding");
    }
  }

  protected int engineGetBlockSize() {
    return BLOCK;
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher == null ? inputLen + BLOCK : cipher.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return iv == null ? null : iv.clone();
  }

  protected AlgorithmParameters engineGetParameters() {
    // Gives null in every mode, even after engineInit drew a random CBC IV, so the IV can be read
    // only through engineGetIV; under the JCA contract a cipher that uses an IV returns it here as
    // parameters.
    return null;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] k = key.getEncoded();
    if (k == null || (k.length != 16 && k.length != 24 && k.length != 32)) {
      throw new InvalidKeyException("Rijndael keys are 16, 24 or 32 bytes");
    }
    boolean encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
    BlockCipher engine = new RijndaelEngine(256);
    org.bouncycastle.crypto.CipherParameters cp = new KeyParameter(k);
    if (cbc) {
      if (params instanceof IvParameterSpec) {
        iv = ((IvParameterSpec) params).getIV();
      } else if (encrypt) {
        iv = new byte[BLOCK];
        (random == null ? new SecureRandom() : random).nextBytes(iv);
      } else {
        throw new InvalidAlgorithmParameterException("An IV is needed to decrypt in CBC mode");
      }
      if (iv.length != BLOCK) {
        throw new InvalidAlgorithmParameterException("The IV must be 32 bytes");
      }
      engine = CBCBlockCipher.newInstance(engine);
      cp = new ParametersWithIV(cp, iv);
    }
    cipher = padded ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding()) : new DefaultBufferedBlockCipher(engine);
    cipher.init(encrypt, cp);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
    } catch (java.security.spec.InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e);
    }
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] out = new byte[cipher.getUpdateOutputSize(inputLen)];
    int n = cipher.processBytes(input, inputOffset, inputLen, out, 0);
    return n == out.length ? out : java.util.Arrays.copyOf(out, n);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    // There is no room check before BouncyCastle's processBytes, so a short output array gives
    // BouncyCastle's runtime OutputLengthException, not the ShortBufferException the JCA contract
    // declares.
    return cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    byte[] out = new byte[cipher.getOutputSize(inputLen)];
    int n = cipher.processBytes(input, inputOffset, inputLen, out, 0);
    try {
      n += cipher.doFinal(out, n);
    } catch (InvalidCipherTextException e) {
      throw new BadPaddingException(e.getMessage());
    } catch (org.bouncycastle.crypto.DataLengthException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    }
    return n == out.length ? out : java.util.Arrays.copyOf(out, n);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] out = engineDoFinal(input, inputOffset, inputLen);
    if (output.length - outputOffset < out.length) {
      throw new ShortBufferException("Output buffer too short");
    }
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }
}
