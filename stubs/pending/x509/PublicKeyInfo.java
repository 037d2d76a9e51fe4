// Stand-in for the third-party library's SubjectPublicKeyInfo: the base of public key classes that
// encode themselves, with the members the code calls.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }.
 * A subclass supplies the key bits through {@link #encode()} and reads them in
 * {@link #decode(byte[])}.
 */
public abstract class PublicKeyInfo implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmID public_key_algorithm;
    protected ASN1Object public_key_info;

    protected PublicKeyInfo() {
    }

    protected PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
        decode(obj);
    }

    protected PublicKeyInfo(byte[] encoded) throws InvalidKeyException {
        this(decodeDer(encoded));
    }

    protected PublicKeyInfo(java.io.InputStream in) throws java.io.IOException, InvalidKeyException {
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
     * Decodes a SubjectPublicKeyInfo structure and hands the key bits to the subclass.
     */
    public void decode(ASN1Object obj) throws InvalidKeyException {
        try {
            public_key_algorithm = new AlgorithmID(obj.getComponentAt(0));
            byte[] key = (byte[]) obj.getComponentAt(1).getValue();
            public_key_info = obj;
            decode(key);
        } catch (CodingException | RuntimeException e) {
            throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage(), e);
        }
    }

    protected abstract void decode(byte[] publicKey) throws InvalidKeyException;

    protected abstract byte[] encode();

    /**
     * Builds the SubjectPublicKeyInfo from the algorithm and the subclass's key bits.
     */
    public void createPublicKeyInfo() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(public_key_algorithm.toASN1Object());
        seq.addComponent(new BIT_STRING(encode()));
        public_key_info = seq;
    }

    public AlgorithmID getAlgorithmID() {
        return public_key_algorithm;
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return DerCoder.encode(public_key_info);
    }

    public ASN1Object toASN1Object() {
        return public_key_info;
    }

    /**
     * Decodes a SubjectPublicKeyInfo with the key factory of its algorithm.
     */
    public static PublicKey getPublicKey(ASN1Object obj) throws InvalidKeyException {
        try {
            AlgorithmID algorithm = new AlgorithmID(obj.getComponentAt(0));
            return KeyFactory.getInstance(algorithm.getAlgorithm().getID()).generatePublic(new X509EncodedKeySpec(DerCoder.encode(obj)));
        } catch (CodingException | GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("Cannot decode the public key: " + e.getMessage(), e);
        }
    }

    public static PublicKey getPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            return getPublicKey(DerCoder.decode(encoded));
        } catch (CodingException e) {
            throw new InvalidKeyException("Cannot decode the public key: " + e.getMessage(), e);
        }
    }

    public boolean equals(Object other) {
        return other instanceof java.security.Key
            && java.util.Arrays.equals(getEncoded(), ((java.security.Key) other).getEncoded());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(getEncoded());
    }
}
