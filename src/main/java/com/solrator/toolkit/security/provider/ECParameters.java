/*
 * Holds elliptic-curve domain parameters: field, curve, base point, order, an optional cofactor
 * and an optional named-curve OID. They are built either from a base point or from ASN.1, which is
 * a named-curve OID resolved through NamedCurveFactory or an explicit SEQUENCE. toASN1Object
 * encodes back in the same two forms. The base-point and explicit-SEQUENCE paths both require
 * validateOrder to pass.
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
	/**
	 * Null means no cofactor; toASN1Object then writes five components instead of six.
	 */
	private BigInteger cofactor = null;
	/**
	 * When non-null, toASN1Object emits only this OID instead of the explicit parameters.
	 */
	private ObjectID namedCurveOid = null;


	/**
	 * Curve and field come from the base point. For a base G of order 7, theOrder 7 gives 7·G at
	 * infinity and is accepted, while theOrder 6 throws.
	 */
	public ECParameters(ECPoint theBase, BigInteger theOrder, BigInteger theCofactor) throws IllegalArgumentException {
		this.curve = theBase.getCurve();
		this.field = curve.getField();
		this.base = theBase;
		this.order = theOrder;
		this.cofactor = theCofactor;
		this.namedCurveOid = null;
		if (!validateOrder()) {
			throw new IllegalArgumentException("The input value order and base do not match.");
		}
	}
	
	public ECParameters(ASN1Object p) throws CodingException {
		if (p.isA(ASN.ObjectID)) {
			// A named curve
			ObjectID oid = (ObjectID) p;
			// The named-curve path copies the factory's values and does not rerun validateOrder.
			ECParameters params = NamedCurveFactory.getInstance(oid);
			if(params == null) {
				throw new CodingException("Don't know this named curve.");
			}
			this.field = params.getField();
			this.curve = params.getCurve();
			this.base = params.getBase();
			this.order = params.getOrder();
			this.cofactor = params.getCofactor();
			namedCurveOid = oid;
			
			
		}
		else if (p.isA(ASN.SEQUENCE)) {
			// A special curve
			namedCurveOid = null;
			SEQUENCE seq = (SEQUENCE) p;
			// Accepts version, field, curve, base, order and an optional cofactor, so only 5 or 6
			// components are allowed.
			if (seq.countComponents() < 5 || seq.countComponents() > 6) {
				throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
			}
			// Sized for six, so comps[5] stays null when the cofactor is absent.
			ASN1Object[] comps = new ASN1Object[6];
			int i = 0;
			while (i<seq.countComponents()) {
				comps[i] = seq.getComponentAt(i);
				i++;
			}
			if (!comps[0].isA(ASN.INTEGER)) {
				throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
			}
			// only ECParameter version 1 is supported
			if ((((BigInteger)((INTEGER)comps[0]).getValue()).compareTo(BigInteger.ONE)!=0)) {
				throw new CodingException("Support only version 1 of ECParameters. Sorry ...");
			}
			// The field is decoded first because the curve needs it, and the base point needs the
			// curve.
			this.field =FieldFactory.getInstance(comps[1]);
			this.curve = new EllipticCurve(comps[2],field);
			this.base = ECPointFactory.getInstance(comps[3],curve);
			this.order = (BigInteger)((INTEGER)comps[4]).getValue();
			if (seq.countComponents()==6) {
				this.cofactor = (BigInteger)((INTEGER)comps[5]).getValue();
			}
			else {
				this.cofactor = null;
			}
			if (!validateOrder()) {
				throw new CodingException("The ASN1Object inserted for generating EC parameters could be parsed, but the parsed values (curve, base point, order) are not well defined.");
			}
		}
		else {
			throw new CodingException("Illformed ASN1Object inserted for generating EC parameters. Sorry ...");
		}
	}
	
	/**
	 * The named-curve OID takes precedence: explicit parameters that later receive setNamedCurve
	 * are encoded as just that OID.
	 */
	public ASN1Object toASN1Object() {
		if (getNamedCurve()==null) {
			SEQUENCE seq = new SEQUENCE();
			seq.addComponent(new INTEGER(1));
			seq.addComponent(field.toASN1Object());
			seq.addComponent(curve.toASN1Object());
			seq.addComponent(base.toASN1Object());
			seq.addComponent(new INTEGER(order));
			if (cofactor!=null) {
				seq.addComponent(new INTEGER(cofactor));
			}
			return seq;
		}
		else {
			return getNamedCurve();
		}
	}

	/**
	 * Returns the ECParameters version, which is always 1.
	 */
	public int getVersion() {
		// Constant, because the decoding constructor rejects any version other than 1.
		return 1;
	}

	public Field getField() {
		return field;
	}

	public EllipticCurve getCurve() {
		return curve;
	}


	/**
	 * Sets the named curve OID (identifying a named curve)
	 * @param oid
	 */
	public void setNamedCurve(ObjectID oid) {
		// Only the encoding and toString change; the OID is not checked against the stored field,
		// curve or base.
		namedCurveOid = oid;
	}

	/**
	 * Returns the OID of the named curve, identifying the named curve (null if curve not set)
	 */
	public ObjectID getNamedCurve() {
		return namedCurveOid;
	}

	public ECPoint getBase() {
		return base;
	}

	public BigInteger getOrder() {
		return order;
	}

	public BigInteger getCofactor() {
		return cofactor;
	}

	@Override
	public String toString() {
		// Order and cofactor are printed in hexadecimal.
		String ausgabe = "ECParameter is given by \n";
		ausgabe += "Version is "+getVersion()+"\n";
		ausgabe += "Elliptic Curve is\n"+curve.toString()+"\n";
		ausgabe += "Base is "+base.toString()+"\n";
		ausgabe += "Order is "+order.toString(16)+"\n";
		if (cofactor==null) {
			ausgabe +="No Cofactor given\n";
		}
		else {
			ausgabe += "Cofactor  is "+cofactor.toString(16)+"\n";
		}
		if (namedCurveOid==null) {
			ausgabe += "No Named Curve OID given\n";
		}
		else {
			ausgabe += "Named Curve "+namedCurveOid.toString()+"\n";
		}
		return ausgabe;
	}

	/**
	 * True only when order·base is the point at infinity; only this product is checked.
	 */
	private boolean validateOrder() {
		if (!base.multiply(order).isPointAtInfinity()) {
			return false;
		}
		return true;
	}

}
