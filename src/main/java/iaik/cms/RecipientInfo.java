package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This is the base class for RecipientInfos.
 *
 *  <pre>
 *  RecipientInfo ::= CHOICE {
 *    ktri KeyTransRecipientInfo,
 *    kari [1] KeyAgreeRecipientInfo,
 *    kekri [2] KEKRecipientInfo,
 *    pwri [3] PasswordRecipientinfo,
 *    ori [4] OtherRecipientInfo }
 *  </pre>
 *
 */
public abstract class RecipientInfo implements ASN1Type {

  /**
   * Identifies a KeyTransRecipientInfo.
   */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /**
   * Identifies a KeyAgreeRecipientInfo.
   */
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /**
   * Identifies a KEKRecipientInfo.
   */
  public static final int KEK_RECIPIENT_INFO = 2;

  /**
   * Identifies a OtherRecipientInfo.
   */
  public static final int OTHER_RECIPIENT_INFO = 3;


  /** The version number. */
  protected int version_;

  /** The key encryption algorithm. */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /** The security provider. */
  protected SecurityProvider securityProvider_ = SecurityProvider.getSecurityProvider();

  /**
   * This class is a base class of RecipientInfos. We should not create this class
   * itself.
   */
  protected RecipientInfo() {
  }

  /**
   * Get the version number of this RecipientInfo.
   *
   * @return the version number.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Encrypts the symmetric key.
   * The encrypted key will be stored in this RecipientInfo.
   *
   * @param  key          the Key to encrypt.
   * @exception CMSException    if any error occurs during encryption.
   */
  public abstract void encryptKey(SecretKey key) throws CMSException;

  /**
   * Decrypts the symmetric key with the given key and key identifier.
   *
   * @param  privateKey   a Key to decrypt the Key.
   * @param  keyIdentifier    the KeyIdentifier that identifies the private key.
   * @return the decrypted key.
   * @exception CMSException    if any problem occurs during decryption.
   * @exception InvalidKeyException   if the key is invalid.
   */
  public abstract SecretKey decryptKey(Key privateKey, KeyIdentifier keyIdentifier)
      throws CMSException, InvalidKeyException;

  /**
   * Decrypts encrypted key with the given key.
   *
   * @param  privateKey   a Key to decrypt the Key.
   * @return the decrypted key.
   * @exception CMSException    if any problem occurs during decryption.
   * @exception InvalidKeyException   if the key is invalid.
   */
  public abstract SecretKey decryptKey(Key privateKey) throws CMSException, InvalidKeyException;

  /**
   * Get the (encrypted) key from this recipient info.
   *
   * @return the encrypted Key.
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException;

  /**
   * Get the RecipientIdentifiers of this RecipientInfo.
   *
   * @return a KeyIdentifier[] representing the RecipientIdentifiers of this RecipientInfo.
   */

  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Check whether this RecipientInfo matches the given KeyIdentifier.
   *
   * @return true, if this RecipientInfo matches the given KeyIdentifier.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier key);

  /**
   * Check whether this RecipientInfo matches the given X509Certificate.
   *
   * @return X509CertificateIdentifier that identifies the X509Certificate, if
   *         the certificate is used by this RecipientInfo. Otherwise null.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate cert);

  /**
   * Returns the recipient info type of this RecipientInfo.
   *
   * @return one of KEY_TRANSPORT_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO, KEK_RECIPIENT_INFO or
   *         OTHER_RECIPIENT_INFO
   */
  public int getRecipientInfoType() {
    // Any subclass that is none of OtherRecipientInfo, KEKRecipientInfo and KeyAgreeRecipientInfo
    // is reported as key transport, and encodeSequence writes such entries untagged.
    if (this instanceof OtherRecipientInfo) {
      return OTHER_RECIPIENT_INFO;
    } else if (this instanceof KEKRecipientInfo) {
      return KEK_RECIPIENT_INFO;
    } else if (this instanceof KeyAgreeRecipientInfo) {
      return KEY_AGREE_RECIPIENT_INFO;
    }
    return KEY_TRANSPORT_RECIPIENT_INFO;
  }

  /**
    * Get the algorithm identifier for the key encryption.
    *
    * @return The algorithm identifier.
    */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  /**
   * Parses a SET of RecipientInfos from the given InputStream. The InputStream
   * may only represent the RecipientInfos.
   *
   * @param  in       the InputStream containing the RecipientInfos.
   * @return the parsed RecipientInfoses from the given InputStream.
   * @exception    IOException if reading from the InputStream failed.
   * @exception    CMSParsingException if the given bits are not a valid DER encoding of RecipientInfos.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream in) throws IOException, CMSParsingException {
    DerInputStream derIn = null;
    if (in instanceof DerInputStream) {
      derIn = (DerInputStream) in;
    } else {
      derIn = new DerInputStream(in);
    }

    // The stream must start with a SET. Elements are parsed until it is exhausted, so an empty SET
    // gives a zero-length array.
    DerInputStream recipientInfosStream = derIn.readSet();
    Vector recipientInfos = new Vector();
    while ((recipientInfosStream.nextTag()) > -1) {
      recipientInfos.addElement(parseRecipientInfo(recipientInfosStream));
    }
    RecipientInfo[] results = new RecipientInfo[recipientInfos.size()];
    recipientInfos.copyInto(results);
    return results;
  }

  /**
   * Parses a RecipientInfo from the given InputStream. The InputStream
   * may only represent the RecipientInfo.
   *
   * @param  in       the InputStream containing the RecipientInfo.
   * @return the parsed RecipientInfo from the given InputStream.
   * @exception    IOException if reading from the InputStream failed.
   * @exception    CMSParsingException if the given bits are not a valid DER encoding of RecipientInfo.
   */
  public static RecipientInfo parseRecipientInfo(InputStream in) throws IOException, CMSParsingException {
    try {
      DerInputStream derIn = null;
      if (in instanceof DerInputStream) {
        derIn = (DerInputStream) in;
      } else {
        derIn = new DerInputStream(in);
      }
      // One complete element is decoded from the stream and then dispatched by its tag.
      return parseRecipientInfo(DerCoder.decode(derIn));
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing recipient infos: " + ex.getMessage());
    }
  }

  /**
   * Parses a RecipientInfo from the given ASN Object.
   *
   * @param  object the ASN object containing the encoded RecipientInfo.
   * @return the parsed RecipientInfo from the object.
   * @exception    CMSParsingException if the given object is not a valid RecipientInfo.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object object) throws CMSParsingException {
    RecipientInfo recipientInfo = null;

    try {
      // Only the tag number is checked. [1] to [4] select the CHOICE alternatives, and everything
      // else falls to default, including the untagged SEQUENCE of KeyTransRecipientInfo.
      switch (object.getAsnType().getTag()) {
      case 1:
        // kari [1] KeyAgreeRecipientInfo,
        ((CON_SPEC) object).forceImplicitlyTagged(ASN.SEQUENCE);
        recipientInfo = new KeyAgreeRecipientInfo((ASN1Object) ((CON_SPEC) object).getValue());
        break;
      case 2:
        // kekri [2] KEKRecipientInfo,
        CON_SPEC conObject = (CON_SPEC) object;
        // The implicit [2] tag took the place of the SEQUENCE tag, so the content is re-read as a
        // SEQUENCE before KEKRecipientInfo parses it.
        conObject.forceImplicitlyTagged(ASN.SEQUENCE);
        recipientInfo = new KEKRecipientInfo((ASN1Object) conObject.getValue());
        break;
      case 3:
        // pwri [3] PasswordRecipientinfo
        throw new CMSParsingException("Password is not supported in this version of the toolkit!");
      case 4:
        // ori [4] OtherRecipientInfo,
        conObject = (CON_SPEC) object;
        conObject.forceImplicitlyTagged(ASN.SEQUENCE);
        // Parsing is done by the static factory; a null result means no factory is set.
        recipientInfo = OtherRecipientInfo.parseOtherRecipientInfo((ASN1Object) conObject.getValue());
        if (recipientInfo == null) {
          throw new CMSParsingException("Did not understand the given type of OtherRecipientInfo");
        }
        break;
      default:
        // ktri KeyTransRecipientInfo,
        recipientInfo = new KeyTransRecipientInfo(object);
      }
    } catch (Exception ex) {
      // Every failure is wrapped here, including the unsupported-alternative exceptions above and
      // a ClassCastException when a tagged element is not a CON_SPEC.
      throw new CMSParsingException("Error parsing recipient info: " + ex.getMessage());
    }
    return recipientInfo;
  }

  /**
   * Encodes a list of RecipientInfos to a ASN1Object.
   *
   * @param  recipientInfos  the list of RecipientInfos.
   * @return the SET object.
   * @exception CodingException  thrown, when encoding of a RecipientInfo has failed.
   */
  public static ASN1Object encodeSequence(List recipientInfos) throws CodingException {
    SET set = new SET(false);
    Iterator it = recipientInfos.iterator();
    while (it.hasNext()) {
      RecipientInfo recipientInfo = (RecipientInfo) it.next();
      switch (recipientInfo.getRecipientInfoType()) {
      case KEY_TRANSPORT_RECIPIENT_INFO:
        // Key transport is the untagged CHOICE alternative.
        set.addComponent(recipientInfo.toASN1Object());
        break;
      case KEK_RECIPIENT_INFO:
        // [2]
        set.addComponent(new CON_SPEC(2, recipientInfo.toASN1Object(), true));
        break;
      case OTHER_RECIPIENT_INFO:
        // [4]
        set.addComponent(new CON_SPEC(4, recipientInfo.toASN1Object(), true));
        break;
      // Key agreement entries are not written to the set.
      case KEY_AGREE_RECIPIENT_INFO:
        set.addComponent(new CON_SPEC(1, recipientInfo.toASN1Object(), true));
        break;
      }
    }
    // An empty list yields an empty SET.
    return set;
  }

  /**
   * Clone this RecipientInfo. As we do not know the specific type of this RecipienInfo
   * the user has to typecast this Object.
   *
   * @return a clone of this RecipientInfo.
   */
  public abstract RecipientInfo makeClone();

}
