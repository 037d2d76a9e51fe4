// Stand-in for the third-party library's DSA private key: the members the code calls, encoded by the JDK.
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

public class DSAPrivateKey implements java.security.interfaces.DSAPrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger x;
    private final DSAParams params;

    public DSAPrivateKey(BigInteger x, DSAParams params) {
        this.x = x;
        this.params = params;
    }

    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) {
        this(x, new DSAParameterSpec(p, q, g));
    }

    /** Decodes a PKCS#8 PrivateKeyInfo. */
    public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
        // Decoding needs the SUN provider; if it is missing, the NoSuchProviderException becomes
        // InvalidKeyException, unlike the library, which parses PKCS#8 itself.
        try {
            java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey)
                DSAPublicKey.jdkFactory().generatePrivate(new PKCS8EncodedKeySpec(encoded));
            x = k.getX();
            params = k.getParams();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("Invalid DSA private key encoding", e);
        }
        if (params == null) {
            throw new InvalidKeyException("DSA domain parameters are missing");
        }
    }

    public BigInteger getX() { return x; }

    public DSAParams getParams() { return params; }

    public String getAlgorithm() { return "DSA"; }

    public String getFormat() { return "PKCS#8"; }

    public byte[] getEncoded() {
        try {
            return DSAPublicKey.jdkFactory().generatePrivate(
                new DSAPrivateKeySpec(x, params.getP(), params.getQ(), params.getG())).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encode the DSA private key", e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof java.security.interfaces.DSAPrivateKey && x.equals(((java.security.interfaces.DSAPrivateKey) o).getX());
    }

    public int hashCode() { return x.hashCode(); }
}
