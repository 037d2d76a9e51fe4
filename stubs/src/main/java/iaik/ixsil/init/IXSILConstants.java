// Stand-in for the third-party XML-signature library: constants shared by its classes.
package iaik.ixsil.init;

public interface IXSILConstants {

  /** Namespace of the unqualified attributes of XML Signature elements (Algorithm, Id, URI ...). */
  String NAMESPACE_URI_XMLSIGNATURE_ATTR_ = null;

  /** Java name of the ISO-8859-1 character encoding. */
  String JAVA_ENCODING_ISO88591_ = "ISO-8859-1";
}
