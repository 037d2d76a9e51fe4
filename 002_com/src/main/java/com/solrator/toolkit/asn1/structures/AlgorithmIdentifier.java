/*
 * Extends the library AlgorithmID so that its encoded form can leave out the parameters field. The
 * constructors only pass their arguments to the superclass. setNoParameters decides whether
 * toASN1Object builds a SEQUENCE holding only the OID, or the OID followed by the parameters.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

public class AlgorithmIdentifier extends iaik.asn1.structures.AlgorithmID {
  /**
   * Starts false, so parameters are written unless setNoParameters(true) is called before
   * toASN1Object.
   */
  private boolean noParameters = false;

  public AlgorithmIdentifier() {
    super();
  }

  public AlgorithmIdentifier(iaik.asn1.structures.AlgorithmID a) {
    super (a.getAlgorithm(), a.getParameter());
  }
  
  public AlgorithmIdentifier(ObjectID oid) {
    super(oid);
  }

  public AlgorithmIdentifier(String algorithm, String parameter) {
    super (algorithm, parameter);
  }

  public AlgorithmIdentifier(String algorithm, String parameter, String provider) {
    super (algorithm, parameter, provider);
  }

  public AlgorithmIdentifier(ASN1Object obj) throws CodingException {
    super(obj);
  }

  public AlgorithmIdentifier(DerInputStream derInputstream) throws IOException {
    super(derInputstream);
  }

  public AlgorithmIdentifier(ObjectID oid, ASN1Object parameters) {
    super(oid, parameters);
  }

  public void setNoParameters(boolean noParam) {
    noParameters = noParam;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE algorithmID = new SEQUENCE();
    algorithmID.addComponent(super.getAlgorithm());
    if (noParameters) { 
      return algorithmID;
    }
    // A missing parameter is stored back on this object as an ASN.1 NULL, so later getParameter
    // calls return that NULL rather than null.
    if (super.getParameter() == null) 
      super.setParameter(new NULL());
    algorithmID.addComponent(super.getParameter());
    return algorithmID;
  }

}
