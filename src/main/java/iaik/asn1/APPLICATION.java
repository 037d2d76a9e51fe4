package iaik.asn1;

/**
 * An ASN.1 type tagged with an [APPLICATION ...] tag.
 */
public class APPLICATION
    extends TaggedType
{

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates an empty APPLICATION tagged type.
     */
    protected APPLICATION()
    {
        // ASN.APP is cloned, so setting this instance's tag changes a copy rather than the shared
        // constant.
        super((ASN) ASN.APP.clone());
    }

    /**
     * Creates an implicitly tagged APPLICATION type.
     *
     * @param tag    the tag number.
     * @param asn1o  the tagged object.
     */
    public APPLICATION(int tag, ASN1Object asn1o)
    {
        // Without a flag, the tagging flag defaults to false.
        this(tag, asn1o, false);
    }

    /**
     * Creates an APPLICATION tagged type.
     *
     * @param tag              the tag number.
     * @param asn1o            the tagged object.
     * @param explicitTagging  the tagging flag passed to TaggedType.
     */
    public APPLICATION(int tag, ASN1Object asn1o, boolean explicitTagging)
    {
        super(tag, asn1o, explicitTagging, (ASN) ASN.APP.clone());
    }

    /**
     * A utility method to get an application tagged OCTET STRING.
     * <B>Note:</B> The given tagged object must be tagged as an asn.1
     * [APPLICATION tagNum] implicit tagged octet string for this method.
     *
     * @param o            the tagged object.
     * @param tagNum       the asn.1 tag-number.
     * @param errMsgParam  the error message parameter.
     *
     * @return the parsed octet string.
     *
     * @exception CodingException  if the given tagged object does not fulfill the above criteria.
     */
    public static OCTET_STRING parseImplicitApplicationTaggedOctetString(ASN1Object o, int tagNum,
                                                                         String errMsgParam)
      throws CodingException
    {
        try {
            
            // The tag is checked first. Only an object tagged [APPLICATION tagNum] has its content
            // read as an OCTET STRING.
            APPLICATION app = checkApplicationTag(o, tagNum, errMsgParam);
            app.forceImplicitlyTagged(ASN.OCTET_STRING);
            return (OCTET_STRING) app.getValue();

        } catch (CodingException e) {
            
            // Every CodingException from the check or the content read is rethrown with one
            // message that names the expected form and ends with the original message. For
            // example: "data must be an [APPLICATION 2] IMPLICIT tagged OCTET STRING: data is
            // required (cannot be null)".
            throw new CodingException(errMsgParam + " must be an [APPLICATION " + tagNum + "] IMPLICIT tagged OCTET " +
                                      "STRING: " + e.getMessage());
        }

    }

    /**
     * A utility method to get an application tagged SEQUENCE.
     * <B>Note:</B> The given tagged object must be tagged as an asn.1 [APPLICATION
     * tagNum] implicit tagged SEQUENCE for this method.
     *
     * @param o            the tagged object.
     * @param tagNum       the asn.1 tag-number.
     * @param errMsgParam  the parameter name to be reported in the CodingException message if necessary.
     *
     * @return the parsed sequence.
     *
     * @exception CodingException  may occur if the given tagged object does not fullfill the above
     *                             criterias.
     */
    public static SEQUENCE parseImplicitApplicationTaggedSequence(ASN1Object o, int tagNum,
                                                                  String errMsgParam)
      throws CodingException
    {
        try {
            
            // As for octet strings, the tag is checked first and the content is then read as a
            // SEQUENCE.
            APPLICATION app = checkApplicationTag(o, tagNum, errMsgParam);
            app.forceImplicitlyTagged(ASN.SEQUENCE);
            return (SEQUENCE) app.getValue();
            
        } catch (CodingException e) {
            
            // Only the cause's message is kept, appended after the expected form.
            throw new CodingException(errMsgParam + " must be an [APPLICATION " + tagNum + "] IMPLICIT tagged SEQUENCE: " +
                                      e.getMessage());
        }

    }

    /**
     * method to parse an implicit application tagged UTF8String.
     *
     * @param o            the tagged object.
     * @param tagNum       the asn.1 tag-number.
     * @param errMsgParam  the parameter name to be reported in the CodingException message if necessary.
     *
     * @return  the parsed UTF8String.
     *
     * @exception CodingException  if the given tagged object is not such a UTF8String.
     */
    public static UTF8String parseImplicitApplicationTaggedUtf8String(ASN1Object o, int tagNum,
                                                                      String errMsgParam)
      throws CodingException
    {
        try {
            
            APPLICATION app = checkApplicationTag(o, tagNum, errMsgParam);
            app.forceImplicitlyTagged(ASN.UTF8String);
            return (UTF8String) app.getValue();
            
        } catch (CodingException e) {
            
            throw new CodingException(errMsgParam + " must be an [APPLICATION " + tagNum + "] IMPLICIT tagged UTF8String: " +
                                      e.getMessage());
        }

    }

    /**
     * Checks that the given object is non-null and carries the given APPLICATION tag.
     *
     * @param o            the tagged object.
     * @param tagNum       the expected tag number.
     * @param errMsgParam  the parameter name to be reported in the CodingException message if necessary.
     *
     * @return  the object as an APPLICATION.
     *
     * @exception CodingException  if the object is null or not tagged as expected.
     */
    private static APPLICATION checkApplicationTag(ASN1Object o, int tagNum, String errMsgParam)
      throws CodingException
    {
        // A null object fails here with its own message instead of reaching isA.
        if (o == null) {
            
            throw new CodingException(errMsgParam + " is required (cannot be null)");
            
        } 
        
        // The tag class is checked before the number because equal numbers under different classes
        // are different tags. For example, context-specific [3] is not [APPLICATION 3].
        if (!o.isA(ASN.APP)) {
            
            throw new CodingException(errMsgParam + " must be tagged using an APPLICATION tag; found " +
                                      ASN.tagClassToString(o.getAsnType().getTagClass()));
                                      
        }

        int tag = o.getAsnType().getTag();
        
        // If 5 is expected and [APPLICATION 7] is found, the message ends "with tag number 5;
        // found tag number 7".
        if (tag != tagNum) {
            
            throw new CodingException(errMsgParam + " must be tagged using APPLICATION tag with tag number " +
                                      tagNum + "; found tag number " + tag);
        }

        return (APPLICATION) o;
    }

}
