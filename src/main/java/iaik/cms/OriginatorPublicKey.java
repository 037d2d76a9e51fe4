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

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class represents a originatorPublicKey:
 *
 * <pre>
 *    OriginatorPublicKey ::= SEQUENCE {
 *       AlgorithmID,
 *       PublicKey BIT STRING
 * }
 * </pre>
 *
 */
public class OriginatorPublicKey implements KeyIdentifier {
  /** The key itself. */
  PublicKey publicKey;

  /**
   * Default constructor.
   */
  public OriginatorPublicKey() {
  }

  /**
   * Constructor.
   *
   * @param  publicKey    the public key to encode in this OriginatorPublicKey.
   */
  public OriginatorPublicKey(PublicKey publicKey) {
    // Rejecting null here lets the other methods dereference the key; the default constructor
    // leaves it null until decode runs.
    if (publicKey == null) {
      throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
    }
    this.publicKey = publicKey;
  }

  /**
   * Constructor.
   *
   * @param  in           the DER-encoded ASN.1 value.
   * @exception CodingException
   */
  public OriginatorPublicKey(ASN1Object in) throws CodingException {
    decode(in);
  }

  /**
   * Get the public key.
   *
   * @return the public key.
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * Decode the given ASN.1 value.
   *
   * @param  in           the ASN.1 object to decode.
   * @exception CodingException
   */
  public void decode(ASN1Object in) throws CodingException {
    AlgorithmID alg = null;
    try {
      // The whole SEQUENCE is re-encoded and handed over as an X.509 SubjectPublicKeyInfo, whose
      // layout it matches.
      X509EncodedKeySpec x509spec = new X509EncodedKeySpec(DerCoder.encode(in));
      alg = new AlgorithmID(in.getComponentAt(0));
      // The key factory is chosen by the first component's algorithm. alg is already set when this
      // call can throw NoSuchAlgorithmException, so the message below can name it.
      KeyFactory kf = SecurityProvider.getSecurityProvider().getKeyFactory(alg);
      publicKey = kf.generatePublic(x509spec);
    } catch (NoSuchAlgorithmException ex) {
      throw new CodingException("No KeyFactory for " + alg.getAlgorithm().getName());
    } catch (InvalidKeySpecException ex) {
      throw new CodingException("Invalid key encoding: " + ex.getMessage());
    }
  }

  /**
   * Encode this OriginatorPublicKey.
   *
   * @return an ASN1Object containing this OriginatorPublicKey.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // ESDH keys are not taken from getEncoded; their BIT STRING holds the DER encoding of the
    // INTEGER Y.
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      // ESDH keys are encoded by hand: algorithm id plus the public value Y as BIT STRING
      SEQUENCE out = new SEQUENCE();
      // A clone is encoded so the shared AlgorithmID.esdh constant is not handed out.
      out.addComponent( ((AlgorithmID) AlgorithmID.esdh.clone()).toASN1Object(false));
      ASN1 encodedY = new ASN1(new iaik.asn1.INTEGER( ((ESDHPublicKey) publicKey).getY()));

      out.addComponent(new BIT_STRING(encodedY.toByteArray()));
      return out;
    } else {
      // Other keys reuse their provider encoding, parsed back into an ASN.1 tree.
      return DerCoder.decode(publicKey.getEncoded());
    }
  }

  /**
   * Compare this OriginatorPublicKey for equality with the given object.
   *
   * @param  obj  the object to compare with.
   * @return true if the OriginatorPublicKeyies are equal, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (! (obj instanceof OriginatorPublicKey)) {
      return false;
    }
    OriginatorPublicKey other = (OriginatorPublicKey) obj;
    // Keys are equal when their encoded bytes match; equality is not based on the wrapper object.
    return CryptoUtils.equalsBlock(publicKey.getEncoded(), other.getPublicKey().getEncoded());
  }

  /**
   * Get a hash code value of this object.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
      // ESDH keys hash on Y alone, other keys on their encoded bytes.
      if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
          return ( (DHPublicKey) publicKey).getY().hashCode();
      } else {
          return Util.calculateHashCode(publicKey.getEncoded());
      }
  }

  /**
   * Get the KeyIdentifierType for this identifier.
   *
   * @return the KeyIdentifierType
   */
  public int getKeyIdType() {
    return 4;
  }

  /**
   * Get the name of this identifier.
   *
   * @return the name.
   */
  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }

    public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(publicKey.getAlgorithm() + "key:\n");
    sb.append(publicKey);
    return sb.toString();
  }

}
