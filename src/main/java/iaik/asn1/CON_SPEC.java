package iaik.asn1;

/**
 * <p>
 * The class <code>CON_SPEC</code> represents an ASN.1 context specific tagged type. This class
 * just is a wrapper for an ASN.1 type. A <code>CON_SPEC</code> object always contains another
 * ASN.1 type with an associated tagging.<br>
 * Originally the encoding of a CON_SPEC contains (recursively) the encoding of another ASN.1 type
 * (explicit), or its content octets (implicit). In order to simplify the usage of context specific
 * types this class is used to wrap complete ASN.1 types. In this wrapping class only the tag of the
 * wrapped CON_SPEC value is known, but this is all the information that can be determined at
 * runtime anyway, as the original type of the tagged value is not recorded in a CON_SPEC.
 * </p>
 * 
 * @see ASN1Object
 */
public class CON_SPEC extends TaggedType {

  protected CON_SPEC() {
    // The constant is cloned so each instance has its own type object. The tag number is kept per
    // instance in that object (see getAsnType().getTag() below), so sharing ASN.CON_SPEC would tie
    // every instance to one tag.
    super((ASN) ASN.CON_SPEC.clone());
  }

  public CON_SPEC(int tag, ASN1Object value) {

    // Without the flag, tagging defaults to EXPLICIT.
    this(tag, value, false);
  }

  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    super(tag, value, implicitlyTagged, (ASN) ASN.CON_SPEC.clone());
  }

  /**
   * Checks whether the given ASN.1 object is a non-null, IMPLICIT tagged CONTEXT SPECIFIC object
   * with the given tag number and having a wrapped object of type OCTET STRING. In that case this
   * OCTET STRING object is returned. Otherwise a <code>CodingException</code> is thrown.
   * 
   * @param tagged the object expected to be tagged with context specific tag
   * @param tagNumber the required context specific tag number
   * @param name the name of the former object, used in potential error messages
   * @return the OCTET STRING wrapped by <code>tagged</code>
   * @throws CodingException if <code>tagged</code> is null, has another tag class or a different
   *         tag number
   */
  public static OCTET_STRING parseImplicitContextSpecificTaggedOctetString(ASN1Object tagged,
      int tagNumber, String name) throws CodingException {
    try {
      CON_SPEC result = checkContextSpecificTag(tagged, tagNumber, name);
      // Reinterprets the tagged content as an OCTET STRING so that the cast below yields that
      // type. It runs only after the class and number checks pass.
      result.forceImplicitlyTagged(ASN.OCTET_STRING);
      return (OCTET_STRING) result.getValue();
    } catch (CodingException e) {
      // Every failure, including the tag checks, is rethrown with the expected tagging in the
      // message and the underlying cause appended.
      throw new CodingException(name + " must be an [CONTEXT SPECIFIC " + tagNumber
          + "] IMPLICIT tagged OCTET STRING: " + e.getMessage());
    }
  }

  private static CON_SPEC checkContextSpecificTag(ASN1Object tagged, int tagNumber, String name)
      throws CodingException {
    if (tagged == null) {
      throw new CodingException(name + " is required (cannot be null)");
    }
    // The tag class is checked before the number, because the same number in another class is a
    // different tag.
    if (!tagged.isA(ASN.CON_SPEC)) {
      throw new CodingException(name
          + " must be tagged using an CONTEXT SPECIFIC tag; found "
          + ASN.tagClassToString(tagged.getAsnType().getTagClass()));
    }
    int tag = tagged.getAsnType().getTag();
    if (tag != tagNumber) {
      throw new CodingException(name
          + " must be tagged using CONTEXT SPECIFIC tag with tag number " + tagNumber
          + "; found tag number " + tag);
    }
    return (CON_SPEC) tagged;
  }

}
