/*
 * Wraps and unwraps IDEA keys by specialising KeyWrapCipher: the constructor fixes the algorithm
 * name, the number 32 and a CMS key wrap IV, and the superclass drives the wrap. Both public init
 * overloads discard the caller's parameters and fall back to the superclass's three-argument init.
 * prepareWrap supplies the key's encoded bytes to be wrapped, and finishUnWrap turns unwrapped
 * bytes back into an IDEA SecretKeySpec. Each hook first calls
 * SecurityEngine.assertCryptoOperationsAllowed.
 */
package iaik.security.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements wrapping of IDEA keys with the IDEA algorithm,
 * using the CMS key wrap IV.
 */
public class IDEAKeyWrap extends KeyWrapCipher
{

  public IDEAKeyWrap()
  {
    // A clone is passed so the superclass holds its own array and cannot alter the shared static
    // CMS_KEY_WRAP_IV.
    super(new KeyManagementInfo(), "IDEAWrapIDEA", 32,
          (byte[])CMS_KEY_WRAP_IV.clone());
  }

  public void engineInit(int opmode,
                         Key key,
                         AlgorithmParameterSpec params,
                         SecureRandom random)
    throws InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // Any caller-supplied AlgorithmParameterSpec is ignored here.
    engineInit(opmode,
               key,
               random);
  }

  public void engineInit(int opmode,
                         Key key,
                         AlgorithmParameters params,
                         SecureRandom random)
    throws InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // Any caller-supplied AlgorithmParameters are ignored, as in the spec overload above.
    engineInit(opmode,
               key,
               random);
  }

  protected void engineInit(int opmode,
                            Key key,
                            byte[] iv,
                            SecureRandom random)
    throws InvalidKeyException,
    InvalidAlgorithmParameterException
  {
    // This calls super rather than this class's spec overload, which would discard the
    // IvParameterSpec built here.
    super.engineInit(opmode,
                     key,
                     new IvParameterSpec(iv),
                     random);
  }

  protected byte[] prepareWrap(Key key)
    throws InvalidKeyException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    return key.getEncoded();
  }

  protected Key finishUnWrap(byte[] unwrappedKey,
                             String algorithm,
                             int keyType)
    throws InvalidKeyException
  {
    SecurityEngine.assertCryptoOperationsAllowed();

    // IDEA keys are 128 bits, so any unwrapped result other than exactly 16 bytes is rejected
    // before a key object is built.
    if (unwrappedKey.length != 16) {
      throw new InvalidKeyException("Invalid IDEA key; wrong length!");
    }

    return new SecretKeySpec(unwrappedKey,
                             "IDEA");
  }

}
