// Stand-in for the third-party library's PKCS#8 PrivateKeyInfo: the base of private key classes
// that encode themselves, with the members the code calls.
package iaik.pkcs.pkcs8;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL }. A subclass supplies the
 * contents of privateKey through {@link #encode()} and reads them in {@link #decode(byte[])}.
 */
public abstract class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmID private_key_algorithm;
    protected ASN1 private_key_info;

    protected PrivateKeyInfo() {
    }

    protected PrivateKeyInfo(ASN1Object obj) throws InvalidKeyException {
        decode(obj);
    }

    protected PrivateKeyInfo(byte[] encoded) throws InvalidKeyException {
        this(decodeDer(encoded));
    }

    protected PrivateKeyInfo(java.io.InputStream in) throws java.io.IOException, InvalidKeyException {
        try {
            decode(DerCoder.decode(in));
        } catch (CodingException e) {
            throw new InvalidKeyException("Invalid encoding: " + e.getMessage(), e);
        }
    }

    private static ASN1Object decodeDer(byte[] encoded) throws InvalidKeyException {
        try {
            return DerCoder.decode(encoded);
        } catch (CodingException e) {
            throw new InvalidKeyException("Invalid encoding: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes a PrivateKeyInfo structure and hands the private key octets to the subclass.
     */
    public void decode(ASN1Object obj) throws InvalidKeyException {
        try {
            private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
            byte[] key = (byte[]) obj.getComponentAt(2).getValue();
            private_key_info = new ASN1(obj);
            decode(key);
        } catch (CodingException | RuntimeException e) {
            throw new InvalidKeyException("Invalid PrivateKeyInfo: " + e.getMessage(), e);
        }
    }

    protected abstract void decode(byte[] privateKey) throws InvalidKeyException;

    protected abstract byte[] encode();

    /**
     * Builds the PrivateKeyInfo from the algorithm and the subclass's key octets.
     */
    public void createPrivateKeyInfo() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(0));
        seq.addComponent(private_key_algorithm.toASN1Object());
        seq.addComponent(new OCTET_STRING(encode()));
        try {
            private_key_info = new ASN1(seq);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encode the PrivateKeyInfo", e);
        }
    }

    public AlgorithmID getAlgorithmID() {
        return private_key_algorithm;
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        return private_key_info.toByteArray();
    }

    public ASN1Object toASN1Object() {
        return private_key_info.toASN1Object();
    }

    /**
     * Decodes a PKCS#8 encoded private key with the key factory of its algorithm.
     */
    public static PrivateKey getPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            AlgorithmID algorithm = new AlgorithmID(DerCoder.decode(encoded).getComponentAt(1));
            return KeyFactory.getInstance(algorithm.getAlgorithm().getID()).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (CodingException | GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("Cannot decode the private key: " + e.getMessage(), e);
        }
    }

    public static PrivateKey getPrivateKey(ASN1Object obj) throws InvalidKeyException {
        return getPrivateKey(DerCoder.encode(obj));
    }

    public boolean equals(Object other) {
        return other instanceof java.security.Key
            && java.util.Arrays.equals(getEncoded(), ((java.security.Key) other).getEncoded());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(getEncoded());
    }
}
