// Stand-in for the third-party crypto library: PBES2 (PKCS#5 v2) encryption, run by the JDK's
// PBES2 ciphers ("PBEWith<prf>And<enc>"); without a PBES2ParameterSpec, HMAC-SHA256 and AES-256
// (the PBES2Parameters defaults).
package iaik.security.cipher;

import iaik.security.spec.PBES2ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class PBES2Cipher extends CipherSpi {

  private static final String DEFAULT = "PBEWithHmacSHA256AndAES_256";

  private Cipher cipher;

  private Cipher cipher(String name) {
    try {
      cipher = Cipher.getInstance(name, "SunJCE");
      return cipher;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private Cipher cipher() {
    return cipher != null ? cipher : cipher(DEFAULT);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!"CBC".equalsIgnoreCase(mode)) {
      throw new NoSuchAlgorithmException("PBES2 uses CBC mode");
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!"PKCS5Padding".equalsIgnoreCase(padding)) {
      throw new NoSuchPaddingException("PBES2 uses PKCS5Padding");
    }
  }

  protected int engineGetBlockSize() {
    return 16;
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
    cipher(DEFAULT).init(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params instanceof PBES2ParameterSpec) {
      PBES2ParameterSpec p = (PBES2ParameterSpec) params;
      String name = "PBEWith" + PBES2.getPRFName(p.getPRF()) + "And" + PBES2.getEncName(p.getEnc());
      cipher(name).init(opmode, key, new PBEParameterSpec(p.getSalt(), p.getIterationCount(), new IvParameterSpec(p.getIV())), random);
    } else {
      cipher(DEFAULT).init(opmode, key, params, random);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      engineInit(opmode, key, params.getParameterSpec(PBEParameterSpec.class), random);
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e);
    }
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
    return cipher().doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
  }
}
