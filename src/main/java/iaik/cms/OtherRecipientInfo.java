package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * This class represents the otherRecipientInfos in the EnvelopedData.
 *
 * <pre>
 *   OtherRecipientInfo ::= SEQUENCE {
 *       oriType OBJECT IDENTIFIER,
 *       oriValue ANY DEFINED BY oriType }
 * </pre>
 *
 */
public abstract class OtherRecipientInfo extends RecipientInfo {
  /** A factory to create specific types of OtherRecipientInfos. */
  private static OtherRecipientInfoFactory otherRecipientInfoFactory_ = null;

  /**
   * Creates a new OtherRecipientInfo.
   */
  public OtherRecipientInfo() {
    // Every OtherRecipientInfo subclass starts with version 4.
    version_ = 4;
  }

  /**
   * Sets the factory to use when parsing OtherRecipientInfos.
   *
   * @param otherRecipientInfoFactory the OtherRecipientInfoFactory to use.
   */
  public static void setOtherRecipientInfoFactory(OtherRecipientInfoFactory otherRecipientInfoFactory) {
    // The factory is held in one static field, so setting it changes parsing for all later
    // callers; null turns parsing off.
    OtherRecipientInfo.otherRecipientInfoFactory_ = otherRecipientInfoFactory;
  }

  /**
   * Try to parse a OtherRecipientInfo from the given ASN1Object.
   *
   * @param object the ASN1Object with the OtherRecipientInfo-specific DER-encoded content.
   * @return the parsed OtherRecipientInfo, or null if no factory is set.
   * @exception CodingException if decoding failed or was unsupported.
   */
  public static OtherRecipientInfo parseOtherRecipientInfo(ASN1Object object) throws CodingException {
    // With no factory set, null is returned; parseRecipientInfo turns that into a
    // CMSParsingException.
    if (otherRecipientInfoFactory_ == null) {
      return null;
    } else {
      return otherRecipientInfoFactory_.getOtherRecipientInfo(object);
    }
  }

}
