// Stand-in for the third-party crypto library: the PKCS#12 MAC key (PKCS#12 appendix B key
// derivation, ID 3) as a key generator initialized with the password, salt and iteration count
// (PBEKeyAndParameterSpec, the password as a BMPString); SHA-1 here, other digests in the subclasses.
package iaik.pkcs.pkcs12;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import iaik.security.spec.PBEKeyAndParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class MacKeyGenerator extends KeyGeneratorSpi {

  private PBEKeyAndParameterSpec spec;

  /** A new digest of the kind this generator uses. */
  Digest digest() {
    return new SHA1Digest();
  }

  protected void engineInit(SecureRandom random) {
    throw new UnsupportedOperationException("The PKCS#12 MAC key needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    throw new UnsupportedOperationException("The PKCS#12 MAC key needs a PBEKeyAndParameterSpec");
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof PBEKeyAndParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PBEKeyAndParameterSpec required");
    }
    spec = (PBEKeyAndParameterSpec) params;
  }

  protected SecretKey engineGenerateKey() {
    if (spec == null) {
      throw new IllegalStateException("Not initialized");
    }
    Digest d = digest();
    PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(d);
    gen.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
    return new SecretKeySpec(((KeyParameter) gen.generateDerivedMacParameters(d.getDigestSize() * 8)).getKey(), "HMAC");
  }
}
