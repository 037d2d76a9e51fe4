// Stand-in for the third-party ASN.1 library: relative distinguished name (a SET of AVAs).
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.List;

public class RDN {
  final List<AVA> avas = new ArrayList<>();

  RDN() { }
}
