// Stand-in for the third-party crypto library: PBKDF2 (PKCS#5 v2, HMAC-SHA1) as a key generator
// initialized with the password, salt, iteration count and key length (PBEKeyAndParameterSpec).
package iaik.pkcs.pkcs5;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import iaik.security.spec.PBEKeyAndParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class PBKDF2WithParameter extends KeyGeneratorSpi {

  private PBEKeyAndParameterSpec spec;

  protected void engineInit(SecureRandom random) {
    throw new UnsupportedOperationException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    throw new UnsupportedOperationException("PBKDF2 needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec) || ((PBEKeyAndParameterSpec) params).getDerivedKeyLength() < 1) {
      throw new InvalidAlgorithmParameterException("PBEKeyAndParameterSpec with a derived key length required");
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("Not initialized");
    }
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
    gen.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
    return new SecretKeySpec(((KeyParameter) gen.generateDerivedMacParameters(spec.getDerivedKeyLength() * 8)).getKey(), "PBKDF2");
  }
}
