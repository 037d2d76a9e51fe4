// Stand-in for the third-party library's DSA public key: the members the code calls, encoded by the JDK.
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger y;
    private final DSAParams params;

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
        this(y, new DSAParameterSpec(p, q, g));
    }

    public DSAPublicKey(BigInteger y, DSAParams params) {
        this.y = y;
        this.params = params;
    }

    /** Decodes an X.509 SubjectPublicKeyInfo. */
    public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey)
                jdkFactory().generatePublic(new X509EncodedKeySpec(encoded));
            y = k.getY();
            params = k.getParams();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("Invalid DSA public key encoding", e);
        }
    }

    static KeyFactory jdkFactory() throws GeneralSecurityException {
        // Both DSA key classes encode and decode through this factory, so without SUN, decoding
        // throws InvalidKeyException and getEncoded throws IllegalStateException, unlike the
        // library's keys, which do not need the JDK provider.
        return KeyFactory.getInstance("DSA", "SUN");
    }

    public BigInteger getY() { return y; }

    public DSAParams getParams() { return params; }

    public String getAlgorithm() { return "DSA"; }

    public String getFormat() { return "X.509"; }

    public byte[] getEncoded() {
        try {
            return jdkFactory().generatePublic(new DSAPublicKeySpec(y, params.getP(), params.getQ(), params.getG())).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encode the DSA public key", e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof java.security.interfaces.DSAPublicKey && y.equals(((java.security.interfaces.DSAPublicKey) o).getY());
    }

    public int hashCode() { return y.hashCode(); }
}
