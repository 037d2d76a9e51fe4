/*
 * Holds elliptic-curve domain parameters: field, curve, base point, order, an optional cofactor
 * and an optional named-curve OID. They are built either from a base point or from ASN.1. An ASN.1
 * OID is resolved through NamedCurveFactory, and an explicit SEQUENCE is decoded into field,
 * curve, base, order and cofactor. toASN1Object reverses this, emitting the OID when one is set
 * and the explicit sequence otherwise. The direct and SEQUENCE paths reject inputs where the base
 * point times the order is not the point at infinity.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.EllipticCurve;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

public class ECParameters implements AlgorithmParameterSpec {

  private Field field;
  private EllipticCurve curve;
  private ECPoint base; 
  private BigInteger order; 
  private BigInteger cofactor=null;
  private ObjectID namedCurve=null;

// constructors

  public ECParameters(ECPoint B, BigInteger n, BigInteger h) throws IllegalArgumentException {
    // Field and curve are taken from the base point, and the named curve stays null so encoding
    // produces the explicit sequence.
    this.curve=B.getCurve();
    this.field=curve.getField();
    this.base=B;
    this.order=n;
    this.cofactor=h;
    this.namedCurve=null;
    // isValid needs base and order already assigned, so it must run last; the cofactor is not
    // checked and may be null.
    if (!isValid()) throw new IllegalArgumentException("The input value order and base do not match.");
  }

  public ECParameters(ASN1Object asn) throws CodingException {
    if (asn.isA(ASN.ObjectID)) {
      ObjectID theNamedCurve=(ObjectID) asn;
      // Values are copied from the factory's instance without calling isValid.
      ECParameters temp=NamedCurveFactory.getInstance(theNamedCurve);
      if (temp==null) throw new CodingException("Don't know this named curve.");
      this.field   =temp.getField();
      this.curve   =temp.getCurve();
      this.base    =temp.getBase();
      this.order   =temp.getOrder();
      this.cofactor=temp.getCofactor();
      this.namedCurve=theNamedCurve;
    } 
    else if (asn.isA(ASN.SEQUENCE)) {
      this.namedCurve=null;
      SEQUENCE params=(SEQUENCE)asn;
      // Five components are version, field, curve, base and order; a sixth is the cofactor.
      if (params.countComponents()<5 || params.countComponents()>6)
        throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
      // Sized for six, so slot 5 stays null when only five components are present.
      ASN1Object[] decodeParams = new ASN1Object[6];
      for (int i=0; i < params.countComponents(); i++)
        decodeParams[i]=params.getComponentAt(i);
      if (!decodeParams[0].isA(ASN.INTEGER)) {
        throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
      } else if (((BigInteger)((INTEGER)decodeParams[0]).getValue()).compareTo(EntrustRawECDSA.ONE)!=0) {
        throw new CodingException("Support only version 1 of ECParameters. Sorry ...");
      } else {
        // Order of decoding matters: the curve needs the field, and the base point needs the
        // curve.
        this.field=FieldFactory.getInstance(decodeParams[1]);
        this.curve=new EllipticCurve(decodeParams[2], field);
        this.base=ECPointFactory.getInstance(decodeParams[3], curve);
        this.order=(BigInteger)((INTEGER)decodeParams[4]).getValue();
        if (params.countComponents()==6) this.cofactor=(BigInteger)((INTEGER)decodeParams[5]).getValue();
        else this.cofactor=null;
        if (!isValid()) {
          throw new CodingException("The ASN1Object inserted for generating EC parameters could be parsed, but the parsed values (curve, base point, order) are not well defined.");
        } // end of if
      } //end of else corresponding with if decodeParams[0].isA(ASN.INTEGER)
    } // end of part which processes a real enumeration of the parameters
    else {
      throw new CodingException("Illformed ASN1Object inserted for generating EC parameters. Sorry ...");
    }
  }

  public ASN1Object toASN1Object() {
    // A set OID takes precedence, so the explicit fields are not written at all.
    if (getNamedCurve() == null) {
      SEQUENCE enumeration= new SEQUENCE();
      enumeration.addComponent(new INTEGER(1));
      enumeration.addComponent(field.toASN1Object());
      enumeration.addComponent(curve.toASN1Object());
      enumeration.addComponent(base.toASN1Object());
      enumeration.addComponent(new INTEGER(order));
      // Leaving out a null cofactor yields five components, which the ASN.1 constructor accepts
      // back as "no cofactor".
      if (cofactor!=null) enumeration.addComponent(new INTEGER(cofactor));
      return enumeration;
    } else {
      return getNamedCurve();
    }
  }

// get methods

  public int getVersion() { return 1; }

  public Field getField() { return field; }

  public EllipticCurve getCurve() { return curve; }

  /**
   * The OID is not checked against the stored fields; it only changes what toASN1Object and
   * toString produce.
   */
  public void setNamedCurve(ObjectID oid) { namedCurve=oid; }

  public ObjectID getNamedCurve() { return namedCurve; }

  public ECPoint getBase() { return base; }

  public BigInteger getOrder() { return order; }

  public BigInteger getCofactor() { return cofactor; }

// utility functions

  public String toString() {
    String temp=new StringBuffer("ECParameter is given by \n").toString();
    temp+="Version is 1\n";
    temp+=new StringBuffer("Elliptic Curve is\n").append(curve.toString()).append("\n").toString();
    temp+=new StringBuffer("Base is ").append(base.toString()).append("\n").toString();
    // Order and cofactor are printed in hexadecimal.
    temp+=new StringBuffer("Order is ").append(order.toString(16)).append("\n").toString();
    if (cofactor==null) temp+=new StringBuffer("No Cofactor given\n").toString();
    else temp+=new StringBuffer("Cofactor  is ").append(cofactor.toString(16)).append("\n").toString();
    if (namedCurve==null) temp+=new StringBuffer("No Named Curve OID given\n").toString();
    else temp+=new StringBuffer("Named Curve ").append(namedCurve.toString()).append("\n").toString();
    return temp;
  } //end of toString

  // the base point multiplied by the order must give the point at infinity
  private boolean isValid() {
    // For example, a base point of order 5 passes with order 5 (5·B is infinity) but fails with
    // order 4 (4·B equals −B).
    ECPoint theO=base.multiply(order);
    if (!theO.isPointAtInfinity()) return false;
    return true;
  }
}
