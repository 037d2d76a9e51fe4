// Stand-in for the third-party library's RSA private key: the members the code calls, encoded by the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * An RSA private key given by (n, d) or by the full CRT set. The CRT getters return null for a
 * key given by (n, d) alone, so the key presents itself only as an RSAPrivateKey.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

    private static final long serialVersionUID = 1L;

    private BigInteger modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
        primeExponentQ, crtCoefficient;

    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
    }

    public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
                         BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP,
                         BigInteger primeExponentQ, BigInteger crtCoefficient) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
        this.primeExponentP = primeExponentP;
        this.primeExponentQ = primeExponentQ;
        this.crtCoefficient = crtCoefficient;
    }

    /** Decodes a PKCS#8 PrivateKeyInfo, or a bare PKCS#1 RSAPrivateKey structure. */
    public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            java.security.interfaces.RSAPrivateKey key = (java.security.interfaces.RSAPrivateKey)
                RSAPublicKey.jdkFactory().generatePrivate(new PKCS8EncodedKeySpec(encoded));
            modulus = key.getModulus();
            privateExponent = key.getPrivateExponent();
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
                publicExponent = crt.getPublicExponent();
                primeP = crt.getPrimeP();
                primeQ = crt.getPrimeQ();
                primeExponentP = crt.getPrimeExponentP();
                primeExponentQ = crt.getPrimeExponentQ();
                crtCoefficient = crt.getCrtCoefficient();
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            try {
                org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(encoded);
                modulus = k.getModulus();
                publicExponent = k.getPublicExponent();
                privateExponent = k.getPrivateExponent();
                primeP = k.getPrime1();
                primeQ = k.getPrime2();
                primeExponentP = k.getExponent1();
                primeExponentQ = k.getExponent2();
                crtCoefficient = k.getCoefficient();
            } catch (RuntimeException e2) {
                throw new InvalidKeyException("Invalid RSA private key encoding", e);
            }
        }
    }

    public BigInteger getModulus() { return modulus; }
    public BigInteger getPrivateExponent() { return privateExponent; }
    public BigInteger getPublicExponent() { return publicExponent; }
    public BigInteger getPrimeP() { return primeP; }
    public BigInteger getPrimeQ() { return primeQ; }
    public BigInteger getPrimeExponentP() { return primeExponentP; }
    public BigInteger getPrimeExponentQ() { return primeExponentQ; }
    public BigInteger getCrtCoefficient() { return crtCoefficient; }

    public String getAlgorithm() { return "RSA"; }

    public String getFormat() { return "PKCS#8"; }

    public byte[] getEncoded() {
        try {
            return RSAPublicKey.jdkFactory().generatePrivate(primeP == null
                ? new RSAPrivateKeySpec(modulus, privateExponent)
                : new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ,
                                           primeExponentP, primeExponentQ, crtCoefficient)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encode the RSA private key", e);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof java.security.interfaces.RSAPrivateKey)) return false;
        java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) o;
        return modulus.equals(k.getModulus()) && privateExponent.equals(k.getPrivateExponent());
    }

    public int hashCode() { return modulus.hashCode() ^ privateExponent.hashCode(); }

    public String toString() { return "RSA private key (" + modulus.bitLength() + " bits)"; }
}
