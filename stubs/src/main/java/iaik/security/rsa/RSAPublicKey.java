// Stand-in for the third-party library's RSA public key: the members the code calls, encoded by the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger modulus;
    private final BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    /** Decodes an X.509 SubjectPublicKeyInfo, or a bare PKCS#1 RSAPublicKey structure. */
    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        java.security.interfaces.RSAPublicKey key;
        try {
            key = (java.security.interfaces.RSAPublicKey) jdkFactory().generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | RuntimeException e) {
            try {
                org.bouncycastle.asn1.pkcs.RSAPublicKey pkcs1 = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(encoded);
                this.modulus = pkcs1.getModulus();
                this.publicExponent = pkcs1.getPublicExponent();
                return;
            } catch (RuntimeException e2) {
                throw new InvalidKeyException("Invalid RSA public key encoding", e);
            }
        }
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
    }

    static KeyFactory jdkFactory() throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA", "SunRsaSign");
    }

    public BigInteger getModulus() { return modulus; }

    public BigInteger getPublicExponent() { return publicExponent; }

    public String getAlgorithm() { return "RSA"; }

    public String getFormat() { return "X.509"; }

    public byte[] getEncoded() {
        try {
            return jdkFactory().generatePublic(new RSAPublicKeySpec(modulus, publicExponent)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encode the RSA public key", e);
        }
    }

    /** The key as its SubjectPublicKeyInfo SEQUENCE. */
    public iaik.asn1.ASN1Object toASN1Object() {
        try {
            return iaik.asn1.DerCoder.decode(getEncoded());
        } catch (iaik.asn1.CodingException e) {
            throw new IllegalStateException("Cannot encode the RSA public key", e);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof java.security.interfaces.RSAPublicKey)) return false;
        java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) o;
        return modulus.equals(k.getModulus()) && publicExponent.equals(k.getPublicExponent());
    }

    public int hashCode() { return modulus.hashCode() ^ publicExponent.hashCode(); }

    public String toString() {
        return "RSA public key (" + modulus.bitLength() + " bits):\nmodulus: " + modulus.toString(16)
            + "\npublic exponent: " + publicExponent.toString(16);
    }
}
