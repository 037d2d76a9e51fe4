package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.dh.ESDHPublicKey;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class implements the <CODE>OriginatorPublicKey</CODE> object.
 *
 */
public class OriginatorPublicKey implements KeyIdentifier {

    /**
     * The originator's public key.
     */

    PublicKey publicKey;

    /**
     * Constructor for decoding.
     */
    public OriginatorPublicKey() {
    }

    /**
     * Constructs a new OriginatorPublicKey object given just a public key.
     * @param publicKey Public key identifying the originator public key object.
     * @throws IllegalArgumentException when the public key is null
     */
    public OriginatorPublicKey(PublicKey publicKey) {
        // Only this constructor rejects null; after the no-argument constructor the key stays null
        // until decode, and every other method dereferences it.
        if (publicKey == null)
            throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
        this.publicKey = publicKey;
    }

    /**
     * Constructor. Takes the ASN.1 encoding of an OriginatorPublicKey object as the only argument.
     * @param obj The ASN.1 sequence representing the <CODE>OriginatorPublicKey</CODE>.
     */
    public OriginatorPublicKey(ASN1Object obj) throws CodingException{
        decode(obj);
    }

    /**
    * Returns the public key of this object.
     * @return PublicKey
    */
    public java.security.PublicKey getPublicKey(){
        return publicKey;
    }

    /**
    * Reads/decodes the OriginatorPublicKey.
    * @param obj The ASN.1 sequence representing the <CODE>OriginatorPublicKey</CODE>.
     * @throws CodingException if the OriginatorPublicKey object is not prperly encoded
    */
    public void decode(ASN1Object obj) throws CodingException{

        X509EncodedKeySpec keySpec;
        AlgorithmID keyAlgorithm = null;
        try {
            // The whole SEQUENCE is re-encoded and read as an X.509 SubjectPublicKeyInfo; its
            // first component is the algorithm identifier that picks the key factory.
            keySpec = new X509EncodedKeySpec(DerCoder.encode(obj));

            // get algorithm ID.
            keyAlgorithm = new AlgorithmID(obj.getComponentAt(0));
            publicKey = SecurityProvider.getSecurityProvider().getKeyFactory(keyAlgorithm).generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException ex){
            throw new CodingException("No KeyFactory for " + keyAlgorithm.getAlgorithm().getName());
        }
        catch (InvalidKeySpecException ex){
            throw new CodingException("Invalid key encoding: " + ex.getMessage());
        }
    }

    /**
     * Converts this OriginatorPublicKey object to an ASN.1 representation.
     * @return ASN1Object representing this OriginatorPublicKey object in ASN.1 format.
     * @throws CodingException if this object could not be encoded to an ASN.1 object
     */
    public ASN1Object toASN1Object() throws CodingException {
        // ESDH keys are encoded by hand: a copy of the ESDH algorithm ID, then the public value y
        // as a DER INTEGER inside a BIT STRING.
        if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            SEQUENCE obj = new SEQUENCE();
            // Cloned so the shared static algorithm ID is not changed.
            AlgorithmID alg = (AlgorithmID) AlgorithmID.esdh.clone();
            obj.addComponent(alg.toASN1Object(false));

            ASN1 asn1value = new ASN1(new INTEGER(((ESDHPublicKey) this.publicKey).getY()));
                    obj.addComponent(
                        new BIT_STRING(asn1value.toByteArray()));
            return obj;
        }

        // Any other key supplies its own X.509 encoding, which is parsed back into an ASN.1
        // structure.
        return DerCoder.decode(publicKey.getEncoded());
    }

    /**
     * Comparison of two OriginatorPublicKey objects.
     * @param obj The second object to compare with.
     * @return <code>true</code> the given object represents the same OriginatorPublicKey as this
     * one; <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        else if (!(obj instanceof OriginatorPublicKey)) return false;
        else{
            OriginatorPublicKey other = (OriginatorPublicKey) obj;
            // Keys are equal when their encodings are byte-for-byte equal; a missing key on either
            // side throws NullPointerException.
            return CryptoUtils.equalsBlock(this.publicKey.getEncoded(), other.getPublicKey().getEncoded());
        }
    }

    /**
     * Hash code for this OriginatorPublicKey object. For ESDH keys this is the hash of the public value y,
     * otherwise it is computed as hash of the encoding of the public key.
    * @return int Hash code for this object.
     */
    public int hashCode() {
        // For ESDH the hash comes from y alone; two ESDH keys with equal encodings carry the same
        // y, so this stays consistent with equals.
        if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")){
                return ((DHPublicKey) this.publicKey).getY().hashCode();
        }

        return Util.calculateHashCode(publicKey.getEncoded());
    }

    /**
    * Returns the type number of this key identifier.
     * @return int the key identifier type
    */
    public int getKeyIdType(){
        // Type 4 keeps this identifier apart from the certificate identifier types 0 and 1 used in
        // this package.
        return 4;
    }

    /**
    * Returns the name of this (key) identifier type.
     * @return String name of the key identifier type
    */
    public String getKeyIdTypeName(){
        return "OriginatorPublicKey";
    }

    /**
    * Returns a string representation of this OriginatorPublicKey.
     * @return String representation of this OriginatorPublicKey
    */
    public java.lang.String toString(){
            StringBuffer buf = new StringBuffer();
            // No space is added, so an RSA key prints as "RSAkey:".
            buf.append(this.publicKey.getAlgorithm() + "key:\n");
        buf.append(this.publicKey);
        return buf.toString();
    }

}
