// Stand-in for the third-party library's DSA key pair generator: the JDK generates, its DSA keys carry the result.
package iaik.security.dsa;

import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;

public final class DSAKeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator generator;

    public DSAKeyPairGenerator() {
        try {
            // Generation needs the JDK's SUN provider, and without it the constructor throws
            // IllegalStateException, unlike the library, which generates DSA keys itself.
            generator = KeyPairGenerator.getInstance("DSA", "SUN");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No DSA key pair generator in the JDK", e);
        }
        generator.initialize(2048);
    }

    public void initialize(int keysize, SecureRandom random) {
        generator.initialize(keysize, random == null ? new SecureRandom() : random);
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        random = random == null ? new SecureRandom() : random;
        if (params instanceof DSAGenParameterSpec) {
            // The JDK generator takes domain parameters only: generate them first.
            try {
                AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
                paramGen.init(params, random);
                params = paramGen.generateParameters().getParameterSpec(DSAParameterSpec.class);
            } catch (GeneralSecurityException e) {
                throw new InvalidAlgorithmParameterException("Cannot generate the DSA domain parameters", e);
            }
        }
        generator.initialize(params, random);
    }

    public KeyPair generateKeyPair() {
        KeyPair pair = generator.generateKeyPair();
        java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey) pair.getPublic();
        java.security.interfaces.DSAPrivateKey priv = (java.security.interfaces.DSAPrivateKey) pair.getPrivate();
        return new KeyPair(new DSAPublicKey(pub.getY(), pub.getParams()), new DSAPrivateKey(priv.getX(), priv.getParams()));
    }
}
