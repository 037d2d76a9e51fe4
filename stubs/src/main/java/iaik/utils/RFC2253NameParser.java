// Stand-in for the third-party utility library: parses an RFC 2253 string into a Name.
package iaik.utils;

import iaik.asn1.structures.Name;

public class RFC2253NameParser {
  private final String dn;

  public RFC2253NameParser(String dn) {
    this.dn = dn;
  }

  public Name parse() throws RFC2253NameParserException {
    if (dn == null) {
      throw new RFC2253NameParserException("No name to parse");
    }
    try {
      return new Name(dn);
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException(e.getMessage());
    }
  }
}
